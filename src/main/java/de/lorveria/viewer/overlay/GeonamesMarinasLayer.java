/*
 * Loads marina place records from a bundled JSON resource and draws each one on the map canvas as
 * a small filled square, with an optional name label. The constructor takes fill and stroke paints
 * from the first style string and then calls loadPoints. loadPoints parses the resource once per
 * instance into the inherited items list of PlacePoint features, which PointLayer iterates and
 * draws. Name-to-point entries go into the static pointsByName map, which the constructor empties
 * again afterwards. When multi-point mode is on, a name-to-position map shared by all instances
 * also fills and stays reachable through getCoordinatesByName.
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
import javafx.scene.shape.Polygon;

public class GeonamesMarinasLayer extends PointLayer {
	private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";

	/**
	 * Static, so every instance shares it; loadPoints clears and refills it, and the constructor
	 * clears it again once loading returns.
	 */
	private static Map<String, com.vividsolutions.jts.geom.Point> pointsByName = new HashMap<String, com.vividsolutions.jts.geom.Point>();
	private int pointCount = 0;
	private Object fillPaint;
	private Object strokePaint;
	/**
	 * Created by the first constructor that finds it null and kept across instances, so positions
	 * added by one layer are visible to all of them.
	 */
	private static HashMap<String, GeoPosition> coordinatesByName;

	public GeonamesMarinasLayer(MapView projection, AnchorPane pane, Locale locale, WeatherFormatter msgCreator, String[] styles) {
		super(projection, pane, locale, msgCreator);
		String fileName = GEODATA_DIR + "geonames_allcountries_marinas_points.txt";
		Polygon regionGroup = new Polygon();
		// Only styles[0] is read; an empty array throws ArrayIndexOutOfBoundsException here.
		fillPaint = lookupStyle(regionGroup, "-fx-fill", styles[0]);
		strokePaint = lookupStyle(regionGroup, "-fx-stroke", styles[0]);
		if (coordinatesByName == null) {
			coordinatesByName = new HashMap<String, GeoPosition>();
		}
		pointsByName = loadPoints(projection, pane, locale, msgCreator, styles, fileName, pointsByName);
		pointsByName.clear();
	}

	public Map<String, com.vividsolutions.jts.geom.Point> loadPoints(MapView projection, AnchorPane pane, Locale locale, WeatherFormatter msgCreator, String[] styles, String fileName, Map<String, com.vividsolutions.jts.geom.Point> points) {
		pointsByName.clear();
		// Parsing runs only while items is still null, so a second call on the same instance just
		// returns the map it cleared above, now empty.
		if (items == null) {
			items = new ArrayList<MapFeature>();
			try {
				String geometries = new ResourceReader().readResource(fileName);
				Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				// The resource must be a JSON array of flat string-to-string objects; each
				// object's geog value is itself a JSON-encoded list of floats.
				List<Map<String, String>> pointCollection = new Gson().fromJson(geometries, type);
				for (Map<String, String> data : pointCollection) {
					Type floatCoordinates = new TypeToken<List<Float>>() {
					}.getType();
					List<Float> pointCoordinates = new Gson().fromJson(data.get("geog"), floatCoordinates);
					Float[] bound = CountryLayer.boundsOfPointFloat(pointCoordinates);
					// The four bounds become two corners whose longitude and latitude are stored,
					// in that order, as the min and max arrays that PointLayer.drawItem reads back
					// by index.
					GeoPosition pos1 = new GeoPosition(bound[0], bound[1], CoordinateType.LATLON);
					GeoPosition pos2 = new GeoPosition(bound[2], bound[3], CoordinateType.LATLON);
					JsonArray start = new JsonArray();
					start.getValues().add(pos1.getLongitude());
					start.getValues().add(pos1.getLatitude());
					JsonArray end = new JsonArray();
					end.getValues().add(pos2.getLongitude());
					end.getValues().add(pos2.getLatitude());
					PlacePoint area = new PlacePoint(start, end, pointCoordinates, data.get("name"));
					// The item is added before population is parsed; a missing or non-numeric
					// population leaves that record at population 0.
					items.add(area);
					try {
						area.setPopulation(Float.parseFloat(data.get("population")));
					} catch (NumberFormatException | NullPointerException e) {
						// population stays 0
					}
					pointCount++;
					GeometryFactory geoFactory = new GeometryFactory();
					// The first two floats of geog serve as x and y for both the JTS point and the
					// multi-point position.
					double x = pointCoordinates.get(0);
					double y = pointCoordinates.get(1);
					com.vividsolutions.jts.geom.Point point = geoFactory.createPoint(new Coordinate(x, y));
					// Only the first record for a name reaches either map; later records with the
					// same name still become drawable items.
					if (!pointsByName.containsKey(data.get("name"))) {
						pointsByName.put(data.get("name"), point);
						if (AppSettings.getInstance().isMultiPoint()) {
							coordinatesByName.put(data.get("name"), new GeoPosition(x, y, CoordinateType.LATLON));
						}
					}
				}
			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading GeonamesMarinasPoints points: " + e.getMessage(), LogLevel.ERROR);
			}
			// Also runs after an IOException, which comes from reading the resource before any
			// record is counted, so it then reports 0.
			System.out.println("Anzahl GeonamesMarinasPoints points=" + pointCount);
		}
		return pointsByName;
	}

	/**
	 * Inner class, so draw and isVisible use the enclosing layer's fillPaint and projection.
	 */
	private class PlacePoint implements MapFeature {
		private JsonArray start;
		private JsonArray end;
		private List<Float> latLon;
		private float population;
		private GeoPosition position;
		private String name;

		public float getPopulation() {
			return population;
		}

		public void setPopulation(float population) {
			this.population = population;
		}

		public PlacePoint(JsonArray start, JsonArray end, List<Float> pointCoordinates, String name) {
			this.start = start;
			this.end = end;
			this.latLon = pointCoordinates;
			this.position = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			this.name = name;
			// Cuts the name at its last opening parenthesis, so "Harbour (Marina)" becomes
			// "Harbour " with the trailing space kept; a name without one is printed and kept
			// whole, and a null name throws NullPointerException.
			int pos = this.name.lastIndexOf("(");
			if (pos == -1) {
				System.out.println("GeonamesMarinasPoints problem=" + this.name);
			} else {
				this.name = this.name.substring(0, this.name.lastIndexOf("("));
			}
		}

		@Override
		public void draw(MapView projection, AffineTransform transform, Canvas canvas) {
			GraphicsContext g = canvas.getGraphicsContext2D();
			g.setFill((Paint) fillPaint);
			// The one position object is overwritten on each call instead of allocating a new one;
			// latLon[0] goes in as longitude and latLon[1] as latitude.
			position.setLongitude(latLon.get(0));
			position.setLatitude(latLon.get(1));
			GeoPosition p = projection.toViewPart(position);
			// Only x gets the wrap translation, so each horizontally wrapped copy gets its own
			// square.
			double x = p.getLongitude() + transform.getTranslateX();
			double y = p.getLatitude();
			g.fillRect(x, y, 2, 2);

			// At a scale of 64 or less only the square is drawn.
			if (projection.getScaleProperty().intValue() > 64) {
				g.fillText(name, x, y);
			}
		}

		@Override
		public JsonArray getMin() {
			return start;
		}

		@Override
		public JsonArray getMax() {
			return end;
		}

		@Override
		public boolean isVisible() {
			// Hides every point while the scale is zero or negative.
			if (projection.getScaleProperty().intValue() <= 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Returns the shared static map itself, not a copy, so changes made by callers affect every
	 * instance.
	 */
	public HashMap<String, GeoPosition> getCoordinatesByName() {
		return coordinatesByName;
	}
}
