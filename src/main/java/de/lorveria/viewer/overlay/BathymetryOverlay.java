/*
 * Loads one bundled JSON resource of polygons into the inherited item list and paints each polygon
 * solid blue on the map canvas. The constructor loads only while that list is null. The loader
 * parses the outer JSON array of string maps, parses each entry's geog string again as
 * coordinates, and wraps every polygon and its bounding box in a feature. At draw time each
 * feature projects its vertices through the map view and fills them. The static polygon map is
 * shared by all instances and emptied on each load.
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

public class BathymetryOverlay extends PointLayer 

{

	// statischer Cache der Polygone
	private static Map<String, List<Polygon>> polygonCache = new HashMap<>();
	/**
	 * Per-instance count of appended polygons, read only for the console summary.
	 */
	private int polygonCount = 0;

	/**
	 * style must hold at least one entry, because style[0] is read for the fill lookup.
	 */
	public BathymetryOverlay(MapView mapView, AnchorPane mapStack, Locale locale, WeatherFormatter formatter,
			String[] style) {
		super(mapView, mapStack, locale, formatter);

		String resource = "/de/lorveria/viewer/resources/geodata/bathymetry2.txt";

		this.fill = lookupStyle(new javafx.scene.shape.Polygon(), "-fx-fill", style[0]);
		
		// Loads only while the inherited items list is null, so a list that is already filled is
		// kept.
		if (items == null) {
			polygonCache = loadBathymetry(mapView, mapStack, locale, formatter, style, resource, polygonCache);
		}
	}

	/**
	 * Lädt die Bathymetrie-Polygone einmalig als Kartenelemente.
	 */
	public Map<String, List<Polygon>> loadBathymetry(MapView mapView, AnchorPane mapStack, Locale locale,
			WeatherFormatter formatter, String[] style, String resource, Map<String, List<Polygon>> cache) {
		// Empties the shared static map on every call, before the null check decides whether to
		// load.
		polygonCache.clear();
		if (items == null) {
			items = new ArrayList<>();
			// An IOException stops parsing but leaves items non-null and possibly partial, so
			// later calls do not retry.
			try {
				ResourceReader resourceReader = new ResourceReader();
				String textJson = resourceReader.readResource(resource);

				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				// Each entry is a string-to-string map, and its geog value is itself a JSON string
				// that is parsed separately below.
				List<HashMap<String, String>> yourClassList = new Gson().fromJson(textJson, listType);
				for (Map<String, String> e : yourClassList) {
					String geog = e.get("geog");

					// Polygons of points of floats, with each point as longitude then latitude;
					// [[[10,54],[11,54],[11,55]]] gives one polygon of three points.
					Type polyType = new TypeToken<List<List<List<Float>>>>() {
					}.getType();
					List<List<List<Float>>> multiPolygons = new Gson().fromJson(geog, polyType);

					for (List<List<Float>> polygon : multiPolygons) {

						// bound holds four values: indices 0 and 1 give the minimum corner, 2 and
						// 3 the maximum corner.
						float[] bound = CountryLayer.boundingBoxFloat(polygon);
						GeoPosition min = new GeoPosition(bound[0], bound[1], GeoPosition.CoordinateType.LATLON);
						GeoPosition max = new GeoPosition(bound[2], bound[3], GeoPosition.CoordinateType.LATLON);
						JsonArray minA = new JsonArray();
						minA.getValues().add(min.getLongitude());
						minA.getValues().add(min.getLatitude());
						JsonArray maxA = new JsonArray();
						maxA.getValues().add(max.getLongitude());
						maxA.getValues().add(max.getLatitude());
						// Features are appended in file order, one per polygon.
						items.add(new BathymetryFillPolygon(minA, maxA, polygon));

						polygonCount++;

					}

				}

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading bathymetry2: " + e.getMessage(), LogLevel.ERROR);
			}
			System.out.println("Anzahl bathymetry2 polygone=" + polygonCount);
		}
		return polygonCache;
	}

	/**
	 * Repräsentiert ein Bathymetrie-Polygon auf der Karte.
	 */
	private class BathymetryFillPolygon implements MapFeature {

		private JsonArray min;
		private JsonArray max;
		/**
		 * Interleaved coordinates: index 2a holds the longitude and 2a+1 the latitude of point a.
		 */
		private float[] polygon;
		/**
		 * Screen-coordinate buffers sized once to the point count and reused on each draw.
		 */
		private double[] x;
		private double[] y;
		private GeoPosition pos;

		/**
		 * Copies only the first two values of each point; a shorter point throws
		 * IndexOutOfBoundsException.
		 */
		public BathymetryFillPolygon(JsonArray min, JsonArray max, List<List<Float>> polygon) {
			this.min = min;
			this.max = max;
			this.polygon = new float[polygon.size() * 2];

			for (int a = 0; a < polygon.size(); a++) {
				this.polygon[a * 2] = polygon.get(a).get(0);
				this.polygon[a * 2 + 1] = polygon.get(a).get(1);
			}
			this.x = new double[this.polygon.length / 2];
			this.y = new double[this.polygon.length / 2];
			
			this.pos=new GeoPosition(0.0, 0.0, GeoPosition.CoordinateType.LATLON);
		}

		@Override
		public boolean isVisible() {
					return true;
		}

		/**
		 * Projects each vertex via toViewPart, shifting x by the horizontal translation only, and
		 * fills with Color.BLUE. Global alpha is not set here, so whatever alpha the context
		 * currently has applies.
		 */
		@Override
		public void draw(MapView mapView, AffineTransform translate, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill(Color.BLUE);
			for (int a = 0; a < this.polygon.length / 2; a++) {
				pos.setLongitude(polygon[a * 2]);
				pos.setLatitude(polygon[a * 2 + 1]);
				GeoPosition p = mapView.toViewPart(pos);
				x[a] = p.getLongitude() + translate.getTranslateX();
				y[a] = p.getLatitude();
			}
			gc.fillPolygon(x, y, x.length);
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
	/**
	 * Holds the -fx-fill lookup made in the constructor from style[0].
	 */
	private Object fill;
}
