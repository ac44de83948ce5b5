/*
 * Draws the routes of all voyages in a voyage list, with the selected voyage drawn last. clear()
 * attaches the canvas and discards the old markers. Then, if markers are visible, it calls
 * drawWaypoint for each voyage. drawWaypoint sets the inherited shipWaypoint to the voyage's
 * interpolated waypoint for the selected id and then calls drawRoute. The constructor stores every
 * shared property before initStyles runs.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public class WaypointLayer extends RouteOverlay {

    /**
     * Holds the voyage that is drawn after all the others.
     */
    private ObjectProperty<Voyage> selectedItem;
    private VoyageList waypointSource;
    /**
     * Its value is passed to interpolateWaypoint; when it is null, shipWaypoint is set to null.
     */
    private LongProperty selectedId;

    /**
     * Create a WaypointLayer for the given waypoint source.
     * 
     * @param WaypointList
     *            the list of routes to draw
     */
    public WaypointLayer(MapView map, VoyageList WaypointList, ObjectProperty<Voyage> selectedWaypointList, ObjectProperty<Waypoint> selectedWaypoint, ObjectProperty<MainApplicationController.WeatherTabMode> mode,
            ObjectProperty<Waypoint> highlightedWaypoint, LongProperty selectedId, AnchorPane content, AnchorPane overlay, final Locale locale, final WeatherFormatter format, ResourceBundle bundle, final String styles[]) {
        // selectedWaypoint, highlightedWaypoint, mode and bundle are inherited fields. They and
        // the other properties are set before initStyles is called.
        super(map, content, overlay, locale, format, styles);

        this.waypointSource = WaypointList;
        this.selectedItem = selectedWaypointList;
        this.selectedWaypoint = selectedWaypoint;
        this.highlightedWaypoint = highlightedWaypoint;
        this.mode = mode;
        this.selectedId = selectedId;
        this.bundle = bundle;
        initStyles(locale, styles);
    }

    
    @Override
    public void clear() {

        attachCanvas(pane);
        // Markers are removed one by one, and the list is emptied only after the loop so it is not
        // changed while being iterated.
        for (Node marker : markers) {
            removeMarker(marker);
        }
        markers.clear();

        // When markers are hidden, the old markers are still removed but nothing is redrawn.
        if (markersVisible.get()) {
            // draw all elements that are not selectedItem
            Voyage selected = null;
            if (selectedItem != null) {
                selected = selectedItem.get();
            }
            for (Voyage voyage : waypointSource.getVoyages()) {
                // The comparison is by reference, so only the exact selected instance is held back
                // for the second pass.
                if (voyage != selected) {
                    drawWaypoint(voyage);
                }
            }
            
            // draw selectedItem element
            if (selected != null) {
                // Drawing the selected voyage last places its route after every other route.
                drawWaypoint(selected);
            }
        }
    }

    private void drawWaypoint(Voyage voyage) {
        Long id = selectedId.getValue();

        // shipWaypoint is overwritten for each voyage, so it holds this voyage's position while
        // its route is drawn.
        if (id != null) {
            FeaturedWaypoint shipPos = voyage.interpolateWaypoint(id);
            shipWaypoint.set(shipPos);
        } else {
            shipWaypoint.set(null);
        }

        drawRoute(voyage.getBaseRoute(), voyage.getRoute(), voyage.sequenceProperty().get(), voyage);
    }

    public ArrayList<GeoPosition> getPosition(Voyage voyage) {
        // Bounding box over the coordinates of the voyage's base route, not its current route.
        return getBoundingBox(getRouteCoordinates(voyage.getBaseRoute()));
    }
}
