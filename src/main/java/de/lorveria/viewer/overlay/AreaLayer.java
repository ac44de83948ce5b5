/*
 * Loads area outlines from a bundled JSON resource into the inherited items list and paints them
 * as filled polygons on a JavaFX canvas. The constructor parses the resource and keeps only
 * features whose rank is at most 4. Each kept feature becomes an AreaEntry that holds its bounding
 * box and polygon rings. Every AreaEntry fills with the one colour resolved from the first style
 * name, mapping each vertex through MapView.toViewPart.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class AreaLayer extends PointLayer {
	public static final String areaDataPath = "/de/lorveria/viewer/resources/geodata/areas.js";
	private Object fillColor;

	public AreaLayer(MapView view, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles) {
		super(view, pane, locale, formatter);

		// fillColor is looked up once here and later cast to Color in draw; styles must hold at
		// least one entry, or this line throws.
		fillColor = lookupStyle(new Polygon(), "-fx-fill", styles[0]);

		// Parsing happens only when items is still null at this point; a null resource string
		// leaves an empty list.
		if (items == null) {
			items = new ArrayList<MapFeature>(100);
			try {
				String data = new ResourceReader().readResource(areaDataPath);
				JsonObject jso = null;
				if (data != null) {
					jso = new JsonObject(data);
					JsonArray features = (JsonArray) jso.getValue("features");
					for (int i = 0; i < features.size(); i++) {
						JsonObject feature = (JsonObject) features.getValue(i);
						// The rank is read as a Double and truncated, so 4.7 becomes 4 and is
						// kept, while 5.0 is dropped by the next test.
						Integer r = ((Double) feature.getValue("r")).intValue();
						if (r <= 4) {
							// box holds two arrays: index 0 is the minimum corner and index 1 the
							// maximum, later returned by getMin and getMax.
							JsonArray box = (JsonArray) feature.getValue("box");
							JsonArray min = (JsonArray) box.getValue(0);
							JsonArray max = (JsonArray) box.getValue(1);
							
							ArrayList<Object> polys = ((JsonArray) feature.getValue("poly")).getValues();
							AreaEntry entry = new AreaEntry(r, min, max, polys);
							items.add(entry);							
						}
					}
				}				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();				
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
	}

	private class AreaEntry implements MapFeature {
		private Integer rank;
		private JsonArray boundsMin, boundsMax;
		private ArrayList<Object> polygons;

		public AreaEntry(Integer rank, 
				JsonArray min,
				JsonArray max,
				ArrayList<Object> polygons) {
			this.rank = rank;
			this.boundsMin = min;
			this.boundsMax = max;
			this.polygons = polygons;
		}
		
		@Override
		public void draw(MapView view, AffineTransform trans, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill((Color) fillColor);
			for (int i = 0; i < polygons.size(); i++) {
				JsonArray poly = (JsonArray) polygons.get(i);

				// map points to canvas-coordinates
				double xPoints[] = new double[poly.size()];
				double yPoints[] = new double[poly.size()];

				for (int j = 0; j < poly.size(); j++) {
					JsonArray vertex = (JsonArray) poly.getValue(j);
					double lon = ((Number)vertex.getValue(0)).doubleValue();
					double lat = ((Number)vertex.getValue(1)).doubleValue();
					// Vertices are read as metre coordinates; only x gets the transform's
					// horizontal translation added, and y is used as toViewPart returns it.
					GeoPosition vert = view.toViewPart(new GeoPosition(lon, lat, CoordinateType.METER));
					xPoints[j] = vert.getLongitude() + (trans.getTranslateX());
					yPoints[j] = vert.getLatitude();
				}
				// Each ring is filled on its own, so where rings overlap a later one paints over
				// an earlier one.
				gc.fillPolygon(xPoints, yPoints, xPoints.length);				
			}
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public JsonArray getMin() {
			return boundsMin;
		}

		@Override
		public JsonArray getMax() {
			return boundsMax;
		}
	}
}
