/*
 * Loads UN/LOCODE location records from a JSON resource and turns each one into a CityMarker that
 * draws a small square and, at finer map scales, the location's name. The constructor resolves the
 * fill and stroke paints from the first style, then calls loadPoints. loadPoints fills the
 * inherited items list only while it is still null, so the file is parsed at most once per
 * instance. The static maps pointsByName and cityLocations are shared by every instance:
 * loadPoints fills both, and cityLocations keeps first-seen names only when multi-point mode is
 * on.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;

/**
 * Overlay rendering UN/LOCODE city data as map markers.
 * Loads city locations from the UN/LOCODE codelist file and displays
 * them on the map, optionally storing their positions in {@link #cityLocations}.
 */
public class UnLocodeOverlay extends PointLayer {

    private static final String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";
    /**
     * Held as Object and cast to Paint in CityMarker.draw, so lookupStyle must return a Paint for
     * styles[0] or drawing throws ClassCastException.
     */
    private Object fillPaint;
    private Object strokePaint;

    /**
     * Counts parsed records, including duplicate names, and is only used for the console total. It
     * is never reset, so it keeps adding up if items is loaded again.
     */
    private int pointCount = 0;

    /**
     * Static, so all instances share it; loadPoints clears it before filling it.
     */
    private static Map<String, Point> pointsByName = new HashMap<>();

