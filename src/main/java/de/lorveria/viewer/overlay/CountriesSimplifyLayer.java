/*
 * Loads country outlines from a bundled JSON resource and draws each ring as a filled, stroked
 * polygon, hiding rings of countries whose area is small for the current scale. The feature list
 * is static, so loadCountries parses the resource once for all instances, and refresh points each
 * layer's items at that shared list. Rings use a different fill while routeProperty holds a route.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Polygon;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.lang.reflect.Type;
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

public class CountriesSimplifyLayer extends PointLayer {

	private static final String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";
	/**
	 * Static and shared; loadCountries empties it and returns it without adding entries.
	 */
	private static Map<String, List<Polygon>> countries = new HashMap<String, List<Polygon>>();

	private int polygonCount = 0;
	private float area;
	private ObjectProperty<Route> routeProperty;

	private Object fillColor;
	private Object strokeColor;
	private Object routeFillColor;
	private Object routeStrokeColor;

	/**
	 * Shared by every instance; null means not yet loaded, and only then do refresh and
	 * loadCountries parse the resource.
	 */
	protected static ArrayList<MapFeature> polygons = null;
	private String path = GEODATA_PATH + "vds_countries_simplify.txt";

	/**
	 * style[0] gives the normal fill and stroke, and style[1] supplies the route variants, so both
	 * entries must exist.
	 */
	public CountriesSimplifyLayer(MapView mapView, ObjectProperty<Route> _routeProperty, AnchorPane pane,
			Locale language, WeatherFormatter weatherformatter, String[] style) {
		super(mapView, pane, language, weatherformatter);
		routeProperty = _routeProperty;
		javafx.scene.shape.Polygon obj = new javafx.scene.shape.Polygon();
		fillColor = lookupStyle(obj, "-fx-fill", style[0]);
		strokeColor = lookupStyle(obj, "-fx-stroke", style[0]);
		routeFillColor = lookupStyle(obj, "-fx-fill", style[1]);
		routeStrokeColor = lookupStyle(obj, "-fx-stroke", style[1]);
	}

	@Override
	public void refresh() {
		if (polygons == null) {
			countries = loadCountries(path);
			countries.clear();
		}
		// Runs on every refresh, even when nothing was loaded, so each instance draws the one
		// shared list.
		items = polygons;
	}

	@Override
	public String getLayerName() {
		return "countriessimplify";
	}

	public Map<String, List<Polygon>> loadCountries(String path) {
		countries.clear();
		if (polygons == null) {
			polygons = new ArrayList<MapFeature>();
			try {
				ResourceReader reader = new ResourceReader();
				String request = reader.readResource(path);

				Type t1 = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				List<Map<String, String>> data = new Gson().fromJson(request, t1);

				for (Map<String, String> point : data) {
					// Liste von Ringen
					Type t2 = new TypeToken<List<List<List<Float>>>>() {
					}.getType();
					// geog is a JSON string holding a list of rings, each ring a list of
					// [longitude, latitude] pairs.
					List<List<List<Float>>> list = new Gson().fromJson(point.get("geog"), t2);

					// Each ring becomes its own feature with its own bounding box, so an outline
					// made of several rings yields several features.
					for (List<List<Float>> contour : list) {
						// Rechteck
						float[] bounds = CountryLayer.boundingBoxFloat(contour);
						GeoPosition tmp2 = new GeoPosition(bounds[0], bounds[1], CoordinateType.LATLON);
						GeoPosition tmp3 = new GeoPosition(bounds[2], bounds[3], CoordinateType.LATLON);
						JsonArray min = new JsonArray();
						min.getValues().add(tmp2.getLongitude());
						min.getValues().add(tmp2.getLatitude());
						JsonArray max = new JsonArray();
						max.getValues().add(tmp3.getLongitude());
						max.getValues().add(tmp3.getLatitude());

						CountryPolygon a = new CountryPolygon(min, max, contour);
						// Every ring of a record gets the record's total sqkm, so visibility
						// depends on country area, not ring size. parseFloat throws on a missing
						// or non-numeric sqkm before the ring is added, and only IOException is
						// caught here.
						a.setSqkm(Float.parseFloat(point.get("sqkm")));
						polygons.add(a);
						polygonCount++;
					}

				}

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading countries_simplify: " + e.getMessage(), LogLevel.ERROR);
			}
			System.out.println("Anzahl country_simplify polygone=" + polygonCount);
		}
		return countries;
	}

	private class CountryPolygon implements MapFeature {
		private JsonArray from;
		private JsonArray to;
		private float[] coords;
		private float sqkm;

		public float getSqkm() {
			return sqkm;
		}

		public void setSqkm(float sqkm) {
			this.sqkm = sqkm;
		}

		/**
		 * Flattens the ring into interleaved coordinates: a three-point ring gives coords of
		 * length 6 and screen arrays of length 3, which are allocated once and refilled on each
		 * draw.
		 */
		public CountryPolygon(JsonArray _min, JsonArray _max, List<List<Float>> list) {
			from = _min;
			to = _max;
			coords = new float[list.size() * 2];
			for (int i = 0; i < list.size(); i++) {
				coords[i * 2] = list.get(i).get(0);
				coords[i * 2 + 1] = list.get(i).get(1);
			}
			screenX = new double[coords.length / 2];
			screenY = new double[coords.length / 2];
			tempPoint = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);

		}

		private double[] screenX;
		private double[] screenY;
		private GeoPosition tempPoint;

		@Override
		public void draw(MapView mapView, AffineTransform transX, Canvas canvas) {
			// Draw it
			GraphicsContext g = canvas.getGraphicsContext2D();
			// The fill follows the route property at draw time: fillColor with no route,
			// routeFillColor once a route is set; both are cast to Color.
			if (routeProperty.get() == null) {
				g.setFill((Color) fillColor);
			} else {
				g.setFill((Color) routeFillColor);
			}
			g.setStroke((Paint) strokeColor);
			g.setLineWidth(0.5);
			for (int i = 0; i < coords.length / 2; i++) {
				tempPoint.setLongitude(coords[i * 2]);
				tempPoint.setLatitude(coords[i * 2 + 1]);
				// Each vertex goes through projectPoint; its longitude is used as x plus the
				// horizontal translate of transX, and its latitude as y.
				GeoPosition tmp = mapView.projectPoint(tempPoint);
				screenX[i] = (tmp.getLongitude() + transX.getTranslateX());
				screenY[i] = (tmp.getLatitude());
			}
			g.fillPolygon(screenX, screenY, screenX.length);
			g.strokePolygon(screenX, screenY, screenX.length);
		}

		/**
		 * The first matching test hides the ring. Example: a country of 700 square kilometres is
		 * hidden at scale 1 but shown at scale 2, since 700 is not below 500; one of 50 stays
		 * hidden up to scale 4.
		 */
		@Override
		public boolean isVisible() {
			// small countries are hidden at low zoom levels
			if (projection.getScaleProperty().intValue() <= 1 && sqkm < 1000) {
				return false;
			}
			
			if (projection.getScaleProperty().intValue() <= 2 && sqkm < 500) {
				return false;
			}
			
			if (projection.getScaleProperty().intValue() <= 4 && sqkm < 100) {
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
