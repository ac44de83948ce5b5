/*
 * Loads weather stations from a JSON resource and turns them into map markers plus a lookup from
 * station name to point. The constructor resolves fill and stroke from the first style class, then
 * calls loadStations. Loading happens only while the inherited items list is still null. Each
 * entry becomes a StationMarker in items and a JTS point in a static map that all instances share.
 * StationMarker draws each station as a small orange square with its name.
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
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class StationOverlay extends PointLayer {

	private static final String GEODATA_PATH ="/de/lorveria/viewer/resources/geodata/";

	/**
	 * Static, so every StationOverlay reads and clears the same map. Keys are station names; each
	 * point takes x from the first coordinate and y from the second.
	 */
	private static Map<String, Point> stationPoints = new HashMap<>();
	
	private int stationCount = 0;

	private Object fill;
	private Object stroke;

	public StationOverlay(MapView map, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles) {
		super(map, pane, locale, formatter);

		String pathToStations = GEODATA_PATH + "wwstations.txt";

		Polygon shape = new Polygon();
		fill = lookupStyle(shape, "-fx-fill", styles[0]);
		stroke = lookupStyle(shape, "-fx-stroke", styles[0]);

		// The resource path is passed as the jsonString argument, and loadStations reads it as a
		// resource path, not as JSON text.
		stationPoints = loadStations(map, pane, locale, formatter, styles, pathToStations, stationPoints);

		// Empties the shared lookup right after loading, so the static map holds no entries once
		// construction ends; the markers stay in items.
		stationPoints.clear();
	}
	
	/**
	 * Returns the static map, not the points argument. The map is cleared first, so when items
	 * already exists nothing is reloaded and an empty map is returned. Only IOException is caught.
	 * Malformed JSON, or a population that is missing or not numeric, throws out of the method
	 * after earlier markers were already added.
	 */
	public Map<String, Point> loadStations(MapView map, AnchorPane pane, Locale locale, WeatherFormatter formatter,
			String[] styles, String jsonString, Map<String, Point> points) {
		stationPoints.clear();

		if (this.items == null) {
			this.items = new ArrayList<>();

			try {
				
				String geto = new ResourceReader().readResource(jsonString);
				

				Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				List<Map> rval = new Gson().fromJson(geto, type);

				for (Map entry : rval) {

					Type floatlist = new TypeToken<List<Float>>() {
					}.getType();

					List<Float> list = new Gson().fromJson((String) entry.get("geog"), floatlist);
					// Elements 0 and 1 of the returned bounds form the lower corner and elements 2
					// and 3 the upper corner.
					Float[] pointFloat = CountryLayer.boundsOfPointFloat(list);				
					
					GeoPosition min = new GeoPosition(pointFloat[0], pointFloat[1], GeoPosition.CoordinateType.LATLON);
					GeoPosition max = new GeoPosition(pointFloat[2], pointFloat[3], GeoPosition.CoordinateType.LATLON);

					// Bounds are stored longitude first, then latitude, in the order getMin and
					// getMax return them.
					JsonArray lowerBound = new JsonArray();
					lowerBound.getValues().add(min.getLongitude());
					lowerBound.getValues().add(min.getLatitude());
					JsonArray upperBound = new JsonArray();
					upperBound.getValues().add(max.getLongitude());
					upperBound.getValues().add(max.getLatitude());

					StationMarker marker = new StationMarker(lowerBound, upperBound, list,
							(String) entry.get("name"));
					this.items.add(marker);
					float population = Float.parseFloat((String) entry.get("population"));
					marker.setPopulation(population);

					stationCount++;

					GeometryFactory fact = new GeometryFactory();
					double x = list.get(0);
					double y = list.get(1);
					Point p = fact.createPoint(new Coordinate(x, y));
					// With duplicate names only the first station's point is kept, but every entry
					// still gets its own marker.
					if (!stationPoints.containsKey(entry.get("name"))) {
						stationPoints.put((String) entry.get("name"), p);
					}
				}
			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading stations: " + e.getMessage(), LogLevel.ERROR);
			}
			System.out.println("Anzahl wwstations points=" + stationCount);
		}
		return stationPoints;
	}

	private class StationMarker implements MapFeature {
		private JsonArray lowerBound;
		private JsonArray upperBound;
		private List<Float> coordinates;
		private String label;
		private GeoPosition location;

		private float population;

		public float getPopulation() {
			return population;
		}

		public void setPopulation(float population) {
			this.population = population;
		}

		public StationMarker(JsonArray lowerBound, JsonArray upperBound, List<Float> coordinates, String label) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.coordinates = coordinates;
			// One position object per marker, overwritten on each draw with the first two
			// coordinates.
			this.location = new GeoPosition(0, 0, GeoPosition.CoordinateType.LATLON);
			this.label = label;
		}

		/**
		 * The station is projected to view coordinates and shifted only horizontally by the
		 * transform, so wrapped copies repeat side by side. The label is drawn at the same corner
		 * as the 2×2 square.
		 */
		@Override
		public void draw(MapView map, AffineTransform transform, Canvas canvas) {

			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill(Color.ORANGE);
			location.setLongitude(coordinates.get(0));
			location.setLatitude(coordinates.get(1));
			GeoPosition viewPosition = map.toViewPart(location);
			double x = viewPosition.getLongitude() + transform.getTranslateX();
			double y = viewPosition.getLatitude();
			gc.fillRect(x, y, 2, 2);
			if (map.getScaleProperty().intValue() >= 0) {
				gc.setFill(Color.ORANGE);
				gc.fillText(this.label, x, y);
			}
		}

		/**
		 * Markers are hidden whenever the map's scale property is zero or negative.
		 */
		@Override
		public boolean isVisible() {
			if (projection.getScaleProperty().intValue() <= 0) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public JsonArray getMin() {
			return this.lowerBound;
		}

		@Override
		public JsonArray getMax() {

			return this.upperBound;
		}
	}
}
