/*
 * Reads river lines from a GeoJSON-style resource once, when items is still null, and strokes each
 * one as a polyline on the canvas. The constructor keeps only LineString features and takes each
 * one's name, width and bounding box from its properties. Each RiverFeature converts its points
 * from metres to lat/lon when it is built, then maps them to view coordinates on every draw. All
 * rivers share the stroke color looked up from the first style.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.geo.CoordinateTransformer;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * The class RiversLayer renders rivers as polylines on the map.
 */

public class RiversLayer extends PointLayer {
    private class RiverFeature implements MapFeature {
        private String name;
        private Double lineWidth;
        private JsonArray minCorner;
        private JsonArray maxCorner;
        private ArrayList<Object> coordinates;
        /**
         * Points converted to lat/lon once in the constructor, one for each coordinate pair.
         */
        GeoPosition[] points = null;

        public RiverFeature(String name, Double lineWidth, JsonArray minCorner, JsonArray maxCorner, ArrayList<Object> coordinates) {
            super();
            this.name = name;
            this.lineWidth = lineWidth;
            this.minCorner = minCorner;
            this.maxCorner = maxCorner;
            this.coordinates = coordinates;
            points = new GeoPosition[coordinates.size()];
            for (int c = 0; c < coordinates.size(); c++) {
                // Each coordinate is an [x, y] array of numbers in metres, and one transformer
                // call per point turns it into lat/lon.
                JsonArray point = (JsonArray) coordinates.get(c);

                double longitude = ((Number) point.getValue(0)).doubleValue();
                double latitude = ((Number) point.getValue(1)).doubleValue();
                GeoPosition point2 = new GeoPosition(longitude, latitude, CoordinateType.METER);
                point2 = new CoordinateTransformer(null).transform(point2, CoordinateType.LATLON, 1.0, null);
                points[c] = point2;
            }
        }

        @Override
        public void draw(MapView map, AffineTransform transform, Canvas canvas) {
            GraphicsContext g = canvas.getGraphicsContext2D();
            // The cast requires the looked-up style value to be a JavaFX Color.
            g.setStroke((Color) strokeColor);
            // Fresh arrays are made on each call, so draws share no buffers.
            double[] xs = new double[coordinates.size()];
            double[] ys = new double[coordinates.size()];

            for (int c = 0; c < coordinates.size(); c++) {
                GeoPosition point = map.toViewPart(points[c]);
                xs[c] = point.getLongitude() + transform.getTranslateX();
                ys[c] = point.getLatitude();
            }
            // The stored width w is converted by the map into a pixel width before stroking.
            g.setLineWidth(map.scaleToPixels(lineWidth));
            g.strokePolyline(xs, ys, xs.length);
        }

        @Override
        public boolean isVisible() {
            // Rivers are drawn at every scale.
            return true;
        }

        @Override
        public JsonArray getMin() {
            return minCorner;
        }

        @Override
        public JsonArray getMax() {
            return maxCorner;
        }

    }

    public static final String RIVERS_PATH = "/de/lorveria/viewer/resources/geodata/rivers.js";
    /**
     * Paint shared by every RiverFeature of this layer.
     */
    private Object strokeColor;

    public RiversLayer(MapView map, AnchorPane paneContent, final Locale locale, WeatherFormatter format, final String styles[]) {
        super(map, paneContent, locale, format);

        // we use the fill-color as stroke color
        strokeColor = lookupStyle(new Polygon(), "-fx-fill", styles[0]);

        // Loading happens only while items is null; 100 is just the list's starting capacity.
        if (items == null) {
            items = new ArrayList<MapFeature>(100);
            // Any exception while reading or parsing is printed and ends the loop, leaving the
            // rivers added before it in items.
            try {
                String data = new ResourceReader().readResource(RIVERS_PATH);
                // A null resource leaves items empty.
                if (data != null) {
                    JsonObject geoJson = new JsonObject(data);
                    JsonArray features = (JsonArray) geoJson.getValue("features");
                    for (int f = 0; f < features.size(); f++) {
                        JsonObject feature = (JsonObject) features.getValue(f);
                        JsonObject properties = (JsonObject) feature.getValue("properties");
                        // In the properties, n is the name, w the line width, and box a pair of
                        // [min, max] corner arrays.
                        String name = (String) properties.getValue("n");
                        Double lineWidth = ((Double) properties.getValue("w"));
                        JsonArray box = (JsonArray) properties.getValue("box");
                        JsonArray minCorner = (JsonArray) box.getValue(0);
                        JsonArray maxCorner = (JsonArray) box.getValue(1);

                        JsonObject geometry = (JsonObject) feature.getValue("geometry");
                        String type = (String) geometry.getValue("type");
                        // Only LineString geometries are kept; features of any other type are
                        // skipped.
                        if ("LineString".equals(type)) {
                            JsonArray coordinates = (JsonArray) geometry.getValue("coordinates");
                            RiverFeature item = new RiverFeature(name, lineWidth, minCorner, maxCorner, coordinates.getValues());
                            items.add(item);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
