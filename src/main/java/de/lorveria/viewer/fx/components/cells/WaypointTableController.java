/*
 * Specializes the table controller for waypoints and adds cell value factories that read from a
 * WaypointRoute model. Each factory computes its value when the table asks for a cell and wraps it
 * in a new property. The cell therefore holds a snapshot that does not follow later model changes
 * until the table requests values again. The model field must be set before the table first asks
 * for cell values, since every factory dereferences it.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.model.WaypointRoute;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

public class WaypointTableController extends TableViewController<Waypoint> {
	/**
	 * Puts the model's distance from the route start for the row's waypoint into a fresh property;
	 * the initial -1 is overwritten at once.
	 */
	public final class DistanceCellValueFactory implements Callback<CellDataFeatures<Waypoint, Double>, ObservableValue<Double>> {
		private SimpleDoubleProperty property = new SimpleDoubleProperty(-1);

		@Override
		public ObservableValue<Double> call(CellDataFeatures<Waypoint, Double> p) {
			SimpleDoubleProperty property = new SimpleDoubleProperty(-1);
			property.set(model.distanceFromStart(p.getValue()));
			return property.asObject();
		}
	}

	/**
	 * Reports model.distanceFromPrevious for the row's waypoint, built the same way as the
	 * distance factory.
	 */
	public final class TimeCellValueFactory implements Callback<CellDataFeatures<Waypoint, Double>, ObservableValue<Double>> {
		private SimpleDoubleProperty property = new SimpleDoubleProperty(-1);

		@Override
		public ObservableValue<Double> call(CellDataFeatures<Waypoint, Double> p) {
			SimpleDoubleProperty property = new SimpleDoubleProperty(-1);
			property.set(model.distanceFromPrevious(p.getValue()));
			return property.asObject();
		}
	}

	public final class IndexCellValueFactory implements Callback<CellDataFeatures<Waypoint, Integer>, ObservableValue<Integer>> {
		private SimpleIntegerProperty property = new SimpleIntegerProperty(-1);

		@Override
		public ObservableValue<Integer> call(CellDataFeatures<Waypoint, Integer> p) {
			SimpleIntegerProperty property = new SimpleIntegerProperty(-1);
			// Turns the model's zero-based visible index into a one-based row number and keeps -1
			// for a waypoint that is not visible; for example, index 0 shows 1 and index 4 shows
			// 5.
			int i = model.indexOfVisibleWaypoint(p.getValue());
			if(i==-1) {
				property.set(i);
			}else {
				property.set(i+1);
			}
			return property.asObject();
		}
	}

	protected WaypointRoute model;
	public static final int PREFERRED_WIDTH = 35;

	public WaypointTableController(Stage stage, ResourceBundle resources, URL location, Image image, Image secondImage, TableView<Waypoint> table, ObservableList<Waypoint> items) {
		super(stage, resources, location, image, secondImage, table, items);
	}
}
