/*
 * Reads a bundled geodata resource of JSON records (name, geog, population) into city label
 * features and a name-to-point map, and draws each city as a small square with its name shown once
 * the map scale is large enough for its population. loadCityPoints parses only while the inherited
 * item list is still null, so a second call does not reparse. Each CityLabel keeps its own parsed
 * coordinate list and a reusable GeoPosition that draw overwrites and projects to view
 * coordinates. The fill paint is resolved once from the first style string and read by every label
 * at draw time.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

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
 * Darstellung der Ortsnamen
 *
 */
public class CityNameLayer extends PointLayer{
	/**
	 * Static, so one map is shared by all instances; when names repeat, the first point read is
	 * kept.
	 */
	private static Map<String, Point> cityPoints = new HashMap<>();
	/**
	 * Counts records parsed across all calls; used only for the console message.
	 */
	private int pointCount =0;
	private Object fillPaint;
	private Object strokePaint;
	private String dataFile;
	private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";

	public CityNameLayer(MapView mapView, AnchorPane anchor,
			Locale locale, WeatherFormatter formatter, String[] styles) {
		super(mapView, anchor, locale, formatter);
		// Despite the extension, the resource content is parsed as a JSON array of
		// string-to-string objects.
		dataFile = GEODATA_DIR + "geonames_allcountries_avoiding_points.txt";
		// The throwaway polygon is only a node to resolve -fx-fill and -fx-stroke from styles[0],
		// so styles needs at least one entry.
		Polygon tmp = new Polygon();
		fillPaint = lookupStyle(tmp, "-fx-fill", styles[0]);
		strokePaint = lookupStyle(tmp, "-fx-stroke", styles[0]);
	}

	@Override
	public void refresh() {
		// loadCityPoints returns the same static map it fills, so the assignment leaves cityPoints
		// pointing at the shared instance.
		cityPoints = loadCityPoints(dataFile);
		cityPoints.clear();
	}
	
	@Override
	public String getLayerName() {
		return "citynames";
	}
	
    public Map<String,Point> loadCityPoints( String jsonData) {
    	// The map is cleared before the null check, so a call after the first returns it empty.
    	cityPoints.clear();
    	if (items == null) {
			items = new ArrayList<>();
			try {
				jsonData = new ResourceReader().readResource(jsonData);
				// Every value arrives as a string, so geog and population are parsed separately
				// below.
				Type fooType = (new TypeToken<ArrayList<HashMap<String, String>>>(){}).getType();
				Gson gson= new Gson();
		        List<Map> fromJson= gson.fromJson(jsonData, fooType);
		        for (Map map : fromJson) {

					Type lngLatType = new TypeToken<List<Float>>(){}.getType();
					// geog holds a JSON number list as a string, e.g. "[10.0, 53.5]"; element 0 is
					// used as x/longitude and element 1 as y/latitude here and in draw.
					List<Float> geography=gson.fromJson( (String) map.get("geog"), lngLatType);
					// The four bound values are taken pairwise as two corners and re-emitted as
					// [longitude, latitude] arrays serving as the label's min and max bounds.
					Float[] bbox = CountryLayer.boundsOfPointFloat(geography);
					GeoPosition geoSW=new GeoPosition(bbox[0],
							bbox[1], GeoPosition.CoordinateType.LATLON);
					GeoPosition geoNE=new GeoPosition(bbox[2],
							bbox[3], GeoPosition.CoordinateType.LATLON);
					JsonArray bbox1 = new JsonArray();
					bbox1.getValues().add(geoSW.getLongitude());
					bbox1.getValues().add(geoSW.getLatitude());

					JsonArray bbox2 = new JsonArray();
					bbox2.getValues().add(geoNE.getLongitude());
					bbox2.getValues().add(geoNE.getLatitude());

					CityLabel city = new CityLabel(bbox1, bbox2, geography, (String)map.get("name"));
					items.add(city);
					// A missing or non-numeric population throws NumberFormatException or
					// NullPointerException, which the IOException handler below does not catch.
					city.setPopulation(Float.parseFloat((String)map.get("population")));

					pointCount++;
					GeometryFactory geometryFactory = new GeometryFactory();

					double x = geography.get(0);
					double y = geography.get(1);
					Point geometry = geometryFactory.createPoint(new Coordinate(x,y));
					if( !cityPoints.containsKey(map.get("name")))
						cityPoints.put((String)map.get("name"), geometry);
				}
		        
			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading GeonameAvoidingPoints: " + e.getMessage(), 
						LogDispatcher.LogLevel.ERROR);
			}
			// Printed even after a failure, with the count reached so far.
			System.out.println("Anzahl GeonameAvoidingPoints points="+ pointCount);
		}
		return cityPoints;
    }

	/**
	 * One city entry: bounds for the layer's extent checks, raw coordinates for placement,
	 * population for the label threshold.
	 */
	private class CityLabel implements MapFeature{
		private JsonArray minBound;
		private JsonArray maxBound;
		private List<Float> geoCoords;
        private float population;
		private GeoPosition position;
        private String label;

		public float getPopulation() {
			return population;
		}

		public void setPopulation(float population) {
			this.population = population;
		}

		public CityLabel(JsonArray minBound, JsonArray maxBound, List<Float> geoCoords, String label){
			this.minBound = minBound;
			this.maxBound = maxBound;
			this.geoCoords = geoCoords;
			// Placeholder reused on every draw to avoid allocating a position per frame.
			position = new GeoPosition(0,0, GeoPosition.CoordinateType.LATLON);
			this.label = label;
			// Keeps the text before the last "(", e.g. "Springfield (US)" becomes "Springfield "
			// with the trailing space; a name without "(" makes lastIndexOf return -1 and
			// substring throw.
			this.label = this.label.substring(0, this.label.lastIndexOf("("));

		}

		@Override
		public void draw(MapView map, AffineTransform transform, Canvas canvas){
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill((Paint) fillPaint);

			position.setLongitude(geoCoords.get(0));
			position.setLatitude(geoCoords.get(1));
			// The projected position's longitude and latitude fields carry view x and y; only the
			// transform's horizontal shift is added, for wrapped copies of the map.
			GeoPosition geoPt = map.toViewPart(position);
			double x = geoPt.getLongitude() + transform.getTranslateX();
			double y = geoPt.getLatitude();
			gc.fillRect(x,  y, 3, 3);
            // Smaller cities need a larger scale: with population 350000, scale 3 fails every test
            // (needs 600000 at 1, 400000 at 2) while scale 4 passes; at scale 64 every label is
            // drawn.
            if( (map.getScaleProperty().intValue() >= 1 && population >= 600000)
					|| (map.getScaleProperty().intValue() >= 2 && population >= 400000)
					|| (map.getScaleProperty().intValue() >= 4 && population >= 300000)
					|| (map.getScaleProperty().intValue() >= 8 && population >= 200000)
					|| (map.getScaleProperty().intValue() >= 16 && population >= 100000)
					|| (map.getScaleProperty().intValue() >= 32 && population >= 50000)
					|| (map.getScaleProperty().intValue() >= 64)) {
            	gc.fillText(label, x, y);
			}
		}

		@Override
		public boolean isVisible() {
			// Always visible; filtering by population happens only in draw.
			return true;
		}

		@Override
		public JsonArray getMin() {
			return minBound;
		}

		@Override
		public JsonArray getMax() {
			return maxBound;
		}

	}
}
