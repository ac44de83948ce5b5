/*
 * Loads country outline polygons from a JSON resource into one static list of CountryShape
 * features and draws each as a filled, stroked polygon on a JavaFX canvas. refresh calls
 * parseCountries only while that static list is still null, then hands the list to the inherited
 * items, so every instance shares one parse. Each entry's "geog" field is itself a JSON string of
 * rings, and each ring becomes its own CountryShape with a bounding box and the entry's area. The
 * fill colour is chosen at draw time from whether the shared route property holds a route.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class CountryLayer extends PointLayer {

    private static final String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";
    /**
     * Static and shared; parseCountries clears it at its start and refresh clears it again right
     * after parsing, so as shown it holds no entries after either call.
     */
    private static Map<String,List<com.vividsolutions.jts.geom.Polygon>> countryCache = new HashMap<>();
    /**
     * Counts every ring turned into a CountryShape during parsing; it is only printed once loading
     * ends.
     */
    private int polygonCount=0;
    /**
     * The four style values are resolved once in the constructor and cast to Color or Paint each
     * time a shape is drawn.
     */
    private Object fillDefault;
    private Object strokeDefault;
    private Object fillRoute;
    private Object strokeRoute;
    private ObjectProperty<Route> routeProperty;
    /**
     * Static, so loading happens once per class rather than per layer; null means not yet loaded.
     */
    protected static ArrayList<MapFeature> countries = null;
    private String countriesFile = GEODATA_PATH+"vds_countries.txt";

    /**
     * colors[0] gives the default style and colors[1] the route style, so the array needs at least
     * two entries. The throwaway polygon only serves as the target for the style lookups.
     */
    public CountryLayer(MapView mapView, ObjectProperty<Route> route, AnchorPane pane, Locale currLoc, WeatherFormatter formatter,String[] colors) {
        super(mapView, pane, currLoc, formatter);
        System.out.println("file.encoding="+System.getProperty("file.encoding"));
        this.routeProperty = route;
        //create polygon
        javafx.scene.shape.Polygon testpoly = new javafx.scene.shape.Polygon();
        //get default style
        fillDefault = lookupStyle(testpoly,"-fx-fill",colors[0]);
        strokeDefault = lookupStyle(testpoly,"-fx-stroke",colors[0]);
        //get route style
        fillRoute = lookupStyle(testpoly,"-fx-fill",colors[1]);
        strokeRoute = lookupStyle(testpoly,"-fx-stroke",colors[1]);
    }



    @Override
    public void refresh() {
        // Once countries is non-null, later calls only reassign items to the same list. After an
        // IOException it is already a non-null empty list, so loading is not retried.
        if(countries==null) {
            countryCache = parseCountries(countriesFile);
            countryCache.clear();
        }
        items = countries;
    }


    @Override
    public String getLayerName() {
        return "countries";
    }

    /**
     * One outline ring. It keeps reusable screen-coordinate arrays and a scratch GeoPosition, so
     * repeated draws do not reallocate them.
     */
    private class CountryShape implements MapFeature {
        private JsonArray minCorner;
        private JsonArray maxCorner;
        private float[] xyCoords;
        private float sqkm;
        private GeoPosition tmpPoint;
        private double[] screenX;
        private double[] screenY;

        /**
         * Each inner list is [lon, lat] and is flattened pairwise. For example, [[10,50],[11,51]]
         * gives xyCoords {10,50,11,51} and screen arrays of length 2. Values past index 1 are
         * ignored, and a point with fewer than two values throws.
         */
        public CountryShape(JsonArray minCorner, JsonArray maxCorner, List<List<Float>> list) {
            this.minCorner = minCorner;
            this.maxCorner = maxCorner;
            xyCoords = new float[list.size()*2];
            for (int i = 0; i < list.size(); i++) {
                xyCoords[2*i] = list.get(i).get(0);
                xyCoords[2*i+1] = list.get(i).get(1);
            }
            screenX = new double[xyCoords.length/2];
            screenY = new double[xyCoords.length/2];
            tmpPoint = new GeoPosition(0,0, CoordinateType.LATLON);
        }


        public float getSqkm() {
            return sqkm;
        }

        public void setSqkm(float sqkm) {
            this.sqkm = sqkm;
        }


        @Override
        public void draw(MapView mapView, AffineTransform transform, Canvas canvas) {
            GraphicsContext gc = canvas.getGraphicsContext2D();

            // The route property is read on every draw, so the fill follows it without rebuilding
            // any shapes.
            if(routeProperty.get() == null)
                gc.setFill((Color)fillDefault);
            else
                gc.setFill((Color)fillRoute);
            gc.setStroke((  Paint)strokeDefault);
            gc.setLineWidth(0.5);
            //Project the outline points to screen coordinates
            for (int i = 0; i < xyCoords.length/2; i++) {
                tmpPoint.setLongitude(xyCoords[2*i]);
                tmpPoint.setLatitude(xyCoords[2*i+1]);
                GeoPosition xyPos= mapView.projectPoint(tmpPoint);
                screenX[i] = xyPos.getLongitude()+transform.getTranslateX();
                screenY[i] = xyPos.getLatitude();
            }
            // The whole array is passed, and both fillPolygon and strokePolygon close the outline
            // back to its first point.
            gc.fillPolygon(screenX,screenY,screenX.length);
            gc.strokePolygon(screenX,screenY,screenX.length);



        }

        @Override
        public boolean isVisible() {
            // The order of the two checks matters. Scale 6 with sqkm 50 is hidden by the first
            // check. Scale 12 with sqkm 50 passes both and is visible. Scale 12 with sqkm 5 is
            // hidden by the second check. Any area is visible above scale 16.
            if(projection.getScaleProperty().get()<=8 && sqkm<100)
                return false;
            if(projection.getScaleProperty().get()<=16 && sqkm<10)
                return false;
            else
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

    /**
     * Expects a JSON array of objects with string values. "geog" is parsed a second time as nested
     * float lists, and "sqkm" is read with Float.parseFloat. Only the IOException from reading the
     * resource is caught and logged; unchecked parse errors propagate. The returned map is
     * countryCache, cleared at the start.
     */
    public Map<String,List<com.vividsolutions.jts.geom.Polygon>> parseCountries(String countriesFile) {
        countryCache.clear();
        if(countries==null){
            countries = new ArrayList<>();
            List<List<List<Float>>> coords;
            java.lang.reflect.Type dataType;
            try {
                String content = new ResourceReader().readResource(countriesFile);

                Gson gson = new Gson();

                java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                List<HashMap<String, String>> mapEntries = gson.fromJson(content, type);
                // Every ring of one entry gets that entry's sqkm, so the visibility thresholds use
                // the whole entry's area for each ring.
                for (Map entry : mapEntries) {
                    dataType = new TypeToken<List<List<List<Float>>>>() {
                    }.getType();
                    coords = gson.fromJson((String) entry.get("geog"), dataType);
                    float[] bounds = null;
                    for (List<List<Float>> polyCoords : coords) {
                        // bounds comes back as {xmin, ymin, xmax, ymax}; pairs of these go through
                        // GeoPosition and are read back as longitude then latitude into
                        // two-element JsonArrays.
                        bounds = boundingBoxFloat(polyCoords);
                        GeoPosition minpos = new GeoPosition(bounds[0], bounds[1], CoordinateType.LATLON);
                        GeoPosition maxpos = new GeoPosition(bounds[2], bounds[3], CoordinateType.LATLON);
                        JsonArray min = new JsonArray();
                        min.getValues().add(minpos.getLongitude());
                        min.getValues().add(minpos.getLatitude());
                        JsonArray max = new JsonArray();
                        max.getValues().add(maxpos.getLongitude());
                        max.getValues().add(maxpos.getLatitude());
                        CountryShape shape = new CountryShape(min, max, polyCoords);
                        shape.setSqkm(Float.parseFloat((String) entry.get("sqkm")));
                        countries.add(shape);

                        polygonCount++;
                    }
                }
            } catch (IOException e1) {
                LogDispatcher.getInstance().log("Error loading countries: "+e1.getMessage(),LogDispatcher.LogLevel.ERROR);
            }
            System.out.println("Anzahl country polygone="+polygonCount);
        }


        return countryCache;
    }

    /**
     * Every value is shifted by +180 or +90 before comparing, and the shift is removed afterwards.
     * Because the same offset applies throughout, the result equals the plain minimum and maximum.
     * For example, (-10,40) and (5,45) give {-10,40,5,45}. An empty list returns {+inf, +inf,
     * -inf, -inf}.
     */
    public static Double[] boundingBox(List<List<Double>> points) {
        Double xmin = Double.POSITIVE_INFINITY;
        Double ymin = Double.POSITIVE_INFINITY;
        Double xmax = Double.NEGATIVE_INFINITY;
        Double ymax = Double.NEGATIVE_INFINITY;
        for (List<Double> point : points) {
            if(point.get(0)+180 < xmin)
                xmin = point.get(0)+180;
            if(point.get(1)+90 < ymin)
                ymin = point.get(1)+90;
            if(point.get(0)+180 > xmax)
                xmax = point.get(0)+180;
            if((point.get(1)+90) > ymax)
                ymax = point.get(1)+90;
        }
        xmin-=180;
        ymin-=90;
        xmax-=180;
        ymax-=90;
        return new Double[]{xmin,ymin,xmax,ymax};
    }



    //Float version
    public static float[] boundingBoxFloat(List<List<Float>> points) {
        Float xmin = Float.POSITIVE_INFINITY;
        Float ymin = Float.POSITIVE_INFINITY;
        Float xmax = Float.NEGATIVE_INFINITY;
        Float ymax = Float.NEGATIVE_INFINITY;
        // The comparisons are done in double because of the 180.0 and 90.0 literals, while the
        // stored values are float sums.
        for (List<Float> point : points) {
            if(point.get(0)+180.0 < xmin)
                xmin = point.get(0)+180;
            if(point.get(1)+90.0 < ymin)
                ymin = point.get(1)+90;
            if(point.get(0)+180.0 > xmax)
                xmax = point.get(0)+180;
            if((point.get(1)+90.0) > ymax)
                ymax = point.get(1)+90;
        }
        xmin-=180;
        ymin-=90;
        xmax-=180;
        ymax-=90;
        return new float[]{xmin,ymin,xmax,ymax};
    }


    /**
     * Takes a single point, so min and max both equal it. For example, (7.5,51) gives
     * {7.5,51,7.5,51}.
     */
    public static Double[] boundsOfPoint(List<Double> point) {
        Double xmin = Double.POSITIVE_INFINITY;
        Double ymin = Double.POSITIVE_INFINITY;
        Double xmax = Double.NEGATIVE_INFINITY;
        Double ymax = Double.NEGATIVE_INFINITY;

            if(point.get(0)+180 < xmin)
                xmin = point.get(0)+180;
            if(point.get(1)+90 < ymin)
                ymin = point.get(1)+90;
            if(point.get(0)+180 > xmax)
                xmax = point.get(0)+180;
            if((point.get(1)+90) > ymax)
                ymax = point.get(1)+90;

        xmin-=180;
        ymin-=90;
        xmax-=180;
        ymax-=90;
        return new Double[]{xmin,ymin,xmax,ymax};
    }
    /**
     * Same as boundsOfPoint for Float input, returning a boxed Float array.
     */
    public static Float[] boundsOfPointFloat(List<Float> point) {
        Float xmin = Float.POSITIVE_INFINITY;
        Float ymin = Float.POSITIVE_INFINITY;
        Float xmax = Float.NEGATIVE_INFINITY;
        Float ymax = Float.NEGATIVE_INFINITY;

        if(point.get(0)+180.0 < xmin)
            xmin = point.get(0)+180;
        if(point.get(1)+90.0 < ymin)
            ymin = point.get(1)+90;
        if(point.get(0)+180.0 > xmax)
            xmax = point.get(0)+180;
        if((point.get(1)+90.0) > ymax)
            ymax = point.get(1)+90;

        xmin-=180;
        ymin-=90;
        xmax-=180;
        ymax-=90;
        return new Float[]{xmin,ymin,xmax,ymax};
    }


}
