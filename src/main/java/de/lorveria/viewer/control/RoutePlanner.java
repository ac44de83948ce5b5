package de.lorveria.viewer.control;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.ValueFunction;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;
import de.lorveria.viewer.fx.model.Waypoint;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Route editing contract over waypoints, routes and voyages, which are called items. Interface
 * members are implicitly public, so both newRoute methods are as public as the rest.
 */
public interface RoutePlanner {

	public Waypoint insertWaypoint(Waypoint editWaypoint, GeoPosition position);

	public Waypoint findWaypoint(GeoPosition position, double distance);

	public Waypoint getPreviousWaypoint(Waypoint target);

	public void removeWaypoint(Waypoint wp);

	public Waypoint locateWaypoint(GeoPosition gp, double distance);

	public Route loadRoute(boolean withHeader);

	public void clearRoute();

	public void showRoute(Route route);

	public Route createRoute(boolean clearRouteInfo);

	public void resetRoutes();

	public void updateDisplay();

	public void selectRoute(Route route);

	public void initialize();

	public boolean deselectRoute();

	public void loadVoyage();

	/**
	 * Adds a voyage to the list and selects it. In multi-point mode and for SP_WW, any unsaved
	 * route is saved or discarded and the route selection cleared first. Otherwise the previously
	 * selected voyage is removed from the list, after the user is asked to save or restore it when
	 * it is unsaved. Nothing changes when the user cancels.
	 *
	 * @param val the voyage to add
	 */
	public void addItem(Voyage val);

	/**
	 * Removes the voyage from the list and renumbers the rest. If it was selected, the first
	 * remaining voyage becomes selected.
	 *
	 * @param unit the voyage to remove (the same instance as in the list)
	 * @return always true
	 */
	public boolean removeItem(Voyage unit);

	/**
	 * Selects the voyage.
	 *
	 * @param val the voyage to select
	 */
	public void selectItem(Voyage val);

	/**
	 * Creates a new voyage from the selected route. Returns null when no route is selected.
	 */
	public Voyage createItemFromSelectedRoute();

	public Voyage createItem(Route route);

	/**
	 * prepareItem and finishItem take the same profile, settings and options arguments. Only
	 * finishItem gets a date format, and only prepareItem gets the startJourney flag.
	 */
	public void prepareItem(Voyage trip, WindWaveSpeedProfile windWaveSpeedProfile,
			ConsumptionProfile consumptionProfile, ObservableList<SpeedProfile> speedProfiles,
			ObservableList<ConsumptionProfile> consumptionProfiles, JsonObject settings, JsonObject options,
			HashMap<String, GeoPosition> refToGp, boolean startJourney);

	public void finishItem(SimpleDateFormat dateFormat, Voyage trip, WindWaveSpeedProfile windWaveSpeedProfile,
			ConsumptionProfile consumptionProfile, ObservableList<SpeedProfile> speedProfiles,
			ObservableList<ConsumptionProfile> consumptionProfiles, JsonObject settings, JsonObject options,
			HashMap<String, GeoPosition> gpToRef);

	public VoyageList getVoyageList();

	public void saveVoyage(Voyage trip, Stage stage, ResourceBundle resources, URL location, Image titleImage);

	/**
	 * Restores the passed trip from its snapshot.
	 */
	public void restoreItem(Voyage trip, ResourceBundle resources);

	public boolean confirmUnsavedRoute();

	public Route copyRouteWithUniqueName(Route route, ObservableList<Route> observableRouteList);

	public Route createReturnRoute(Route route, ObservableList<Route> observableRouteList);

	public void restoreRoute(Route route);

	public void saveRoute(Route route);

	public Route copyRoute(Route route, boolean reverse);

	/**
	 * These return JavaFX properties, so callers can bind to or listen on the selection instead of
	 * polling the getters.
	 */
	public ObjectProperty<Route> selectedRouteProperty();

	public ObjectProperty<Voyage> selectedItemProperty();

	public void setUserModel(ValueFunction f);

	public void setConsumptionProfile(ConsumptionProfile m);

	Route newRoute();

	Route newRoute(String routename);

	public Voyage selectItemOf(Waypoint wp);
}
