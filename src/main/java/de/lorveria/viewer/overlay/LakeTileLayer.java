/*
 * Loads lake outlines from a bundled JSON text resource and draws them on a map canvas, hiding
 * smaller lakes at low scale values. loadPolygons parses each feature's geometry along two paths.
 * When collectTiles is set, it builds LakeTile items for drawing. In every case it builds JTS
 * polygons, grouped by their area string in the static lakePolygons map. refresh() starts the load
 * on this instance's first call and then hands the same tile list to items. Each tile projects its
 * vertices into reused buffers on every draw and picks its fill by whether a route is selected.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.fx.model.Route;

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

/**
 * Draws lake outlines from a bundled resource. The parsed polygons are static and shared, while
 * each instance loads its own tiles.
 */
public class LakeTileLayer extends PointLayer {
	
	private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";
	
	private ObjectProperty<Route> selectedRoute;
	
	/**
	 * Keyed by the feature's sqkm text exactly as it appears in the resource, so "12.0" and "12"
	 * would be separate keys.
	 */
	public static Map<String, List<Polygon>> lakePolygons = new HashMap<>();
	
	/**
	 * Counts only the tiles built while collectTiles is set, so the printed total is 0 otherwise.
	 */
	private int polygonCount = 0;
		
	private float tileArea;
	
	private Object unselectedFill, unselectedStroke, selectedFill, selectedStroke;
	
	/**
	 * Stays null until the first load; once it is set, even after a failed read, the load is not
	 * repeated.
	 */
	protected ArrayList<MapFeature> tiles = null;
	
	private String resourcePath = GEODATA_DIR + "vds_lakes_daich_seamanpro_union_tiles.txt";
	
	private boolean collectTiles = false;
	
	/**
	 * styles[0] gives the fill and stroke used when no route is selected; styles[1] gives the fill
	 * used while a route is selected.
	 */
	public LakeTileLayer(MapView map, ObjectProperty<Route> selectedRoute, AnchorPane modelPane, Locale locale, WeatherFormatter formatter, String[] styles, boolean collectTiles) {
		super(map, modelPane, locale, formatter);
		this.selectedRoute = selectedRoute;
		javafx.scene.shape.Polygon poly = new javafx.scene.shape.Polygon();
		this.unselectedFill = this.lookupStyle(poly, "-fx-fill", styles[0]);
		this.unselectedStroke = this.lookupStyle(poly, "-fx-stroke", styles[0]);
		this.selectedFill = this.lookupStyle(poly, "-fx-fill", styles[1]);
		this.selectedStroke = this.lookupStyle(poly, "-fx-stroke", styles[1]);
		this.collectTiles = collectTiles;
	}
	
	@Override
	public void refresh() {
		// Only the first refresh of this instance reads the resource. Later refreshes reuse the
		// same list.
		if (tiles == null)
			lakePolygons = this.loadPolygons(resourcePath, this.collectTiles);
		items = tiles;
	}
	
	@Override
	public String getLayerName() {
		return "lakestiles";
	}
	
