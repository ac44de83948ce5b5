/*
 * Loads high-risk area outlines from a bundled JSON resource in the constructor, and draws each
 * ring as a polygon filled with the single fill from style[0], at every scale. Loading happens
 * only while the inherited items list is null, and each ring of each record becomes one
 * HighRiskArea added to it.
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

public class HighRiskAreasLayer extends PointLayer {

	/**
	 * Static and shared; loadAreas empties and returns it, and the constructor stores that result
	 * back into it.
	 */
	private static Map<String, List<Polygon>> areas = new HashMap<String, List<Polygon>>();

	private int polygonCount = 0;
	private Object fillPaint;

	/**
	 * style must hold at least one entry; its -fx-fill is resolved on a throwaway Polygon node.
	 */
	public HighRiskAreasLayer(MapView mapView, AnchorPane pane, Locale language, WeatherFormatter weatherformatter,
			String[] style) {
		super(mapView, pane, language, weatherformatter);
		String path = "/de/lorveria/viewer/resources/geodata/ucl_highriskareas.txt";
		javafx.scene.shape.Polygon obj = new javafx.scene.shape.Polygon();
		fillPaint = lookupStyle(obj, "-fx-fill", style[0]);

		// Loading at construction means the features exist before the first draw; a layer whose
		// items is already set skips parsing.
		if (items == null) {
			areas = loadAreas(mapView, pane, language, weatherformatter, style, path, areas);
		}
	}

	/**
	 * Parses the resource at path into items while items is null, decoding geog as a list of rings
	 * of [longitude, latitude] pairs.
	 */
	public Map<String, List<Polygon>> loadAreas(MapView mapView, AnchorPane pane, Locale language,
			WeatherFormatter weatherformatter, String[] style, String path, Map<String, List<Polygon>> map) {
		areas.clear();
		if (items == null) {
			items = new ArrayList<MapFeature>();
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
					List<List<List<Float>>> list = new Gson().fromJson(point.get("geog"), t2);

					// Each ring is a separate feature, so a record with three rings adds three
					// features and three to polygonCount.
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
						items.add(new HighRiskArea(min, max, contour));
						polygonCount++;
					}

				}

			} catch (IOException e) {
				LogDispatcher.getInstance().log("Error loading highriskareas: " + e.getMessage(), LogLevel.ERROR);
			}
			System.out.println("Anzahl highriskareas polygone=" + polygonCount);
		}
		return areas;
	}

	private class HighRiskArea implements MapFeature {
		private JsonArray from;
		private JsonArray to;
		private float[] coords;

		/**
		 * Flattens the ring into interleaved longitude and latitude values and sizes the screen
		 * arrays to the vertex count, so draw can refill them without allocating.
		 */
		public HighRiskArea(JsonArray _min, JsonArray _max, List<List<Float>> list) {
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
			g.setFill((Paint) fillPaint);

			for (int i = 0; i < coords.length / 2; i++) {
				tempPoint.setLongitude(coords[i * 2]);
				tempPoint.setLatitude(coords[i * 2 + 1]);
				// Uses toViewPart, taking longitude as x shifted by the horizontal translate of
				// transX and latitude as y; the polygon is filled but not stroked.
				GeoPosition tmp = mapView.toViewPart(tempPoint);
				screenX[i] = (tmp.getLongitude() + transX.getTranslateX());
				screenY[i] = (tmp.getLatitude());
			}
			g.fillPolygon(screenX, screenY, screenX.length);
		}

		/**
		 * High-risk areas are shown at every scale.
		 */
		@Override
		public boolean isVisible() {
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