    /**
     * Returns the static pointsByName map itself, not a copy. Only the path argument is read; the
     * other parameters are ignored.
     */
    public Map<String, Point> loadPoints(MapView mapView, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles, String _strPath, Map<String, Point> _pointsByName) {

        pointsByName.clear();

        // Guards the whole load, so a second call after items exists only clears pointsByName and
        // returns it empty.
        if (items == null) {
            items = new ArrayList<>();
            ResourceReader r = new ResourceReader();
            String jStr;
            try {
                jStr = r.readResource(_strPath);

                Type countryMapListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                // Each record is a flat map of strings; "geog" holds the coordinates as an
                // embedded JSON array that is parsed again below.
                List<Map<String, String>> data = new Gson().fromJson(jStr, countryMapListType);

                for (Map<String, String> country : data) {

                    Type listType = new TypeToken<List<Float>>() {
                    }.getType();
                    // Index 0 is read as longitude and index 1 as latitude, so a record with fewer
                    // than two values throws IndexOutOfBoundsException.
                    List<Float> coordinates = new Gson().fromJson(country.get("geog"), listType);
                    Float[] minMax;

                    minMax = CountryLayer.boundsOfPointFloat(coordinates);

                    // minMax[0] and minMax[1] become the lower bound and minMax[2] and minMax[3]
                    // the upper bound; each JsonArray stores longitude before latitude.
                    GeoPosition min = new GeoPosition(minMax[0], minMax[1], GeoPosition.CoordinateType.LATLON);
                    GeoPosition max = new GeoPosition(minMax[2], minMax[3], GeoPosition.CoordinateType.LATLON);

                    JsonArray minJoA = new JsonArray();
                    minJoA.getValues().add(min.getLongitude());
                    minJoA.getValues().add(min.getLatitude());

                    JsonArray maxJoA = new JsonArray();
                    maxJoA.getValues().add(max.getLongitude());
                    maxJoA.getValues().add(max.getLatitude());

                    CityMarker curMarker = new CityMarker(minJoA, maxJoA, coordinates, country.get("name"));
                    items.add(curMarker);
                    // Only IOException is caught, so a missing or non-numeric population throws
                    // out of loadPoints and the remaining records are not read.
                    curMarker.setPopulation(Float.parseFloat(country.get("population")));

                    pointCount++;

                    GeometryFactory factory = new GeometryFactory();
                    double lon = coordinates.get(0).floatValue();
                    double lat = coordinates.get(1).floatValue();
                    Point point = factory.createPoint(new Coordinate(lon, lat));

                    // With duplicate names the first record wins for both maps, though every
                    // record still becomes a marker in items.
                    if (!pointsByName.containsKey(country.get("name"))) {
                        pointsByName.put(country.get("name"), point);
                        // cityLocations must exist before this runs, which the constructor ensures
                        // before calling loadPoints.
                        if (AppSettings.getInstance().isMultiPoint()) {
                            cityLocations.put(country.get("name"),
                                    new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON));
                        }
                    }

                }

            } catch (IOException e) {
                LogDispatcher.getInstance().log(
                        "Error loading data_okfn_un_locode_codelist points: " + e.getMessage(),
                        LogDispatcher.LogLevel.ERROR);
            }

            System.out.println("Anzahl data_okfn_un_locode_codelist points=" + pointCount);
        }
        return pointsByName;
    }

    /**
     * Static and created once by the first constructor, so later instances add to the same map.
     */
    private static HashMap<String, GeoPosition> cityLocations;

    public HashMap<String, GeoPosition> getCityLocations() {
        return cityLocations;
    }

    public UnLocodeOverlay(MapView mapView, AnchorPane pane, Locale locale,
            WeatherFormatter formatter, String[] styles) {
        super(mapView, pane, locale, formatter);
        // load data for city points
        String path = "/de/lorveria/viewer/resources/geodata/data_okfn_un_locode_codelist2.txt";

        Polygon p = new Polygon();
        // define paints for fill and stroke
        fillPaint = lookupStyle(p, "-fx-fill", styles[0]);
        // The throwaway Polygon only serves as the node against which the CSS properties are
        // resolved.
        strokePaint = lookupStyle(p, "-fx-stroke", styles[0]);

        if (cityLocations == null) {
            cityLocations = new HashMap<String, GeoPosition>();
        }
        // Assigns back the same static map that loadPoints returned, so the clear on the next line
        // empties it again. The markers in items and any cityLocations entries are kept.
        pointsByName = loadPoints(mapView, pane, locale, formatter, styles,
                path, pointsByName);
        pointsByName.clear();

    }

    /**
     * A city marker on the map.
     */
    private class CityMarker implements MapFeature {

        private JsonArray from;
        private JsonArray to;
        private List<Float> coordinates;
        private float population;

        public float getPopulation() {
            return population;
        }

        public void setPopulation(float population) {
            this.population = population;
        }

        /**
         * Reusable position used to project the coordinates into the view.
         */
        private GeoPosition screenPoint;
        /**
         * Drawn at the marker position, and shown only when the population threshold in draw
         * allows it.
         */
        private String name;

        // draw the location and, depending on the scale, its name
        @Override
        public void draw(MapView jxMapViewer, AffineTransform transform, Canvas canvas) {


            GraphicsContext g2d = canvas.getGraphicsContext2D();
            g2d.setFill((Paint) fillPaint);
            // Reusing screenPoint avoids allocating a position on every redraw, but it means draw
            // must not run for the same marker on two threads at once.
            screenPoint.setLongitude(coordinates.get(0));
            screenPoint.setLatitude(coordinates.get(1));
            GeoPosition point = jxMapViewer.toViewPart(screenPoint);

            double locationX = point.getLongitude() + transform.getTranslateX();
            double locationY = point.getLatitude();

            // Draws a 3 by 3 square whose top-left corner is the projected point, shifted by the
            // transform's horizontal translation.
            g2d.fillRect(locationX, locationY, 3, 3);

            // only labels with population greater than a minimum depending on the map scale level
            if (jxMapViewer.getScaleProperty().intValue() <= 1 && this.population < 12000000)
                return;
            // The checks run from the coarsest scale up, and the first match hides the name. For
            // example, at scale 3 with a population of 3,000,000, the checks for 1 and 2 do not
            // apply, 3,000,000 passes the 2,000,000 and 1,000,000 minimums, and the name is drawn.
            // Above scale 8, every name is drawn.
            if (jxMapViewer.getScaleProperty().intValue() <= 2 && this.population < 5000000)
                return;
            if (jxMapViewer.getScaleProperty().intValue() <= 4 && this.population < 2000000)
                return;
            if (jxMapViewer.getScaleProperty().intValue() <= 8 && this.population < 1000000)
                return;

            g2d.fillText(this.name, locationX, locationY);


        }

        public CityMarker(JsonArray minGp, JsonArray maxGp, List<Float> coordinates, String name) {
            this.from = minGp;
            this.to = maxGp;
            this.coordinates = coordinates;
            screenPoint = new GeoPosition(0.0D, 0.0D, GeoPosition.CoordinateType.LATLON);
            this.name = name;
        }

        // decide whether this location should be drawn or not
        @Override
        public boolean isVisible() {
            // Markers are hidden at scale 0 and below, including the square, while draw only hides
            // names.
            if (projection.getScaleProperty().intValue() <= 0)
                return false;

            return true;
        }

        @Override
        public JsonArray getMin() {
            // Returns the stored array itself, so changes by the caller change the marker's
            // bounds.
            return this.from;
        }

        @Override
        public JsonArray getMax() {
            return this.to;
        }

    }
}
