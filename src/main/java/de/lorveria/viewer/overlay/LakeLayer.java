/*
 * Loads lake shapes from a bundled resource laid out as features with properties and geometry,
 * stores them in the inherited items list and paints them on a JavaFX canvas. The constructor
 * resolves two fill colours from the first two style names. It then turns each feature whose
 * geometry type is "Polygon" into a LakeEntry carrying name, rank, bounding box and coordinate
 * rings. When drawn, a LakeEntry fills its first ring with the main colour and every later ring
 * with the alternate one, mapping each metre vertex through MapView.toViewPart.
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

public class LakeLayer extends PointLayer {
	private static final String lakesDataPath = "/de/lorveria/viewer/resources/geodata/lakes.js";
	private Object mainFill, altFill;

	public LakeLayer(MapView view, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles) {
		super(view, pane, locale, formatter);

		Polygon poly = new Polygon();
		// Both colours are resolved against the same Polygon node; styles needs at least two
		// entries, and draw later casts each value to Color.
		mainFill = lookupStyle(poly, "-fx-fill", styles[0]);
		altFill = lookupStyle(poly, "-fx-fill", styles[1]);

		// Parsing runs only when items is still null here; a null resource string leaves the list
		// empty.
		if (items == null) {
			items = new ArrayList<MapFeature>(100);
			try {
				String data = new ResourceReader().readResource(lakesDataPath);
				JsonObject jso = null;
				if (data != null) {
					jso = new JsonObject(data);
					JsonArray features = (JsonArray) jso.getValue("features");
					for (int i = 0; i < features.size(); i++) {
						JsonObject feature = (JsonObject) features.getValue(i);
						JsonObject properties = (JsonObject) feature.getValue("properties");

						String name = (String) properties.getValue("n");
						// The rank may come back as a Double or an Integer; both are widened to
						// Double, so 3 becomes 3.0, while any other type or a missing value leaves
						// rank null.
						Object val = properties.getValue("r");
						Double rank = null;
						if (val instanceof Double) {
							rank = (Double) val;
						} else if (val instanceof Integer) {
							rank = ((Integer)val).doubleValue();
						}
						// Here the bounding box sits under properties rather than on the feature
						// itself; index 0 is the minimum corner and index 1 the maximum.
						JsonArray box = (JsonArray) properties.getValue("box");
						JsonArray min = (JsonArray) box.getValue(0);
						JsonArray max = (JsonArray) box.getValue(1);

						JsonObject geometry = (JsonObject) feature.getValue("geometry");
						String geoType = (String) geometry.getValue("type");

						LakeEntry entry = null;
						// Features of any other geometry type get no entry, so items can end up
						// shorter than the features array.
						if ("Polygon".equals(geoType)) {

							ArrayList<Object> polys = ((JsonArray) geometry.getValue("coordinates")).getValues();
							entry = new LakeEntry(name, rank, min, max, polys);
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

	private class LakeEntry implements MapFeature {
		private String name;
		private Double rank;
		private JsonArray boundsMin, boundsMax;
		private ArrayList<Object> polygons;

		public LakeEntry(
				String name, 
				Double rank, 
				JsonArray min,
				JsonArray max,
				ArrayList<Object> polygons) {
			this.name = name;
			this.rank = rank;
			this.boundsMin = min;
			this.boundsMax = max;
			this.polygons = polygons;
		}
		
		@Override
		public void draw(MapView view, AffineTransform trans, Canvas canvas) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			for (int i = 0; i < polygons.size(); i++) {
				JsonArray poly = (JsonArray) polygons.get(i);

				// Ring 0 gets mainFill and every following ring altFill; because rings are filled
				// in order, later rings paint over ring 0 where they overlap.
				if (i == 0) {
					gc.setFill((Color) mainFill);
				} else {
					gc.setFill((Color) altFill);
				}

				// map points to canvas-coordinates
				double xPoints[] = new double[poly.size()];
				double yPoints[] = new double[poly.size()];

				for (int j = 0; j < poly.size(); j++) {
					JsonArray vertex = (JsonArray) poly.getValue(j);
					double lon = ((Number)vertex.getValue(0)).doubleValue();
					double lat = ((Number)vertex.getValue(1)).doubleValue();
					// Only x is shifted by the transform's horizontal translation; y is used
					// exactly as toViewPart returns it.
					GeoPosition vert = view.toViewPart(new GeoPosition(lon, lat, CoordinateType.METER));
					xPoints[j] = vert.getLongitude() + (trans.getTranslateX());
					yPoints[j] = vert.getLatitude();
				}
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
