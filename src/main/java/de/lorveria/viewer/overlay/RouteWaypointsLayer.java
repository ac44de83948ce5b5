/*
 * Route overlay that binds to the shared route and highlighted-waypoint properties, redraws the
 * route when cleared, and reports the bounding points of the route's coordinates.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public class RouteWaypointsLayer extends RouteOverlay {

	public RouteWaypointsLayer(MapView mapView, ObjectProperty<Route> routeProperty,
			ObjectProperty<Waypoint> selectedWaypointProperty,
			ObjectProperty<Waypoint> higlightedWayPoint, AnchorPane mainPane, AnchorPane utility, Locale language,
			WeatherFormatter weatherformatter, ResourceBundle res, String[] style) {
		super(mapView, mainPane, utility, language, weatherformatter, style);

		// route and highlightedWaypoint follow their sources through bind, while selectedWaypoint
		// is the passed property object itself, so writes to it reach the caller; initStyles runs
		// after all of these are set.
		route.bind(routeProperty);
		selectedWaypoint = selectedWaypointProperty;
		highlightedWaypoint.bind(higlightedWayPoint);
		bundle = res;

		initStyles(language, style);

	}

	@Override
	public void clear() {
		// Reattaches the canvas, removes each marker through removeMarker, empties the list, then
		// redraws the current route.
		attachCanvas(pane);
		for (Node marker : markers)
			this.removeMarker(marker);
		markers.clear();
		drawRoute(route.get(), null, -1, null);

	}

	public ArrayList<GeoPosition> getRoutePoints() {
		return getBoundingBox(getRouteCoordinates(route.get()));

	}

}
