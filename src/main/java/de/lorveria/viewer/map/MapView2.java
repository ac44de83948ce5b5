/*
 * Describes the map drawing surface: the mouse handler repaints it fully or by an offset and lays
 * the zoom rectangle over it as a top shape, while other callers set the timestamp, toggle layers
 * and overlays, and watch background start-up.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.model.Voyage;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.shape.Shape;

public interface MapView2 {
	public void paint();
	public void invalidateWeatherData();
	public void revalidateWeatherData();
	public void repaintWeatherData();
	public void repaintOthers();
	/**
	 * The drag handler calls this after each projection.panBy with the same offsets and true; on
	 * release it calls paint() instead.
	 */
	public void paint(double dx, double dy, boolean b);
	/**
	 * The drag handler removes the zoom polygon, refills its points, then adds it again, so only
	 * one rectangle shows.
	 */
	public void removeTopShape(Shape zoomArea);
	public Region2 getLandMask();
	public void setTimestamp(Long timestamp);
	/**
	 * The index selects the layer; getGridState reads the same index back.
	 */
	public void setGridVisibility(boolean value, int index);
	public void setIsoLinesVisibility(boolean value, int index);
	public void setMinMaxVisibility(boolean value, int index);
	public void setIsoAreaVisibility(boolean value, int index);
	public Boolean getGridState(Integer index);
	public Boolean getLinesState(Integer index);
	public Boolean getIsoAreaState(Integer index);

	ArrayList<GeoPosition> getRouteBoundingBox();
	ArrayList<GeoPosition> getRouteBoundingBox(Voyage v);
	public void repaintRoute();

	public void addTopShape(Shape zoomArea);
	public void repaintVoyages();
	
	public void showVoyageComponents(boolean state);
	public void showPorts(boolean state);
	
	/**
	 * Used to show the progress during background initializations
	 * @return
	 */
	public BooleanProperty getInitialised();
	
	/**
	 * Progress text shown while getInitialised is still false.
	 */
	public StringProperty getProgressMsg();

	public void showHrAreas(Boolean newValue);

	public void showEcaAreas(Boolean newValue);

	public void showSnapshotData(Boolean showSnapshots);

	public void showRoutingPoints(Boolean showRoutingPoints);

	public void showAvoidingPoints(Boolean showAvoidingPoints);

	public void showIslands(Boolean showIslands);
	
	public void showXPoints(Boolean showXPoints);

	public void showPathfinding(Boolean showPathfindingPoints);
	
	public HashMap<String, GeoPosition> getPortList();
}
