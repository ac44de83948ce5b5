/*
 * Shows areas from a bundled JSON resource as polygons filled with the paint looked up from the
 * first style entry. The constructor loads only while the inherited item list is null. The loader
 * parses the outer JSON array of string maps, parses each entry's geog string again as
 * coordinates, and appends one feature per polygon with its bounding box. At draw time each
 * feature reads the outer fill field, projects its vertices through the map view and fills them
 * opaque. The static polygon map is shared by all instances and emptied on each load.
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
import javafx.scene.paint.Paint;

public class EcaAreaOverlay extends PointLayer

{

	// statischer Cache der Polygone
	private static Map<String, List<Polygon>> polygonCache = new HashMap<>();
	/**
	 * Per-instance count of appended polygons, read only for the console summary.
	 */
	private int polygonCount = 0;

	public EcaAreaOverlay(MapView mapView, AnchorPane mapStack, Locale locale, WeatherFormatter formatter,
			String[] style) {
		super(mapView, mapStack, locale, formatter);

		String resource = "/de/lorveria/viewer/resources/geodata/ucl_ecaareas.txt";

		// The lookup result is kept as Object and cast to Paint in draw, so a result that is not a
		// Paint throws ClassCastException on the first draw; style needs at least one entry.
		this.fill = lookupStyle(new javafx.scene.shape.Polygon(), "-fx-fill", style[0]);
		
		if (items == null) {
			polygonCache = loadEcaAreas(mapView, mapStack, locale, formatter, style, resource, polygonCache);
		}
	}

	/**
	 * Lädt die Polygone der ECA-Bereiche einmalig als Kartenelemente.
	 */
	public Map<String, List<Polygon>> loadEcaAreas(MapView mapView, AnchorPane mapStack, Locale locale,
			WeatherFormatter formatter, String[] style, String resource, Map<String, List<Polygon>> cache) {
		// Empties the shared static map on every call, even when items already exists and nothing
		// is loaded.
		polygonCache.clear();
		if (items == null) {
			items = new ArrayList<>();
			// An IOException ends parsing with items non-null and possibly partial, so it is not
			// retried.
			try {
				ResourceReader resourceReader = new ResourceReader();
				String textJson = resourceReader.readResource(resource);

				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				// The outer JSON is an array of string-to-string objects; geog holds the
				// coordinates as a nested JSON string.
				List<HashMap<String, String>> yourClassList = new Gson().fromJson(textJson, listType);
				for (Map<String, String> e : yourClassList) {
					String geog = e.get("geog");

					// Each polygon is a list of [longitude, latitude] points;
					// [[[10,54],[11,54],[11,55]]] yields one triangle.
					Type polyType = new TypeToken<List<List<List<Float>>>>() {
					}.getType();
					List<List<List<Float>>> multiPolygons = new Gson().fromJson(geog, polyType);

					for (List<List<Float>> polygon : multiPolygons) {

						// bound[0] and bound[1] form the minimum corner, bound[2] and bound[3] the
						// maximum corner.
						float[] bound = CountryLayer.boundingBoxFloat(polygon);
						GeoPosition min = new GeoPosition(bound[0], bound[1], GeoPosition.CoordinateType.LATLON);
						GeoPosition max = new GeoPosition(bound[2], bound[3], GeoPosition.CoordinateType.LATLON);
						JsonArray minA = new JsonArray();
						minA.getValues().add(min.getLongitude());
						minA.getValues().add(min.getLatitude());
						JsonArray maxA = new JsonArray();
						maxA.getValues().add(max.getLongitude());
						maxA.getValues().add(max.getLatitude());
						items.add(new EcaAreaPolygon(minA, maxA, polygon));

						polygonCount++;

					}

				}

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading ecaareas: " + e.getMessage(), LogLevel.ERROR);
			}
			System.out.println("Anzahl ecaareas polygone=" + polygonCount);
		}
		return polygonCache;
	}

	/**
	 * Repräsentiert ein ECA-Polygon auf der Karte.
	 */
	private class EcaAreaPolygon implements MapFeature {

		private JsonArray min;
		private JsonArray max;
		/**
		 * Interleaved coordinates: index 2a holds the longitude and 2a+1 the latitude of point a.
		 */
		private float[] polygon;
		private double[] x;
		private double[] y;
		private GeoPosition pos;

		/**
		 * Copies the first two values of each point; a shorter point throws
		 * IndexOutOfBoundsException.
		 */
		public EcaAreaPolygon(JsonArray min, JsonArray max, List<List<Float>> polygon) {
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
		 * Uses the enclosing overlay's fill, so every area of one overlay shares one paint. Alpha
		 * is forced to 1.0, and x is shifted by the horizontal translation only; the x, y and pos
		 * buffers are reused, so concurrent draws would clash.
		 */
		@Override
		public void draw(MapView mapView, AffineTransform translate, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill((Paint) fill);
			gc.setGlobalAlpha(1.0);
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
	 * Holds the -fx-fill lookup made in the constructor and read by every EcaAreaPolygon.draw.
	 */
	private Object fill;
}
