/*
 * Loads lake outlines from a JSON resource into map features and fills them on a canvas, hiding
 * small lakes at low scales. loadLakes parses the resource into items only while items is still
 * null. It creates one LakeFeature per ring, each holding its bounding box and the lake's sqkm
 * value, and refresh calls it. Each LakeFeature projects its lon/lat points through the map on
 * every draw. It decides whether it is visible from the projection's scale and its sqkm.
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

public class LakesLayer2 extends PointLayer {

  private static final String GEODATA_DIR = "/de/lorveria/viewer/resources/geodata/";
  /**
   * Static map shared by all instances. loadLakes clears it and returns it without adding entries;
   * the lakes themselves go into items.
   */
  private static Map<String, List<Polygon>> cache = new HashMap<String, List<Polygon>>();
  private Object fillPaint;
  private Object strokePaint;
  private String dataPath = GEODATA_DIR + "vds_lakes_simplify.txt";
  /**
   * Counts the rings turned into features; the total is printed after loading.
   */
  private int count = 0;

  public LakesLayer2(MapView map, AnchorPane paneContent, Locale locale, WeatherFormatter format, final String styles[]) {

    super(map, paneContent, locale, format);

    javafx.scene.shape.Polygon dummy = new javafx.scene.shape.Polygon();
    // Both paints are looked up from the first style, so styles must have at least one entry.
    fillPaint = super.lookupStyle(dummy, "-fx-fill", styles[0]);
    strokePaint = super.lookupStyle(dummy, "-fx-stroke", styles[0]);

  }

  @Override
  public void refresh()
  {
	  // Runs loadLakes, which rebuilds features only if items is null, then empties the shared map
	  // it returns.
	  cache= loadLakes( dataPath );
	  cache.clear();
  }

  @Override
  public String getLayerName() {
     return "lakessimplify";
  }
  
  public Map<String, List<Polygon>> loadLakes(String dataPath) {
    cache.clear();
    
    // Features are built only while items is null, so repeated calls keep the list that is already
    // loaded.
    if (this.items == null) {
	  this.items = new ArrayList<MapFeature>();
	  try {
	    String lakesJson = new ResourceReader().readResource(dataPath);
	    // The resource is a JSON array of objects with string values. geog is itself a JSON string
	    // holding rings of [lon, lat] pairs; for example [[[8.1,47.2],[8.3,47.2],[8.2,47.4]]] is
	    // one ring of three points.
	    Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
	    List<HashMap<String, String>> list = new Gson().fromJson(lakesJson, type);
	    for (Map<String, String> item : list)
	    {
		  Type type2 = new TypeToken<List<List<List<Float>>>>(){}.getType();
		  List<List<List<Float>>> geog = new Gson().fromJson(item.get("geog"), type2);
		  for (List<List<Float>> coords : geog) 
		  {
                      // Each ring becomes a separate feature with its own bounding box, and all
                      // rings of one lake share the same sqkm value. The corners are stored as
                      // [longitude, latitude].
                      float[] box = CountryLayer.boundingBoxFloat(coords);
                      GeoPosition min = new GeoPosition(box[0], box[1], CoordinateType.LATLON);
                      GeoPosition max = new GeoPosition(box[2], box[3], CoordinateType.LATLON);
                      JsonArray minCorner = new JsonArray();
                      minCorner.getValues().add(min.getLongitude());
                      minCorner.getValues().add(min.getLatitude());
                      JsonArray maxCorner = new JsonArray();
                      maxCorner.getValues().add(max.getLongitude());
                      maxCorner.getValues().add(max.getLatitude());
                      LakeFeature feature = new LakeFeature(minCorner, maxCorner, coords);
                      this.items.add(feature);
                      feature.setSqkm(Float.parseFloat(item.get("sqkm")));
                      
                      count++;
		  }
	    }
	  } catch (IOException e) {
	    // If reading the resource fails, the error is logged and items stays empty, so the layer
	    // draws no lakes.
	    LogDispatcher.getInstance().log("Error loading vdslakes_simplify: " + e.getMessage(), LogLevel.ERROR);
	  }
      System.out.println("Anzahl vdslakes_simplify polygone="+count);
    } 
     return cache;
  }  

  private class LakeFeature implements MapFeature {

    private JsonArray minCorner;
    private JsonArray maxCorner;

    private float[] coordinates; // lon, lat
    private GeoPosition scratchPoint;
    /**
     * Screen coordinates for one ring. They are sized to its point count and reused on every draw.
     */
    private double[] xs;
    private double[] ys;
    private float sqkm;

    public float getSqkm() {
        return sqkm;
    }

    public void setSqkm(float sqkm) {
        this.sqkm = sqkm;
    }
    public LakeFeature(final JsonArray min, final JsonArray max, final List<List<Float>> coords) {
        this.minCorner = min;
        this.maxCorner = max;
        // Flattens the pairs: three points become [lon0, lat0, lon1, lat1, lon2, lat2] of length
        // 6, with xs and ys of length 3 each.
        coordinates = new float[2 * coords.size()];
        for (int c = 0; c < coords.size(); c++) {
            this.coordinates[2 * c] = coords.get(c).get(0);
            this.coordinates[2 * c + 1] = coords.get(c).get(1);
        }

        // not thread safe
        xs = new double[coordinates.length / 2];
        ys = new double[coordinates.length / 2];
        scratchPoint = new GeoPosition(0, 0, CoordinateType.LATLON);
    }

    @Override
    public void draw(final MapView map, final AffineTransform transform, final Canvas canvas) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setFill((Paint) fillPaint);

        // Only the horizontal translation of transform is applied; y comes straight from the
        // projected point.
        for (int c = 0; c < coordinates.length / 2; c++) {
            scratchPoint.setLongitude((double) coordinates[2 * c]);
            scratchPoint.setLatitude((double) coordinates[2 * c + 1]);
            GeoPosition point = map.projectPoint(scratchPoint);
            xs[c] = point.getLongitude() + transform.getTranslateX();
            ys[c] = point.getLatitude();
        }
        g.fillPolygon(xs, ys, xs.length);
    }

    @Override
    public boolean isVisible()
    {
        // hide small lakes at low zoom levels
        if(projection.getScaleProperty().intValue()<=1 && sqkm<1)
            return false;
        // The checks run from the lowest scale upward, and a lake is hidden by the first one it
        // fails. For example, at scale 3 a lake with sqkm 0.03 is hidden by the 0.05 limit, while
        // at scale 5 it passes every check.
        if(projection.getScaleProperty().intValue()<=2 && sqkm<0.5)
            return false;
        if(projection.getScaleProperty().intValue()<=2 && sqkm<0.1)
            return false;
        if(projection.getScaleProperty().intValue()<=4 && sqkm<0.05)
            return false;
        if(projection.getScaleProperty().intValue()<=8 && sqkm<0.01)
            return false;
        // Above scale 8 every lake is shown, whatever its sqkm.
        return true;
    }

    @Override
    public JsonArray getMin() {
        return minCorner;
    }

    @Override
    public JsonArray getMax() {
        return maxCorner;
    }

  }

}
