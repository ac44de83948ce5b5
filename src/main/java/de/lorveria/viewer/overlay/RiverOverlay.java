/*
 * Loads river polylines from a JSON resource into the inherited items list and draws each one as a
 * thin brown line on the map canvas. The constructor resolves fill and stroke paints from the
 * first style string, using a scratch Polygon, and then calls loadRivers. loadRivers parses only
 * while items is still null. Each record's "geog" string holds one or more point lists, and each
 * list becomes a RiverPath whose bounding-box corners serve as its min and max. At draw time,
 * RiverPath projects its stored longitude/latitude pairs through the MapView and strokes them as a
 * polyline.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.LineString;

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
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class RiverOverlay extends PointLayer 
{
	private static final String RIVER_DATA_PATH = "/de/lorveria/viewer/resources/geodata/";
	
	/**
	 * Static map, so every RiverOverlay instance shares it; loadRivers clears it on entry and
	 * returns it.
	 */
	private static Map<String, List<LineString>> riverCache = new HashMap<String, List<LineString>>();
			
	/**
	 * Counts RiverPath parts added across all records, not records; a record whose "geog" holds
	 * three lists adds 3.
	 */
	private int lineCount = 0;
	
	private float strokeWidth;
	private Object fillPaint;
	private Object strokePaint;
	
	/**
	 * styles must have at least one entry, since only styles[0] is read.
	 */
	public RiverOverlay(MapView mapView, AnchorPane parent, Locale locale, WeatherFormatter dF, String[] styles) 
	{
		super(mapView, parent, locale, dF);
	
		String rivers = "vds_rivers.txt";
		
		Polygon l = new Polygon();
				
		fillPaint = lookupStyle(l, "-fx-fill", styles[0]);
		strokePaint = lookupStyle(l, "-fx-stroke", styles[0]);

		riverCache = loadRivers(mapView, parent, locale, dF, styles, "/de/lorveria/viewer/resources/geodata/"+rivers, riverCache);
			
		riverCache.clear();
	}
	
	@Override
	public String getLayerName()
	{
		return "rivers";
	}
	
	public Map<String, List<LineString>> loadRivers(MapView view, AnchorPane parent, Locale locale, 
													WeatherFormatter dF, String[] styles, String rivers, Map<String, List<LineString>> inCache)
	{
		// Runs on every call, including calls where items is already filled and nothing is parsed.
		riverCache.clear();
	
		// Loading happens once per instance; a second call leaves items and lineCount unchanged.
		if (items == null)
		{
			items = new ArrayList<>();
		
			try 
			{
				String jsonString = new ResourceReader().readResource(rivers);

				// Every top-level value is read as a string, so "geog" is itself JSON text that is
				// parsed a second time below.
				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
		    
				List<Map> list = new Gson().fromJson(jsonString, listType);
				
				for (Map map : list) 
				{			         
					// "geog" is a list of point lists, each point being [longitude, latitude],
					// e.g. "[[[7.1,50.2],[7.3,50.4]]]" gives one part of two points.
					Type gType = new TypeToken<List<List<List<Float>>>>(){}.getType();
				    List<List<List<Float>>> startEnd = new Gson().fromJson((String) map.get("geog"), gType);
				    
				    for (List<List<Float>> startE : startEnd)
	    			{										   
			    		// The first two entries become the min corner and the next two the max
			    		// corner, both as LATLON positions.
			    		float[] boundingBox = CountryLayer.boundingBoxFloat(startE);
									            
			    		GeoPosition min = new GeoPosition(boundingBox[0], boundingBox[1], CoordinateType.LATLON);
			    		GeoPosition max = new GeoPosition(boundingBox[2], boundingBox[3], CoordinateType.LATLON);
			    		
			    		
			            // The corner arrays hold longitude first, then latitude, and are returned
			            // by getMin and getMax.
			            JsonArray start = new JsonArray();
			            start.getValues().add(min.getLongitude());
			            start.getValues().add(min.getLatitude());

			            JsonArray end = new JsonArray();
			            end.getValues().add(max.getLongitude());
			            end.getValues().add(max.getLatitude());
					    
			            RiverPath path = new RiverPath(start, end, startE);
					    items.add(path);
			            // Every part of one record gets the same "len" value; a missing or
			            // non-numeric "len" throws, and the IOException handler below does not
			            // catch that.
			            path.setLength(Float.parseFloat((String)map.get("len")));
					    
			            lineCount++;
	    			}
			    }
			} 
			catch (IOException e) 
			{
				// Parts added before the failure stay in items.
				LogDispatcher.getInstance().log("Error loading rivers: "+e.getMessage(), LogLevel.ERROR);	
			}
		
			System.out.println("Anzahl vdsrivers linestrings="+lineCount);	
		}
		
		return riverCache;
	}	
	
	/**
	 * One map feature per point list; always reported visible, with its bounding-box corners as
	 * extent.
	 */
	private class RiverPath implements MapFeature
	{	
		private JsonArray start, end;
		
		/**
		 * Interleaved pairs: coords[2i] is the longitude and coords[2i+1] the latitude of point i.
		 */
		private float coords[];
		
		public float getLength() {
			return length;
		}

		public void setLength(float length)
		{
			this.length = length;
		}

		private double[] screenX, screenY;
		
		private GeoPosition scratchPoint;

		private float length;
		
		public RiverPath(JsonArray start, JsonArray end, List<List<Float>> points)
		{
			this.start = start;
			this.end = end;
			
			coords = new float[2*points.size()];
			
			for (int i = 0;i < points.size();i++)
			{
				coords[2*i+0] = points.get(i).get(0);
				coords[2*i+1] = points.get(i).get(1);
			}
			
			// Screen buffers are sized once here and refilled on every draw, so drawing allocates
			// no arrays.
			this.screenX = new double[coords.length/2];
			this.screenY = new double[coords.length/2];
			
			// Reused for every vertex in draw; its coordinates are overwritten before each
			// toViewPart call.
			this.scratchPoint = new GeoPosition(0, 0, CoordinateType.LATLON);	
		}
		
		/**
		 * Each vertex is projected into view coordinates; only x is shifted by the transform's
		 * translation, and y is used as returned.
		 */
		@Override
		public void draw(MapView map, AffineTransform transform, Canvas canvas) 
		{
			GraphicsContext g = canvas.getGraphicsContext2D();
						
			g.setStroke(Color.BROWN);
			g.setLineWidth(0.5);
						
			for (int i = 0;i < coords.length/2;i++)
			{
				scratchPoint.setLongitude(coords[2*i+0]);
				scratchPoint.setLatitude(coords[2*i+1]);
				
				GeoPosition point = map.toViewPart(scratchPoint);
				
				screenX[i] = point.getLongitude()+transform.getTranslateX();
				screenY[i] = point.getLatitude();
			}				
	
			g.strokePolyline(screenX, screenY, screenX.length);
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public JsonArray getMin() {
			return start;
		}

		@Override
		public JsonArray getMax() {
			return end;
		}
	}	
}
