/*
 * Draws a route computed by Pathfinder over the map and provides static helpers that paint raster
 * points, connecting lines and land/water test results onto a canvas. refresh initialises
 * Pathfinder once and adds a single PathfindingEntry whose bounds span the full latitude and
 * longitude range. Each draw of that entry runs a geographic-mode search between two fixed raster
 * points and paints the result with fillPoints and strokeLines. The helpers turn raster
 * coordinates into degrees by dividing by 100 and subtracting 180 for longitude or 90 for
 * latitude, then map them through MapView.toViewPart.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.pathfinding.BitGrid;
import de.lorveria.viewer.common.pathfinding.Pathfinder;
import de.lorveria.viewer.common.pathfinding.Pathfinder.SearchMode;
import de.lorveria.viewer.common.pathfinding.RasterPoint;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

public class PathfindingLayer extends PointLayer {

	/**
	 * Nothing is loaded here; items stays as PointLayer leaves it until refresh fills it.
	 */
	public PathfindingLayer(MapView view, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] styles) {
		super(view, pane, locale, formatter);
	}
	
	@Override
	public void refresh() {
		// Pathfinder.init and the entry creation run only while items is null, so later refresh
		// calls do nothing.
		if (items == null) {
			items = new ArrayList<MapFeature>();
			
			Pathfinder.init();
			
			// The bounds are -180 to 180 longitude and -90 to 90 latitude, stored as [longitude,
			// latitude] pairs in the JSON arrays that getMin and getMax return.
			Float minX = -180f;
			Float minY = -90f;
			Float maxX = 180f;
			Float maxY = 90f;
			
			GeoPosition min = new GeoPosition(minX, minY, CoordinateType.LATLON);
			GeoPosition max = new GeoPosition(maxX, maxY, CoordinateType.LATLON);			

			
			JsonArray jsmin = new JsonArray();
			jsmin.getValues().add(min.getLongitude());
			jsmin.getValues().add(min.getLatitude());

			JsonArray jsmax = new JsonArray();
			jsmax.getValues().add(max.getLongitude());
			jsmax.getValues().add(max.getLatitude());
			
			PathfindingEntry entry = new PathfindingEntry(jsmin, jsmax, "pathfindingname");
			items.add(entry);
			
	        System.out.println ("habe fertig");			
		}
	}

	@Override
	public String getLayerName() {
		return "pathfindinglayer";
	}	
	
	private class PathfindingEntry implements MapFeature {
		private JsonArray boundsMin, boundsMax;
		/**
		 * A single mutable position that drawGrid overwrites for every cell instead of allocating
		 * a new one each time.
		 */
		private GeoPosition corner;

		public PathfindingEntry(JsonArray min,
				JsonArray max,
				String name) {
			this.boundsMin = min;
			this.boundsMax = max;
			corner = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
		}
		
		@Override
		public void draw(MapView view, AffineTransform trans, Canvas canvas) {
			// The search runs again on every draw call. Start is (210·TILE_SIZE, 150·TILE_SIZE)
			// and goal is (205·TILE_SIZE, 130·TILE_SIZE), because each coordinate adds an offset
			// of 180 or 90 tiles to its base, e.g. 30 + 180 = 210.
			ArrayList<RasterPoint> points = Pathfinder.findPath(
					new RasterPoint(Pathfinder.TILE_SIZE * 30 + 180 * Pathfinder.TILE_SIZE, Pathfinder.TILE_SIZE * 60 + 90 * Pathfinder.TILE_SIZE), 
					new RasterPoint(Pathfinder.TILE_SIZE * 25 + 180 * Pathfinder.TILE_SIZE, Pathfinder.TILE_SIZE * 40 + 90 * Pathfinder.TILE_SIZE), 
					SearchMode.GEOGRAPHIC);
			
			// Points are filled before lines are stroked, so the magenta lines lie on top of the
			// black squares.
			GraphicsContext gc = canvas.getGraphicsContext2D();

			// draw path points
			fillPoints(view, trans, points, gc, Color.BLACK, 2);

			// draw path lines
			strokeLines(view, trans, points, gc, Color.FUCHSIA, 1);			
		}

		/**
		 * Plots a 2×2 square for each cell of a fixed index range, with i/100 as longitude and
		 * j/100 as latitude in degrees, using whatever fill colour gc currently holds.
		 */
		private void drawGrid(BitGrid bitGrid, MapView view, AffineTransform trans, GraphicsContext gc) {
			for (int i=0; i<1233; i++) {
				for (int j=2730; j<5876; j++) {
					corner.setLongitude((double) i / 100.0); // longitude in degrees
					corner.setLatitude((double) j / 100.0); // latitude in degrees				
					GeoPosition pt = view.toViewPart(corner);
					gc.fillRect((pt.getLongitude() + (trans.getTranslateX())), pt.getLatitude(), 2, 2);
				}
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
	
	/**
	 * Each raster point maps to degrees as x/100 − 180 and y/100 − 90, so (18000, 9000) lands on
	 * 0°, 0°. A size×size square is then filled at the view position, with only x shifted by the
	 * transform.
	 */
	public static void fillPoints(MapView view, AffineTransform trans, ArrayList<RasterPoint> points, GraphicsContext gc, Color c, int size) {
		for (RasterPoint opt: points) {
			int probeX = opt.x;
			int probeY = opt.y;
			GeoPosition corner = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			corner.setLongitude((double) probeX / 100.0 - 180.0); // longitude in degrees
			corner.setLatitude((double) probeY / 100.0 - 90.0); // latitude in degrees				
			GeoPosition pt = view.toViewPart(corner);
			double x = pt.getLongitude() + (trans.getTranslateX());
			double y = pt.getLatitude();				
			
			gc.setFill(c);	
			gc.fillRect(x, y, size, size);					
		}
	}
	
	/**
	 * Connects consecutive points, so n points give n − 1 segments; with zero or one point the
	 * loop bound is at most zero and nothing is drawn.
	 */
	public static void strokeLines(MapView view, AffineTransform trans, ArrayList<RasterPoint> points, GraphicsContext gc, Color c, int lineWidth) {
		for (int i=0; i<points.size()-1; i++) {

			int p1x = points.get(i).x;
			int p1y = points.get(i).y;
			int p2x = points.get(i + 1).x;
			int p2y = points.get(i + 1).y;
			
			// set line 1
			GeoPosition corner = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			corner.setLongitude((double) p1x / 100.0 - 180.0); // longitude in degrees
			corner.setLatitude((double) p1y / 100.0 - 90.0); // latitude in degrees				
			GeoPosition pt = view.toViewPart(corner);
			double x1 = pt.getLongitude() + (trans.getTranslateX());
			double y1 = pt.getLatitude();					

			// set line 2
			corner = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			corner.setLongitude((double) p2x / 100.0 - 180.0); // longitude in degrees
			corner.setLatitude((double) p2y / 100.0 - 90.0); // latitude in degrees				
			pt = view.toViewPart(corner);
			double x2 = pt.getLongitude() + (trans.getTranslateX());
			double y2 = pt.getLatitude();				
			
			gc.setStroke(c);	
			gc.setLineWidth(lineWidth);
			gc.strokeLine(x1, y1, x2, y2);			
		}		
	}

	/**
	 * Paints one pixel per point: green when Pathfinder reports a water tile, red when it reports
	 * land. Otherwise the colour comes from the bit that the point's tile grid holds at its local
	 * index, red when set and green when clear.
	 */
	public static void fillGrid(MapView view, AffineTransform trans, LinkedList<RasterPoint> points, BitGrid[] checkGrids, GraphicsContext gc) {
		// One probe object is reused for every point, with its x and y overwritten before each
		// tile test.
		RasterPoint probe = new RasterPoint(0, 0);
		for (RasterPoint opt: points) {
			// test each path pixel for corresponding land/water in the grid
			// we can use the path values directly
			int probeX = opt.x;
			int probeY = opt.y;
			GeoPosition corner = new GeoPosition(0.0, 0.0, CoordinateType.LATLON);
			corner.setLongitude((double) probeX / 100.0 - 180.0); // longitude in degrees
			corner.setLatitude((double) probeY / 100.0 - 90.0); // latitude in degrees				
			GeoPosition pt = view.toViewPart(corner);
			

			double x = pt.getLongitude() + (trans.getTranslateX());
			double y = pt.getLatitude();				
			probe.x = probeX;
			probe.y = probeY;
			if (Pathfinder.isWaterTile(probe, checkGrids)) {
				gc.setFill(Color.GREEN);
			} else if (Pathfinder.isLandTile(probe, checkGrids)) {
				gc.setFill(Color.RED);
			} else {
				gc.setFill(checkGrids[probe.toTileIndex()].get(probe.toLocalIndex()) ? Color.RED : Color.GREEN);
			}
			gc.fillRect(x, y, 1, 1);					
		}
	}	
	
	
}
