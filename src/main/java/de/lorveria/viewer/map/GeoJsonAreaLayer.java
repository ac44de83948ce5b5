/*
 * Turns the GeoJSON feature collection held in the inherited properties into AWT polygons in
 * view-part pixel coordinates, one polygon for each ring. buildPolygons resets the shared list and
 * counters and then calls collectPolygons, which walks the features and passes each ring of a
 * Polygon or MultiPolygon geometry to addRing. addRing scales the ring from a view-space origin,
 * converts it through the MapView, drops consecutive repeated points and adds one translated copy
 * for each inherited transform. The list and the counters are instance state, so each build
 * replaces the previous result in the same list.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.format2.TileInfo;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class GeoJsonAreaLayer extends TileInfo {

    private MapView mapView;

    /**
     * buildPolygons returns this list itself, not a copy, so a caller's reference is emptied and
     * refilled by the next build.
     */
    private ArrayList<Polygon> polygons = new ArrayList<>(100);
    
    /**
     * Sum of the consecutive repeated points dropped across all rings of the last build; the
     * per-ring count is added here after each ring.
     */
    private int totalDuplicates;

    private int duplicatePoints;

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public GeoJsonAreaLayer(String name, String description, MapView mapView) {
        super(name, description);
        this.mapView = mapView;
    }

    public ArrayList<Polygon> buildPolygons(double scaleX, double scaleY) {

        this.polygons.clear();
        this.totalDuplicates = 0;

        collectPolygons(scaleX, scaleY);
        
        return polygons;
    }

    protected void collectPolygons(double scaleX, double scaleY) {
        GeoPosition upperLeft;
        GeoPosition lowerRight;
        try {
            if (properties != null) {
                upperLeft = getUpperLeft();
                lowerRight = getLowerRight();
                GeoPosition viewUpperLeft = mapView.convertUsing(cache, upperLeft, CoordinateType.VIEW);
                GeoPosition viewLowerRight = mapView.convertUsing(cache,lowerRight, CoordinateType.VIEW);
                // This is the lower-left corner in view space: the longitude of the upper-left
                // corner with the latitude of the lower-right corner. Ring coordinates are offset
                // from it.
                GeoPosition viewOrigin = new GeoPosition(viewUpperLeft.getLongitude(), viewLowerRight.getLatitude(), CoordinateType.VIEW);
                ((JsonArray) properties.getValue("features")).getValues().forEach(feature -> {
                    JsonObject geometry = (JsonObject) ((JsonObject) feature).getValue("geometry");
                    String type = (String) geometry.getValue("type");
                    JsonArray coords = (JsonArray) geometry.getValue("coordinates");
                    if ("Polygon".equalsIgnoreCase(type)) {
                        // This local list of rings shadows the polygons field; addRing still
                        // writes to the field.
                        ArrayList<Object> polygons = coords.getValues();
                        for (int i = 0; i < polygons.size(); i++) {
                            // The counters are fields because the enclosing lambda cannot assign a
                            // local variable; the per-ring count is reset here and then folded
                            // into the total.
                            duplicatePoints = 0;
                            addRing((JsonArray) polygons.get(i), scaleX, scaleY, viewOrigin);
                            totalDuplicates += duplicatePoints;
                        }
                    } else
                        if ("MultiPolygon".equalsIgnoreCase(type)) {
                            coords.getValues().forEach(polygon -> {
                                ArrayList<Object> polygons = ((JsonArray) polygon).getValues();
                                for (int i = 0; i < polygons.size(); i++) {
                                    duplicatePoints = 0;
                                    addRing((JsonArray) polygons.get(i), scaleX, scaleY, viewOrigin);
                                    totalDuplicates += duplicatePoints;
                                }
                            });
                        }
                });
            }
        } catch (Exception ex) {
            // One malformed feature ends the whole walk, and rings added before the failure stay
            // in the list.
            LogDispatcher.getInstance().log(ex.getMessage() + " with " + name, LogLevel.ERROR);
        }
    }
    
    private void addRing(JsonArray polygon, double scaleX, double scaleY, GeoPosition viewOrigin) {
        
        Polygon poly = new Polygon();

        int npoints = polygon.size();
        double y0 = 0;
        double x0 = 0;
        for (int i = 0; i < npoints; i++) {
            JsonArray coord = (JsonArray) polygon.getValue(i);
            double lon = (double) coord.getValue(0);
            double lat = (double) coord.getValue(1);

            // Latitude is subtracted, so larger values move up the screen. For example, origin
            // (100, 500) with both scales 2 maps (10, 20) to (120, 460).
            GeoPosition scaledPos = new GeoPosition(viewOrigin.getLongitude() + lon * scaleX,
                                                    viewOrigin.getLatitude() - (lat * scaleY),
                                                    CoordinateType.VIEW);
            GeoPosition viewPart = mapView.convert(scaledPos, CoordinateType.VIEWPART);

            double x = viewPart.getLongitude();
            double y = viewPart.getLatitude();

            boolean add = true;
            if (i > 0) {
                // The check compares the unrounded doubles, so two points that differ only in
                // their fraction are both kept even when they truncate to the same pixel. The
                // first point skips the check.
                if (x0 == x && y0 == y) {
                    // exclude duplicate points
                    add = false;
                    duplicatePoints++;
                }
            }
            if (add) {
                y0 = y;
                x0 = x;
                poly.addPoint((int) x, (int) y);
            }
        }

        // Each transform yields one polygon, translated by its truncated offset, so with no
        // transforms the ring is not added. Later copies are taken after the first translation and
        // therefore carry both offsets.
        for (int i = 0; i < getTransforms().size(); i++) {
            AffineTransform transform = getTransforms().get(i);
            if (i == 0) {
                poly.translate((int) transform.getTranslateX(), (int) transform.getTranslateY());
                polygons.add(poly);
            } else {
                Polygon poly2 = new Polygon();
                poly2.xpoints = poly.xpoints.clone();
                poly2.ypoints = poly.ypoints.clone();
                poly2.npoints = poly.npoints;
                poly2.translate((int) transform.getTranslateX(), (int) transform.getTranslateY());
                polygons.add(poly2);
            }
        }
    
    }
}
