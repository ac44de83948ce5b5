/*
 * Keeps an observable list of routes that is filled from JSON array text and written back to the
 * same form. loadRoutes turns each array element into a Route. Any exception while parsing ends
 * the loop and is logged, and the routes read before it stay in the list.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RouteList {

    ObservableList<Route> routes = FXCollections.observableArrayList();

    public static RouteList loadRoutes(final String json) {
        final RouteList routeList = new RouteList();
        try {
            // A null text gives an empty list. A non-object element throws ClassCastException,
            // which is caught like a parse error.
            if (json != null) {
                final JsonArray array = new JsonArray(json);
                for (Object obj : array.getValues()) {
                    routeList.addRoute(new Route((JsonObject) obj));
                }
            }
        } catch (Exception e) {
            LogDispatcher.getInstance().log("While reading route templates: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
        return routeList;
    }

    /**
     * Returns the live list, so routes added or removed through it are what toJson writes.
     */
    public ObservableList<Route> getRoutes() {
        return routes;
    }

    public String toJson() {
        return buildJson().writeIndented(0);
    }

    private JsonArray buildJson() {
        final JsonArray array = new JsonArray();
        // Routes are written in list order, matching the order loadRoutes reads them back.
        for (Route route : routes) {
            array.getValues().add(route.asJSONObject());
        }
        return array;
    }

    private void addRoute(Route route) {
        routes.add(route);
    }
}
