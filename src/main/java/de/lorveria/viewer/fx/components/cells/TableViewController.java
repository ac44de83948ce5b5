/*
 * Holds a TableView with its item list and supplies cell edit handlers, selection and scrolling
 * helpers, and filter functions for table controllers. The handler classes are inner, non-static
 * classes, so each one is created from a controller instance and works on that controller's table.
 * Each handler looks up the edited row by index in the event's own table and writes the new value
 * into the model object. Most handlers then return focus to the table, while the route, profile
 * and consumption handlers instead re-sort it and scroll to the edited row. The filter methods
 * build Boolean-valued functions, and the threshold filters read their DoubleProperty afresh on
 * every call.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.geo.GeoConstants.RouteType;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.ConsumptionValue;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Waypoint;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class TableViewController<T> {

	/**
	 * Writes the edited text as the waypoint's name, then hands focus back to the controller's
	 * table.
	 */
	public class WaypointNameEditHandler implements EventHandler<CellEditEvent<Waypoint, String>> {
		@Override
		public void handle(CellEditEvent<Waypoint, String> event) {
			TablePosition<Waypoint, String> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			String value = event.getNewValue();
			item.setName(value);
			table.requestFocus();
		}
	}

	/**
	 * Replaces only the time of day of a FeaturedWaypoint's timestamp: the old value is truncated
	 * to a multiple of 86400000, the milliseconds in a day, and the new value is added. Example:
	 * timestamp 100000000 truncates to 86400000, and a new value of 3600000 gives 90000000. Plain
	 * waypoints, a null new value or a null timestamp leave the row unchanged, but focus still
	 * returns to the table.
	 */
	public class TimeOfDayEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Long>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Long> event) {
			TablePosition<Waypoint, Long> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			if (item instanceof FeaturedWaypoint) {
				FeaturedWaypoint featured = (FeaturedWaypoint) item;
				if (event.getNewValue() != null && featured.getTimestamp() != null) {
					long value = event.getNewValue();
					long daysValue = (featured.getTimestamp() / 86400000L) * 86400000L;
					featured.setTimestamp(daysValue + value);
				}
			}
			table.requestFocus();
		}
	}

	/**
	 * Counterpart of the time-of-day edit: it keeps the old timestamp modulo 86400000 and adds the
	 * new value, which is expected to be the start of a day. Example: timestamp 100000000 keeps
	 * 13600000, and a new value of 172800000 gives 186400000. The same type and null conditions
	 * apply.
	 */
	public class DateEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Long>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Long> event) {
			TablePosition<Waypoint, Long> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			if (item instanceof FeaturedWaypoint) {
				FeaturedWaypoint featured = (FeaturedWaypoint) item;
				if (event.getNewValue() != null && featured.getTimestamp() != null) {
					long value = event.getNewValue();
					long timeOfDayValue = featured.getTimestamp() % 86400000L;
					featured.setTimestamp(timeOfDayValue + value);
				}
			}
			table.requestFocus();
		}
	}

	public class LatitudeEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Double>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Double> event) {
			TablePosition<Waypoint, Double> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			GeoPosition curr = item.getCoordinate();
			// A new GeoPosition (lon, lat, type) is built with the other component and the type
			// kept. The edited row's coordinate must not be null.
			item.setCoordinate(new GeoPosition(curr.getLongitude(), event.getNewValue(), curr.getType()));
		}
	}

	/**
	 * Same as the latitude edit with the roles swapped: the new value becomes the longitude, and
	 * the current latitude and type are kept.
	 */
	public class LongitudeEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Double>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Double> event) {
			TablePosition<Waypoint, Double> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			GeoPosition curr = item.getCoordinate();
			item.setCoordinate(new GeoPosition(event.getNewValue(), curr.getLatitude(), curr.getType()));
		}
	}

	/**
	 * The leg type is set on any waypoint, with no FeaturedWaypoint check, and the new value is
	 * passed on as it is.
	 */
	public class LegTypeEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, RouteType>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, RouteType> event) {
			TablePosition<Waypoint, RouteType> pos = event.getTablePosition();
			Waypoint item = event.getTableView().getItems().get(pos.getRow());
			item.setLegType(event.getNewValue());
			table.requestFocus();
		}
	}

	/**
	 * setMgo exists only on FeaturedWaypoint, so edits on other rows are dropped; focus returns to
	 * the table in both cases.
	 */
	public class MgoEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Double>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Double> event) {
			TablePosition<Waypoint, Double> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			if (item instanceof FeaturedWaypoint) {
				FeaturedWaypoint featuredWaypoint = (FeaturedWaypoint) item;
				featuredWaypoint.setMgo(event.getNewValue());
			}
			table.requestFocus();
		}
	}

	/**
	 * Same pattern as the Mgo handler, writing through setHfo.
	 */
	public class HfoEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Double>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Double> event) {
			TablePosition<Waypoint, Double> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			if (item instanceof FeaturedWaypoint) {
				FeaturedWaypoint featuredWaypoint = (FeaturedWaypoint) item;
				featuredWaypoint.setHfo(event.getNewValue());
			}
			table.requestFocus();
		}
	}

	/**
	 * Idle time is stored on any waypoint type.
	 */
	public class IdleTimeEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Waypoint, Double>> {
		@Override
		public void handle(final CellEditEvent<Waypoint, Double> event) {
			TablePosition<Waypoint, Double> pos = event.getTablePosition();
			final Waypoint item = event.getTableView().getItems().get(pos.getRow());
			item.setIdleTime(event.getNewValue());
			table.requestFocus();
		}
	}

	/**
	 * After the rename, sortAndScrollTo moves the row to its place under the current sort order
	 * and brings it into view. The cast to T is unchecked, so this handler belongs on a controller
	 * whose T is Route.
	 */
	public class RouteNameEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<Route, String>> {
		@Override
		public void handle(final CellEditEvent<Route, String> event) {
			TablePosition<Route, String> pos = event.getTablePosition();
			final Route item = event.getTableView().getItems().get(pos.getRow());
			item.setName(event.getNewValue());
			sortAndScrollTo((T) item);
		}
	}

	/**
	 * Same rename, re-sort and scroll flow for speed profiles; the controller's T must be
	 * SpeedProfile.
	 */
	public class SpeedProfileNameEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<SpeedProfile, String>> {
		@Override
		public void handle(final CellEditEvent<SpeedProfile, String> event) {
			TablePosition<SpeedProfile, String> pos = event.getTablePosition();
			final SpeedProfile item = event.getTableView().getItems().get(pos.getRow());
			item.setName(event.getNewValue());
			sortAndScrollTo((T) item);
		}
	}

	/**
	 * Same flow for consumption profiles; T must be ConsumptionProfile.
	 */
	public class ConsumptionProfileNameEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<ConsumptionProfile, String>> {
		@Override
		public void handle(final CellEditEvent<ConsumptionProfile, String> event) {
			TablePosition<ConsumptionProfile, String> pos = event.getTablePosition();
			final ConsumptionProfile item = event.getTableView().getItems().get(pos.getRow());
			item.setName(event.getNewValue());
			sortAndScrollTo((T) item);
		}
	}

	/**
	 * A new consumption value can change the row's sort position, so the row is re-sorted and
	 * scrolled to as after a rename; T must be ConsumptionValue.
	 */
	public class ConsumptionEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<ConsumptionValue, Double>> {
		@Override
		public void handle(final CellEditEvent<ConsumptionValue, Double> event) {
			TablePosition<ConsumptionValue, Double> pos = event.getTablePosition();
			final ConsumptionValue item = event.getTableView().getItems().get(pos.getRow());
			item.setConsumption(event.getNewValue());
			sortAndScrollTo((T) item);
		}
	}

	/**
	 * Same as the consumption edit, but writes the knots value.
	 */
	public class KnotsEditHandler implements EventHandler<javafx.scene.control.TableColumn.CellEditEvent<ConsumptionValue, Double>> {
		@Override
		public void handle(final CellEditEvent<ConsumptionValue, Double> event) {
			TablePosition<ConsumptionValue, Double> pos = event.getTablePosition();
			final ConsumptionValue item = event.getTableView().getItems().get(pos.getRow());
			item.setKnots(event.getNewValue());
			sortAndScrollTo((T) item);
		}
	}

	/**
	 * The table that every inner handler refocuses or sorts and that every helper below works on.
	 */
	protected TableView<T> table;
	protected ObservableList<T> items;
	protected URL location;
	protected Image image;
	protected Image secondImage;
	protected ResourceBundle resources;
	protected Stage stage;

	public TableViewController(Stage stage, ResourceBundle resources, URL location, Image image, Image secondImage, TableView<T> table, ObservableList<T> items) {
		this.stage = stage;
		this.resources = resources;
		this.location = location;
		this.image = image;
		this.secondImage = secondImage;
		this.items = items;
		this.table = table;
		table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
		});
	}

	/**
	 * scrollTo looks up the item's index at the moment it is called, so sorting has to come first;
	 * otherwise the view would scroll to the row's position before the sort.
	 */
	public void sortAndScrollTo(T item) {
		table.sort();
		table.scrollTo(item);
	}

	/**
	 * Does nothing for null, or when the item is already the selected one, compared by identity.
	 */
	public void selectItem(T item) {
		if (item != null) {
			if (table.getSelectionModel().getSelectedItem() != item) {
				table.getSelectionModel().select(item);
				// With cell selection enabled, the row of the first selected cell is selected
				// again at the table's first column, so the table needs at least one column.
				if (table.getSelectionModel().isCellSelectionEnabled()) {
					ObservableList<TablePosition> selectedCells = table.getSelectionModel().getSelectedCells();
					if (selectedCells.size() > 0) {
						TablePosition tablePosition = selectedCells.get(0);
						table.getSelectionModel().select(tablePosition.getRow(), table.getColumns().get(0));
					}
				}
			}
		}
	}

	// Scrolls only if the selected row lies outside the visible rows
	public void scrollToSelected() {
		// The table must already be shown so that it has a skin and its VirtualFlow.
		VirtualFlow<?> flow = (VirtualFlow<?>) table.lookup(".virtual-flow");
		// With no visible cell, for example in an empty table, there is nothing to compare and no
		// scrolling happens.
		IndexedCell firstVisibleCell = flow.getFirstVisibleCell();
		if (firstVisibleCell != null) {
			int firstVisible = firstVisibleCell.getIndex();
			int lastVisible = flow.getLastVisibleCell().getIndex();
			int selectedIndex = table.getSelectionModel().getSelectedIndex();
			// The >= check also treats the last visible row as outside, because that row can be
			// only partly shown. For example, with rows 10 to 25 visible, selecting row 25 scrolls
			// the table.
			if (selectedIndex < firstVisible || selectedIndex >= lastVisible) {
				table.scrollTo(selectedIndex);
			}
		}
	}

	/**
	 * The raw ChangeListener type lets any listener through, and it receives the old and new
	 * selected items with no compile-time type check.
	 */
	public void addSelectionListener(ChangeListener listener) {
		table.getSelectionModel().selectedItemProperty().addListener(listener);
	}

	/**
	 * Matches only waypoints whose type is REPORTED, compared by identity with the enum constant.
	 */
	protected Function<Waypoint, Boolean> reportedWaypointFilter() {
		return wp -> wp.getWpType() == Waypoint.WaypointType.REPORTED;
	}
	
	/**
	 * booleanValue unboxes the result, so isEditableByUser must not return null; the consumption
	 * profile filter has the same rule.
	 */
	protected Function<SpeedProfile, Boolean> speedProfileEditableFilter() {
		return p -> p.isEditableByUser().booleanValue();
	}
	
	protected Function<ConsumptionProfile, Boolean> consumptionProfileEditableFilter() {
		return p -> p.isEditableByUser().booleanValue();
	}
	
	/**
	 * The property is read on every call, so changing it later changes the result without building
	 * a new function. Both sides are compared as floats: for example, a value of 2.5 against a
	 * property of 2.5 gives false here and true in the not-greater filter.
	 */
	protected Function<Float, Boolean> greaterThanFilter(DoubleProperty val) {
		return d -> val.getValue()==null ? false : d.floatValue() > val.floatValue();
	}
	
	/**
	 * For any non-NaN value, exactly one of this filter and greaterThanFilter returns true.
	 */
	protected Function<Float, Boolean> notGreaterThanFilter(DoubleProperty val) {
		return d -> val.getValue()==null ? false : d.floatValue() <= val.floatValue();
	}

	// Checks the table itself, the node, its parent and its grandparent for a table cell
	public boolean isInTableCell(Node draggedNode) {
		if (draggedNode == table) {
			return true;
		}
		if (draggedNode != null) {
			if (draggedNode instanceof TableCell) {
				return true;
			} else {
				// Only two ancestor levels are checked, so a node nested deeper inside a cell's
				// graphic returns false.
				Parent parent = draggedNode.getParent();
				if (parent != null) {
					if (parent instanceof TableCell) {
						return true;
					} else {
						parent = parent.getParent();
						if (parent != null && parent instanceof TableCell) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
