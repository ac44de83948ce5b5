/*
 * Loads canal polylines from a bundled JSON resource into map features and draws each one as a
 * polyline on the map canvas. refresh calls loadCanalLines, which reads the resource only while
 * the inherited items list is still null. That load turns every line of every canal record into a
 * CanalLine carrying its bounding box and the record's length. Each CanalLine projects its own
 * coordinates through the MapView on every draw, shifted horizontally by the given transform. The
 * static line map is cleared on each load and nothing is put into it, so callers get an empty map
 * back.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.LineString;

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

public class CanalLayer extends PointLayer {

	private static final String CANAL_DIR = "/de/lorveria/viewer/resources/geodata/";
	private static Map<String, List<LineString>> canalLines = new HashMap<String, List<LineString>>();

	private String canalDataPath = CANAL_DIR + "vds_canals.txt";
	private Object strokePaint;
	private float defaultWidth;

	private int canalCount = 0;

	public CanalLayer(MapView mapView, AnchorPane pane, Locale l, WeatherFormatter f, String[] style) {
		super(mapView, pane, l, f);
		Polygon polygon = new Polygon();
		// The paint comes from the first style entry only, so an empty style array throws here.
		strokePaint = lookupStyle(polygon, "-fx-stroke", style[0]);
	}

	@Override
	public void refresh() {
		// only the feature list is kept; the line map is discarded
		canalLines = loadCanalLines(canalDataPath);
		canalLines.clear();
	}

	@Override
	public String getLayerName() {
		return "canals";
	}

	/**
	 * Parses only while items is null, so a later call leaves the feature list as it is. The
	 * resource is a JSON array of string-valued objects whose geog value is itself JSON text
	 * holding a list of lines, each a list of coordinate pairs. One canal record with three lines
	 * adds three features, all with the same len.
	 */
	public Map<String, List<LineString>> loadCanalLines(String path) {
		canalLines.clear();
		if (this.items == null) {
			this.items = new ArrayList<>();
			try {
				ResourceReader res = new ResourceReader();
				String content = res.readResource(path);
				Type mapType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				ArrayList<HashMap<String, String>> canalList = new Gson().fromJson(content, mapType);
				for (HashMap<String, String> canal : canalList) {
					Type geogListType = new TypeToken<List<List<List<Float>>>>() {
					}.getType();
					List<List<List<Float>>> linestringpart = new Gson().fromJson(canal.get("geog"), geogListType);
					for (List<List<Float>> line : linestringpart) {
						// bb[0] and bb[1] form the from corner and bb[2] and bb[3] the to corner;
						// both are stored longitude first, the order getMin and getMax hand out.
						float bb[] = CountryLayer.boundingBoxFloat(line);
						GeoPosition from = new GeoPosition(bb[0], bb[1], GeoPosition.CoordinateType.LATLON);
						GeoPosition to = new GeoPosition(bb[2], bb[3], GeoPosition.CoordinateType.LATLON);
						JsonArray jsonFrom = new JsonArray();
						jsonFrom.getValues().add(from.getLongitude());
						jsonFrom.getValues().add(from.getLatitude());
						JsonArray jsonTo = new JsonArray();
						jsonTo.getValues().add(to.getLongitude());
						jsonTo.getValues().add(to.getLatitude());
						CanalLine cl;
						this.items.add(cl = new CanalLine(jsonFrom, jsonTo, line));
						// A missing or malformed len makes Float.parseFloat throw, and only
						// IOException is caught, so the load stops with items partly filled.
						cl.setLength(Float.parseFloat(canal.get("len")));
						canalCount++;
					}
				}

			} catch (IOException ex) {
				LogDispatcher.getInstance().log("Error loading canals: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);
			}
			// The count covers line strings, not canal records.
			System.out.println("Anzahl vdscanals linestrings=" + canalCount);
		}

		return canalLines;
	}

	private class CanalLine implements MapFeature {
		private JsonArray from;
		private JsonArray to;

		private float[] flatCoords;
		protected float length;
		private double[] screenX;
		private double[] screenY;
		private GeoPosition scratchPoint;

		public float getLength() {
			return length;
		}

		public void setLength(float length) {
			this.length = length;
		}

		/**
		 * Flattens the path into alternating values, e.g. [[10,50],[11,51]] becomes [10,50,11,51];
		 * each inner list needs at least two values. The screen buffers and the scratch position
		 * are sized once here and reused by every draw.
		 */
		public CanalLine(JsonArray from, JsonArray to, List<List<Float>> path) {
			this.from = from;
			this.to = to;
			this.flatCoords = new float[2 * path.size()];
			for (int i = 0; i < path.size(); i++) {
				this.flatCoords[2 * i] = path.get(i).get(0);
				this.flatCoords[2 * i + 1] = path.get(i).get(1);
			}

			screenX = new double[this.flatCoords.length / 2];
			screenY = new double[this.flatCoords.length / 2];
			scratchPoint = new GeoPosition(0, 0, GeoPosition.CoordinateType.LATLON);
		}

		@Override
		public void draw(MapView view, AffineTransform translation, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setStroke((Paint) strokePaint);
			gc.setLineWidth(2.0);

			int sz = this.flatCoords.length / 2;
			for (int i = 0; i < sz; i++) {
				scratchPoint.setLongitude(this.flatCoords[2 * i]);
				scratchPoint.setLatitude(this.flatCoords[2 * i + 1]);
				GeoPosition p = view.toViewPart(scratchPoint);
				double dTemp = p.getLongitude();
				dTemp += translation.getTranslateX();
				this.screenX[i] = dTemp;
				this.screenY[i] = p.getLatitude();
			}
			gc.strokePolyline(this.screenX, this.screenY, sz);

		}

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
