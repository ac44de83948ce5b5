/*
 * Loads named city points from a bundled JSON resource and draws each as a small filled square
 * with its name beside it. refresh calls loadCityPoints, which parses the resource only while the
 * inherited items list is null. That load creates one CityPoint feature per record, holding a
 * bounding box, name and population. Alongside the features it builds a map from city name to a
 * JTS point, which refresh clears right after the load, so only the feature list survives between
 * calls. Drawing projects each point through the MapView on demand and shifts its x by the
 * transform's translation.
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

public class CityNameLayer2 extends PointLayer {

	private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";
	private static Map<String, Point> cityPoints = new HashMap<String, Point>();

	private String cityDataPath = GEODATA_DIR +  "geonames_allcountries_x_points.txt";

	private Object strokePaint;
	private Object fillPaint;

	private int cityCount = 0;

	public CityNameLayer2(MapView mapView, AnchorPane pane, Locale l, WeatherFormatter f, String[] style) {
		super(mapView, pane, l, f);
		Polygon polygon = new Polygon();
		// Both paints come from the first style entry; draw uses the fill paint.
		fillPaint = lookupStyle(polygon, "-fx-fill", style[0]);
		strokePaint = lookupStyle(polygon, "-fx-stroke", style[0]);
	}

	@Override
	public void refresh() {
		// only the feature list is kept; the point map is discarded
		cityPoints = loadCityPoints(cityDataPath);
		cityPoints.clear();
	}

	@Override
	public String getLayerName() {
		return "citynames";
	}

	/**
	 * Each record is an object of string values: geog is JSON text for one coordinate pair such as
	 * [13.4,52.5], and population is parsed as a float. A missing or malformed population makes
	 * Float.parseFloat throw, and only IOException is caught, so the load stops with items partly
	 * built.
	 */
	public Map<String, Point> loadCityPoints(String path) {
		cityPoints.clear();
		if (this.items == null) {
			this.items = new ArrayList<>();
			try {
				ResourceReader res = new ResourceReader();
				String content = res.readResource(path);
				Type mapType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				ArrayList<HashMap<String, String>> cities = new Gson().fromJson(content, mapType);
				for (HashMap<String, String> city : cities) {
					Type geogListType = new TypeToken<List<Float>>() {
					}.getType();
					List<Float> point = new Gson().fromJson(city.get("geog"), geogListType);
					// The four returned values become the min and max corners, each stored
					// longitude first for getMin and getMax.
					Float[] wb = CountryLayer.boundsOfPointFloat(point);
					GeoPosition from = new GeoPosition(wb[0], wb[1], GeoPosition.CoordinateType.LATLON);
					GeoPosition to = new GeoPosition(wb[2], wb[3], GeoPosition.CoordinateType.LATLON);
					JsonArray jsonFrom = new JsonArray();
					jsonFrom.getValues().add(from.getLongitude());
					jsonFrom.getValues().add(from.getLatitude());
					JsonArray jsonTo = new JsonArray();
					jsonTo.getValues().add(to.getLongitude());
					jsonTo.getValues().add(to.getLatitude());
					CityPoint cp;
					this.items.add(cp = new CityPoint(jsonFrom, jsonTo, point, city.get("name")));
					cp.setPopulation(Float.parseFloat(city.get("population")));
					cityCount++;
					GeometryFactory fact = new GeometryFactory();
					// x and y take the pair in file order, the same order draw uses for longitude
					// and latitude.
					double x = point.get(0).floatValue();
					double y = point.get(1).floatValue();
					Point pointval = fact.createPoint(new Coordinate(x, y));
					// With duplicate names the first record's point is kept while every record
					// still gets its own feature: two records with the same name add two
					// CityPoints but one map entry.
					if (!cityPoints.containsKey(city.get("name"))) {
						cityPoints.put(city.get("name"), pointval);
					}
				}

			} catch (IOException ex) {
				LogDispatcher.getInstance().log("Error loading GeonameXPoints: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);
			}
			System.out.println("Anzahl GeonameXPoints points=" + cityCount);
		}

		return cityPoints;
	}

	private class CityPoint implements MapFeature {

		private JsonArray min;
		private JsonArray max;
		private List<Float> coordinates;
		private GeoPosition location;
		private String name;
		private float population;

		public float getPopulation() {
			return population;
		}

		public void setPopulation(float population) {
			this.population = population;
		}

		/**
		 * Keeps the parsed coordinate list itself, plus a position that draw overwrites on each
		 * call instead of allocating one per frame.
		 */
		public CityPoint(JsonArray min, JsonArray max, List<Float> coordinates, String name) {
			super();
			this.min = min;
			this.max = max;
			this.coordinates = coordinates;
			this.location = new GeoPosition(0,0, GeoPosition.CoordinateType.LATLON);
			this.name = name;
		}

		@Override
		public void draw(MapView view, AffineTransform translation, Canvas canvas) {

			GraphicsContext context = canvas.getGraphicsContext2D();
			context.setFill((Paint) fillPaint);
			location.setLongitude(coordinates.get(0));
			location.setLatitude(coordinates.get(1));
			GeoPosition p = view.toViewPart(location);
			double dTemp = p.getLongitude();
			dTemp += translation.getTranslateX();
			double x = dTemp;
			double y = p.getLatitude();;
			context.fillRect(x,y,3,3);
			context.fillText(name, x,y);


		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public JsonArray getMin() {
			return min;
		}

		@Override
		public JsonArray getMax() {
			return max;
		}

	}

}
