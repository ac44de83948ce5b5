/*
 * Builds a map overlay from two bundled JSON resources of outline polygons and paints each polygon
 * as a filled shape on the map canvas. The constructor starts a load only while the inherited item
 * list is null. The loader reads each resource and turns every polygon into a feature that holds
 * its bounding box and flattened coordinates, light blue for the first resource and red for the
 * second. At draw time each feature projects its vertices through the map view and fills them. The
 * static polygon map is shared by all instances and is emptied on each load.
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

public class BathymetryInteriorOverlay extends PointLayer

{

	// statischer Cache der Polygone
	private static Map<String, List<Polygon>> polygonCache = new HashMap<>();
	/**
	 * Per-instance count of polygons appended by addPolygons, read only for the console summary
	 * after loading.
	 */
	private int polygonCount = 0;

	/**
	 * style needs at least one entry, because style[0] is read for the -fx-fill lookup; an empty
	 * array throws ArrayIndexOutOfBoundsException before any data is loaded.
	 */
	public BathymetryInteriorOverlay(MapView mapView, AnchorPane mapStack, Locale locale, WeatherFormatter formatter,
			String[] style) {
		super(mapView, mapStack, locale, formatter);

		String resourceFillPart = "/de/lorveria/viewer/resources/geodata/bathymetry2.txt";
		String resourceInnerPart = "/de/lorveria/viewer/resources/geodata/bathymetryinternpolygons2.txt";

		this.fill = lookupStyle(new javafx.scene.shape.Polygon(), "-fx-fill", style[0]);

		// Loading runs only while the inherited items list is still null, so a list that is
		// already filled is not rebuilt here.
		if (items == null) {
			polygonCache = loadBathymetryWithInterior(mapView, mapStack, locale, formatter, style, resourceFillPart,
					resourceInnerPart, polygonCache);
		}
	}

	/**
	 * Lädt die Bathymetrie-Polygone samt inneren Polygonen einmalig als Kartenelemente.
	 */
	public Map<String, List<Polygon>> loadBathymetryWithInterior(MapView mapView, AnchorPane mapStack, Locale locale,
			WeatherFormatter formatter, String[] style, String resourceFillPart, String resourceInnerPart,
			Map<String, List<Polygon>> cache) {
		// The clear runs before the null check, so every call empties the map shared by all
		// instances, even when nothing is reloaded.
		polygonCache.clear();
		if (items == null) {
			items = new ArrayList<>();
			// Both files share one try block: an IOException from the fill file skips the interior
			// file, and because items is already non-null, the partial list is not reloaded later.
			try {

				// Each geog value is parsed as a list of polygons, each a list of points, each
				// point a list of floats.
				Type listType = new TypeToken<List<List<List<Float>>>>() {
				}.getType();
				// The fill file is read first, so its light blue polygons come before the red
				// interior polygons in items.
				loadPolygonFile(resourceFillPart, listType, Color.LIGHTBLUE);
				loadPolygonFile(resourceInnerPart, listType, Color.RED);
	

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading bathymetry: " + e.getMessage(), LogLevel.ERROR);
			}

			System.out.println("Anzahl bathymetry polygone=" + polygonCount);
		}
		return polygonCache;
	}

	/**
	 * Reads the resource as a JSON array of string-to-string objects, then parses each object's
	 * geog string a second time as polygon coordinates; a geog of [[[10,54],[11,54],[11,55]]]
	 * yields one polygon of three points. An entry without geog hands null to Gson, which returns
	 * null, and addPolygons then throws NullPointerException when it iterates.
	 */
	private void loadPolygonFile(String resource, Type listType, Color color) throws IOException {
		ResourceReader resourceReader = new ResourceReader();
		String textJson = resourceReader.readResource(resource);

		Type listType2 = new TypeToken<ArrayList<HashMap<String, String>>>() {
		}.getType();
		List<HashMap<String, String>> yourClassList = new Gson().fromJson(textJson, listType2);
		for (Map<String, String> e : yourClassList) {
			String geog = e.get("geog");

			List<List<List<Float>>> multiPolygons = new Gson().fromJson(geog, listType);

			addPolygons(multiPolygons, color);
		}
	}

	/**
	 * Appends one ColoredBathymetryPolygon per polygon, with its bounding box and the given color,
	 * and counts each one.
	 */
	private void addPolygons(List<List<List<Float>>> multiPolygons, Color color) {
		for (List<List<Float>> polygon : multiPolygons) {

			// bound holds four values: bound[0] and bound[1] build the minimum corner, bound[2]
			// and bound[3] the maximum corner.
			float[] bound = CountryLayer.boundingBoxFloat(polygon);
			GeoPosition min = new GeoPosition(bound[0], bound[1], GeoPosition.CoordinateType.LATLON);
			GeoPosition max = new GeoPosition(bound[2], bound[3], GeoPosition.CoordinateType.LATLON);
			// The corners are stored as two-element JsonArrays in longitude, latitude order.
			JsonArray minA = new JsonArray();
			minA.getValues().add(min.getLongitude());
			minA.getValues().add(min.getLatitude());
			JsonArray maxA = new JsonArray();
			maxA.getValues().add(max.getLongitude());
			maxA.getValues().add(max.getLatitude());
			ColoredBathymetryPolygon cbp=new ColoredBathymetryPolygon(minA, maxA, polygon);
			cbp.setColor(color);
			items.add(cbp);

			polygonCount++;

		}
	}

	/**
	 * Repräsentiert ein eingefärbtes Bathymetrie-Polygon auf der Karte.
	 */
	private class ColoredBathymetryPolygon implements MapFeature {

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		private JsonArray min;
		private JsonArray max;
		/**
		 * Interleaved coordinates: index 2a holds the longitude and 2a+1 the latitude of point a.
		 */
		private float[] polygon;
		/**
		 * Screen-coordinate buffers sized to the point count and reused on every draw.
		 */
		private double[] x;
		private double[] y;
		/**
		 * Scratch position that is reset for each vertex, so no input position is created per
		 * vertex.
		 */
		private GeoPosition pos;
		private Color color;

		/**
		 * Only the first two values of each point are copied; a point with fewer than two throws
		 * IndexOutOfBoundsException.
		 */
		public ColoredBathymetryPolygon(JsonArray min, JsonArray max, List<List<Float>> polygon) {
			this.min = min;
			this.max = max;
			this.polygon = new float[polygon.size() * 2];

			for (int a = 0; a < polygon.size(); a++) {
				this.polygon[a * 2] = polygon.get(a).get(0);
				this.polygon[a * 2 + 1] = polygon.get(a).get(1);
			}
			this.x = new double[this.polygon.length / 2];
			this.y = new double[this.polygon.length / 2];

			this.pos = new GeoPosition(0.0, 0.0, GeoPosition.CoordinateType.LATLON);
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		/**
		 * Projects each vertex through mapView.toViewPart, whose result carries screen x in its
		 * longitude and screen y in its latitude. Only x is shifted, by the transform's horizontal
		 * translation, and the shape is filled opaque in color. x, y and pos are shared fields, so
		 * two concurrent draws of one feature would overwrite each other's buffers.
		 */
		@Override
		public void draw(MapView mapView, AffineTransform translate, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill(color);
			gc.setGlobalAlpha(1.0);
			for (int a = 0; a < this.polygon.length / 2; a++) {
				pos.setLongitude(polygon[a * 2]);
				pos.setLatitude(polygon[a * 2 + 1]);
				GeoPosition p = mapView.toViewPart(pos);
				x[a] = p.getLongitude() + translate.getTranslateX();
				y[a] = p.getLatitude();
			}
			// x.length equals the point count fixed at construction, so every stored vertex is
			// part of the filled shape.
			gc.fillPolygon(x, y, x.length);
			// Alpha is set to 1.0 again after filling, so later drawing on this context starts
			// opaque.
			gc.setGlobalAlpha(1.0);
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
	 * Holds the -fx-fill style lookup made in the constructor from style[0].
	 */
	private Object fill;
}
