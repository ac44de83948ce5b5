/*
 * Shows the route held in an ObjectProperty as a read-only tree that follows both a swap of the
 * route and changes inside it. A listener on the property detaches the refresh listener from the
 * previous route, attaches it to the new one and rebuilds the tree. It clears the tree when the
 * property becomes null. The refresh listener rebuilds the whole tree whenever the current route
 * reports a change. Every rebuild reads the route's JSON form and replaces the root.
 */
package de.lorveria.viewer.fx.tree;

import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.model.Route;

import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.util.Callback;

public class RouteTree {

    private TreeView<String> treeView;
    private ObjectProperty<Route> routeProperty;
    private RouteRefreshListener refreshListener;
    /**
     * The route the refresh listener is currently attached to, kept so it can be detached when the
     * property changes.
     */
    private Route route;

    public RouteTree(ResourceBundle rb, TreeView routeTree, ObjectProperty<Route> routeProperty) {

        routeTree.setCellFactory(new Callback<TreeView, TreeCell>() {
            @Override
            public TreeCell call(TreeView param) {
                return new TextFieldTreeCell();
            }
        });
        this.treeView = routeTree;
        this.routeProperty = routeProperty;

        // Only changes are observed. A route already in the property at construction is not shown
        // until the property changes.
        this.routeProperty.addListener(new RouteChangeListener());
        refreshListener = new RouteRefreshListener();
    }

    /**
     * Builds a fresh root on each call, so all items come back expanded. The root shows
     * route.getName(), while the "name" child shows the name from the JSON form.
     */
    private void showRoute(Route route) {
        TreeItem rootItem = new TreeItem(route.getName());
        treeView.setRoot(rootItem);
        treeView.setEditable(false);
        rootItem.setExpanded(true);

        JsonObject routeJSON = route.asJSONObject();

        TreeItem nameItem = new TreeItem("name: " + routeJSON.getValue("name"));
        rootItem.getChildren().add(nameItem);

        JsonArray wps = (JsonArray) routeJSON.getValue("wps");
        TreeItem wpsItem = new TreeItem("wps");
        rootItem.getChildren().add(wpsItem);
        wpsItem.setExpanded(true);

        // Each waypoint becomes an expanded "wp" node with name, lon, lat and leg type children,
        // in that order.
        for (Object wpObject : wps.getValues()) {
            TreeItem wpItem = new TreeItem("wp");
            wpsItem.getChildren().add(wpItem);
            wpItem.setExpanded(true);

            JsonObject wpJSON = (JsonObject) wpObject;

            TreeItem wpNameItem = new TreeItem("name: " + wpJSON.getValue("name"));
            wpItem.getChildren().add(wpNameItem);

            // The coordinate is concatenated through Double's string form, for example "lon: 8.5".
            TreeItem wpLonItem = new TreeItem(
                    "lon: " + (Double) wpJSON.getValue("lon"));
            wpItem.getChildren().add(wpLonItem);

            TreeItem wpLatItem = new TreeItem(
                    "lat: " + (Double) wpJSON.getValue("lat"));
            wpItem.getChildren().add(wpLatItem);

            // The leg type is stored as a JSON number and compared with the ordinal of
            // RouteType.GC. Any other value, including unknown ones, is shown as RL.
            int type = ((Double) wpJSON.getValue("legType")).intValue();

            if (GeoConstants.RouteType.GC.ordinal() == type) {
                TreeItem wpLegTypeItem = new TreeItem("legType: "
                        + GeoConstants.RouteType.GC);
                wpItem.getChildren().add(wpLegTypeItem);
            } else {
                TreeItem wpLegTypeItem = new TreeItem("legType: "
                        + GeoConstants.RouteType.RL);
                wpItem.getChildren().add(wpLegTypeItem);
            }
        }
    }

    private class RouteChangeListener implements ChangeListener {
        @Override
        public void changed(ObservableValue observable, Object oldValue,
                Object newValue) {
            // Detaching first means edits to the old route no longer rebuild this tree. The new
            // route is then read from the property, not from newValue.
            if (route != null) {
                route.removeListener(refreshListener);
                route = null;
            }
            route = routeProperty.get();
            if (route != null) {
                route.addListener(refreshListener);
                showRoute(route);
            } else {
                treeView.setRoot(null);
            }
        }
    }

    private class RouteRefreshListener implements ChangeListener {

        @Override
        public void changed(ObservableValue observable, Object oldValue,
                Object newValue) {
            // The event values are ignored, and the tree is rebuilt from the route field set by
            // the property listener.
            showRoute(route);
        }
    }

}
