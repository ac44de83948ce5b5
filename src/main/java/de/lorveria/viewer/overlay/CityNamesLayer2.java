/*
 * Loads city records from a bundled JSON resource into one drawable feature per city, and draws
 * each city as a small square with its name. Cities whose population is too small for the current
 * map scale are hidden. loadCities parses the resource only while the inherited items list is
 * null, filling items with CityName features and a static name-to-Point map; refresh calls it and
 * then empties that map again. Each CityName reads the enclosing layer's fillColor and the
 * inherited projection scale when it is drawn or tested.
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
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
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

public class CityNamesLayer2 extends PointLayer {

	private static final String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";
	/**
	 * Static, so every instance shares it; keyed by city name, and the first record with a given
	 * name wins.
	 */
	private static Map<String, Point> cities = new HashMap<String, Point>();

	private int pointCount = 0;

	/**
	 * Resolved from the -fx-fill of style[0], held as Object and cast to Paint when drawing.
	 */
	private Object fillColor;
	private Object strokeColor;

	private String path = GEODATA_PATH + "geonames_cities15000.txt";

	/**
	 * style must hold at least one entry; style[0] is resolved on a throwaway Polygon node only to
	 * obtain the fill and stroke values.
	 */
	public CityNamesLayer2(MapView mapView, AnchorPane pane, Locale language, WeatherFormatter weatherformatter,
			String[] style) {
		super(mapView, pane, language, weatherformatter);
		javafx.scene.shape.Polygon obj = new javafx.scene.shape.Polygon();
		fillColor = lookupStyle(obj, "-fx-fill", style[0]);
		strokeColor = lookupStyle(obj, "-fx-stroke", style[0]);

	}

	@Override
	public void refresh() {
		// cities receives the static map that loadCities returns and is then emptied; the CityName
		// features stay in items for drawing.
		cities = loadCities(path);
		cities.clear();
	}

	@Override
	public String getLayerName() {
		return "citynames";
	}

	/**
	 * Returns the shared static map after emptying it first, so when items is already set nothing
	 * is parsed and the result is empty.
	 */
	public Map<String, Point> loadCities(String path) {
		cities.clear();
		if (items == null) {
			items = new ArrayList<MapFeature>();
			try {
				ResourceReader reader = new ResourceReader();
				String request = reader.readResource(path);

				Type t1 = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				List<Map<String, String>> data = new Gson().fromJson(request, t1);

				for (Map<String, String> point : data) {
					Type t2 = new TypeToken<List<Float>>() {
					}.getType();
					// geog holds the coordinates as a JSON string that is decoded separately;
					// index 0 is used as longitude and index 1 as latitude throughout.
					List<Float> list = new Gson().fromJson(point.get("geog"), t2);

					// Rechteck
					Float[] bounds = CountryLayer.boundsOfPointFloat(list);
					// min and max are each stored as [longitude, latitude], taken from
					// GeoPositions built from bounds 0-1 and 2-3.
					GeoPosition tmp2 = new GeoPosition(bounds[0], bounds[1], CoordinateType.LATLON);
					GeoPosition tmp3 = new GeoPosition(bounds[2], bounds[3], CoordinateType.LATLON);
					JsonArray min = new JsonArray();
					min.getValues().add(tmp2.getLongitude());
					min.getValues().add(tmp2.getLatitude());
					JsonArray max = new JsonArray();
					max.getValues().add(tmp3.getLongitude());
					max.getValues().add(tmp3.getLatitude());
					CityName city = new CityName(min, max, list, point.get("name"));
					items.add(city);

					// Parsed after the city is already in items; a missing or non-numeric
					// population leaves that city at population 0.
					try {
						city.setPopulation(Float.parseFloat(point.get("population")));
					} catch (NumberFormatException | NullPointerException e) {
						// population stays 0
					}

					pointCount++;

					GeometryFactory fact = new GeometryFactory();
					Point p = fact.createPoint(new Coordinate(list.get(0), list.get(1)));
					if (cities.containsKey(point.get("name")) == false) {
						cities.put(point.get("name"), p);
					}

				}

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading geonamescities15000: " + e.getMessage(),
						LogLevel.ERROR);
			}
			System.out.println("Anzahl geonamescities15000 points=" + pointCount);
		}
		return cities;
	}

	private class CityName implements MapFeature {
		private JsonArray from;
		private JsonArray to;
		private List<Float> coords;
		private float population;
		private String name;

		public float getPopulation() {
			return population;
		}

		public void setPopulation(float population) {
			this.population = population;
		}

		/**
		 * Keeps the given list itself as coords; population stays 0 until setPopulation is called.
		 */
		public CityName(JsonArray _min, JsonArray _max, List<Float> list, String city) {
			from = _min;
			to = _max;
			coords = list;

			tempPoint = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			this.name = city;

		}

		private GeoPosition tempPoint;

		@Override
		public void draw(MapView mapView, AffineTransform transX, Canvas canvas) {
			// Draw it
			GraphicsContext g = canvas.getGraphicsContext2D();

			g.setFill((Paint) fillColor);
			tempPoint.setLongitude(coords.get(0).floatValue());
			tempPoint.setLatitude(coords.get(1).floatValue());
			// toViewPart returns the view position inside a GeoPosition, whose longitude is used
			// as x and latitude as y; only x gets the horizontal translate of transX.
			GeoPosition tmp = mapView.toViewPart(tempPoint);
			double x=(tmp.getLongitude() + transX.getTranslateX());
			double y=(tmp.getLatitude());
			// The 3x3 marker and the label share one anchor, so the text baseline starts at the
			// marker's top-left corner.
			g.fillRect(x,y, 3, 3);
			
			g.fillText(name, x, y);
		}

		/**
		 * The tests run from the smallest scale up, and the first match hides the city. Example:
		 * at scale 8, a city of 800000 matches the test for scale 8 or less with fewer than
		 * 1000000 people and is hidden; at scale 16 the same city passes every remaining test and
		 * is shown.
		 */
		@Override
		public boolean isVisible() {
			// smaller cities are hidden at low zoom levels
			if (projection.getScaleProperty().intValue() <= 1 && population < 10000000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 2 && population < 5000000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 4 && population < 2500000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 8 && population < 1000000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 16 && population < 750000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 16 && population < 500000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 32 && population < 250000) {
				return false;
			}

			if (projection.getScaleProperty().intValue() <= 64 && population < 100000) {
				return false;
			}

			return true;
		}

		@Override
		public JsonArray getMin() {
			return from;
		}

		@Override
		public JsonArray getMax() {
			return to;
		}

	}

}