	/**
	 * Reads the resource as a JSON array of string maps. Each map's geog value is itself a JSON
	 * string holding a list of polygons, each a list of [x, y] pairs, and sqkm holds the area as
	 * text.
	 */
	public Map<String, List<Polygon>> loadPolygons(String path, boolean collectTiles) {
		
		// Runs on every call, so any call after this instance's first load returns the shared map
		// empty.
		lakePolygons.clear();
		
		if (tiles == null) {
			
			tiles = new ArrayList<MapFeature>();
			
			try {
				
				String gj = new ResourceReader().readResource(path);				
				Type ftastesType = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
				List<HashMap<String, String>> features = new Gson().fromJson(gj, ftastesType);
				
				for (Map<String, String> f : features) {
					Type geogType = new TypeToken<List<List<List<Float>>>>() {}.getType();
					List<List<List<Float>>> g = new Gson().fromJson(f.get("geog"), geogType);
					for (List<List<Float>> poly: g) {
						
						if (collectTiles) {
							// Bounding box entries 0 and 1 are used as the minimum corner and
							// entries 2 and 3 as the maximum, each in the longitude-then-latitude
							// order that GeoPosition takes.
							float[] boundingBox = CountryLayer.boundingBoxFloat(poly);							
							GeoPosition min = new GeoPosition(boundingBox[0], boundingBox[1], CoordinateType.LATLON);
							GeoPosition max = new GeoPosition(boundingBox[2], boundingBox[3], CoordinateType.LATLON);
							
							JsonArray jsonMin = new JsonArray();
							jsonMin.getValues().add(min.getLongitude());
							jsonMin.getValues().add(min.getLatitude());
							
							JsonArray jsonMax = new JsonArray();
							jsonMax.getValues().add(max.getLongitude());
							jsonMax.getValues().add(max.getLatitude());

							LakeTile tile = new LakeTile(jsonMin, jsonMax, poly);
							// sqkm must parse as a float; a missing or malformed value throws past
							// the IOException handler and ends the load with the later features
							// unread.
							tile.setArea(Float.parseFloat(f.get("sqkm")));
							tiles.add(tile);
							polygonCount++;
						}
						
						GeometryFactory gf = new GeometryFactory();
						List<Coordinate> lco = new ArrayList<>();
						for (List<Float> co: poly) {
							lco.add(new Coordinate(co.get(0), co.get(1)));
						}
						// JTS requires the ring to be closed and to have at least four points, so
						// the resource must repeat the first vertex at the end, or the LinearRing
						// constructor throws.
						Polygon pol = gf.createPolygon(new LinearRing(new CoordinateArraySequence( lco.toArray(new Coordinate[lco.size()])), gf), null);
						// Features that share an area string share one list.
						if (!LakeTileLayer.lakePolygons.containsKey(f.get("sqkm")))
							LakeTileLayer.lakePolygons.put(f.get("sqkm"), new ArrayList<>());
						LakeTileLayer.lakePolygons.get(f.get("sqkm")).add(pol);
					}
				}
			}
			catch (IOException ex) {
				// On a read failure the tile list stays empty, and because it is no longer null
				// the read is not retried.
				LogDispatcher.getInstance().log("Error loading lakes_tiles: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);
			}
			
			System.out.println("Anzahl vds_lakes_daich_seamanpro_union_tiles polygone=" + this.polygonCount);
		}
		
		return lakePolygons;
		
	}
	
	/**
	 * Holds one lake polygon as flat coordinates, together with its bounding box and area.
	 */
	private class LakeTile implements MapFeature {
				
		private JsonArray min, max;
		private float[] coords;
		private float area;
		private double screenX[], screenY[];
		private GeoPosition scratchPoint;
		
		public float getArea() {
			return area;
		}

		public void setArea(float area) {
			this.area = area;
		}
		
		public LakeTile(JsonArray min, JsonArray max, List<List<Float>> coords) {
			
			this.min = min;
			this.max = max;
		
			// Flattened as x0, y0, x1, y1 and so on; a 5-vertex ring gives 10 floats and screen
			// buffers of 5 slots.
			this.coords = new float[2 * coords.size()];
			for (int i = 0; i < coords.size(); i++) {
				this.coords[2*i] = coords.get(i).get(0);
				this.coords[2*i+1] = coords.get(i).get(1);
			}
			this.screenX = new double[this.coords.length / 2];
			this.screenY = new double[this.coords.length / 2];
			// Reused for every vertex on every draw instead of allocating a new position each
			// time.
			this.scratchPoint = new GeoPosition(0, 0, CoordinateType.LATLON);
		}
		
		@Override
		public void draw(MapView map, AffineTransform view, Canvas canvas) {
			
			GraphicsContext gc = canvas.getGraphicsContext2D();
					
			// The fill follows whether any route is selected, while the stroke is always the
			// unselected one.
			if (LakeTileLayer.this.selectedRoute.get() == null)
				gc.setFill((Color) LakeTileLayer.this.unselectedFill);
			else 
				gc.setFill((Color) LakeTileLayer.this.selectedFill);
			gc.setStroke((Paint) LakeTileLayer.this.unselectedStroke);
			gc.setLineWidth(0.5);
			
			for (int i = 0; i < (this.coords.length / 2); i++) {
				this.scratchPoint.setLongitude(coords[2*i]);
				this.scratchPoint.setLatitude(coords[2*i+1]);
				GeoPosition pt = map.projectPoint(this.scratchPoint);
				// Only x is shifted by the view's translation; y is used as projected.
				this.screenX[i] = pt.getLongitude() + view.getTranslateX();
				this.screenY[i] = pt.getLatitude();
			}
					
			gc.fillPolygon(this.screenX, this.screenY, this.screenX.length);
			gc.strokePolygon(this.screenX, this.screenY, this.screenX.length);
		}		
				
		@Override
		public boolean isVisible() {
			// The checks cascade, so the smallest scale applies the strictest cut. At scale 1 an
			// 800 km² lake is hidden, at scale 2 it is shown, and at scale 3 a 200 km² lake is
			// shown while a 50 km² lake is hidden.
			if (LakeTileLayer.this.projection.getScaleProperty().intValue() <= 1)
				if (this.area < 1000) {
					return false;
				}
			if (LakeTileLayer.this.projection.getScaleProperty().intValue() <= 2)
				if (this.area < 500)
					return false;
			if (LakeTileLayer.this.projection.getScaleProperty().intValue() <= 4)
				if (this.area < 100)
					return false;
			
			return true;
		}

		@Override
		public JsonArray getMin() {
			return this.min;
		}
	
		@Override
		public JsonArray getMax() {
			return this.max;
		}
	}
}
