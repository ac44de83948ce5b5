/*
 * Loads lake polygons once from a JSON resource in the geodata folder and draws each as a filled
 * polygon, with smaller lakes hidden as the zoom decreases. The constructor builds the resource
 * path from the suffix and resolves the paints from the first style name. refresh triggers
 * loadLakes only while the inherited items list is unset, and loadLakes creates one LakePolygon
 * per coordinate ring. Each polygon keeps its bounding corners, its flattened coordinates and its
 * square-kilometre value, and projects its coordinates through the map view on every draw.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Polygon;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;

/**
 *
 * Layer which displays lake areas read from a JSON text resource.
 *
 */
public class LakesLayer extends PointLayer {

  /**
   * Resource names are appended directly to this prefix, so it has to keep its trailing slash.
   */
  private final static String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";
  /**
   * Static, so shared by all instances; loadLakes clears it and returns it without adding entries.
   */
  private static Map<String, List<Polygon>> polygonCache = new HashMap<String, List<Polygon>>();
  /**
   * Counts polygons created by this instance; only used in the printed total.
   */
  private int lakeCount = 0;

  private float sqKm;
  /**
   * Resolved from a style as a plain Object and cast to Paint in draw.
   */
  private Object fillPaint;
  private Object strokePaint;
  private String resourcePath;

  /**
   * Gets vds_lakes from a text source.
   *
   * @param geographicView  Map view used as drawing component.
   * @param upperContainer  Container for the geographic view.
   * @param language        Language in case the text source contains texts.
   * @param unitFormatter   Unit formatter for optional text labels.
   * @param styleNames      Style names, e.g. user defined stroke and fill colors. 0: lakes
   * @param suffix Suffix of the resource name in the geodata folder
   */
  public LakesLayer(final MapView geographicView, final AnchorPane upperContainer, final Locale language,
                    final WeatherFormatter unitFormatter, final String[] styleNames
      , final String suffix) {
    super(geographicView, upperContainer, language, unitFormatter);

    // With suffix "_10" the resource is /de/lorveria/viewer/resources/geodata/vds_lakes_10.txt.
    resourcePath = GEODATA_PATH + "vds_lakes" + suffix + ".txt";

    // The empty shape is only the node for the style lookups; styleNames needs at least one entry.
    final javafx.scene.shape.Polygon shape = new javafx.scene.shape.Polygon();
    fillPaint = lookupStyle(shape, "-fx-fill", styleNames[0]);
    strokePaint = lookupStyle(shape, "-fx-stroke", styleNames[0]);
  }

  @Override
  public void refresh() {

    // Unlike the city-area layer, refresh itself is guarded, so loading runs only on the first
    // refresh and later refreshes do nothing.
    if (items == null) {

      polygonCache = loadLakes(resourcePath);

      // Leaves the shared map empty; the drawable data lives in items.
      polygonCache.clear();

    }

  }

  /**
   * returns the name of the layer
   *
   * @return
   */
  @Override
  public String getLayerName() {
    return "lakes";
  }

  /**
   * loads the vds_lakes polygon data
   *
   * @param resource resource name
   * @return
   */
  @SuppressWarnings("unchecked")
  public Map<String, List<Polygon>> loadLakes(String resource) {

    // Runs before the guard, so every call empties the shared map.
    polygonCache.clear(); // *** Prüfen

    // Items is set before reading, so a failed read leaves an empty or partial list that is never
    // reloaded.
    if (items == null) {

      items = new ArrayList<MapFeature>();

      try {

        ResourceReader resReader = new ResourceReader();

        // Only IOException is caught; Gson syntax errors and NumberFormatException propagate after
        // items has been assigned.
        String sSource = resReader.readResource(resource);

        java.lang.reflect.Type tTypeArrayHashMapString =
            new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();

        // Each object has to carry "geog" and "sqkm" as strings; "geog" is JSON parsed a second
        // time below.
        List<HashMap<String, String>> featurePropertiesList =
            new Gson().fromJson(sSource, tTypeArrayHashMapString);

        for (Map<String, String> properties : featurePropertiesList) {

          java.lang.reflect.Type tCoordinatesShape = new TypeToken<List<List<List<Float>>>>() {
          }.getType();
          // A list of rings, each a list of [longitude, latitude] pairs; two rings give two
          // polygons with the same sqkm.
          List<List<List<Float>>> coordinatesListList =
              new Gson().fromJson(properties.get("geog"), tCoordinatesShape);

          // every coordinate list becomes its own polygon
          for (List<List<Float>> coordinatesList : coordinatesListList) {

            // The first two values form the min corner and the last two the max corner, each as
            // longitude then latitude.
            float[] bbfloat = CountryLayer.boundingBoxFloat(coordinatesList);
            GeoPosition min = new GeoPosition(bbfloat[0], bbfloat[1], GeoPosition.CoordinateType.LATLON);
            GeoPosition max = new GeoPosition(bbfloat[2], bbfloat[3], GeoPosition.CoordinateType.LATLON);

            // Corners are stored as [longitude, latitude] arrays and returned unchanged by getMin
            // and getMax.
            JsonArray minJsonArray = new JsonArray();
            minJsonArray.getValues().add(min.getLongitude());
            minJsonArray.getValues().add(min.getLatitude());

            JsonArray maxJsonArray = new JsonArray();
            maxJsonArray.getValues().add(max.getLongitude());
            maxJsonArray.getValues().add(max.getLatitude());

            LakePolygon item2 = new LakePolygon(minJsonArray, maxJsonArray, coordinatesList);

            items.add(item2);
            // Parsed after adding, so a missing or bad "sqkm" leaves the polygon in items with
            // sqKm 0 while the exception propagates.
            item2.setSqKm(Float.parseFloat(properties.get("sqkm")));

            lakeCount += 1;
          }

        }

      } catch (IOException ex) {
        LogDispatcher.getInstance().log("Error loading lakes: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);

      }

      // Printed after loading even when the read failed.
      System.out.println("Anzahl vdslakes polygone=" + lakeCount);
    }

    return polygonCache;

  }

  /**
   * A filled polygon marking a lake.
   */
  private class LakePolygon implements MapFeature {

    private JsonArray minCorner;
    private JsonArray maxCorner;
    /**
     * Flattened pairs: index 2i holds the longitude and 2i+1 the latitude of point i.
     */
    private float[] coords;
    private float sqKm;
    /**
     * Screen buffers are sized once and overwritten on every draw.
     */
    private double[] screenX;
    private double[] screenY;
    /**
     * A single mutable position reused for each projection in draw.
     */
    private GeoPosition currentPoint;

    public float getSqKm() {
      return sqKm;
    }

    public void setSqKm(float sqKm) {
      this.sqKm = sqKm;
    }

    /**
     * @param minCorner
     * @param maxCorner
     * @param coordinatesList
     */
    public LakePolygon(JsonArray minCorner, JsonArray maxCorner, List<List<Float>> coordinatesList) {

      this.minCorner = minCorner;
      this.maxCorner = maxCorner;

      // One coordinate list for the shape
      this.coords = new float[coordinatesList.size() * 2];

      // Every point needs at least two values; only the first two are read.
      for (int i = 0; i < coordinatesList.size(); i++) {
        this.coords[2 * i] = coordinatesList.get(i).get(0);
        this.coords[2 * i + 1] = coordinatesList.get(i).get(1);
      }


      this.screenX = new double[this.coords.length / 2];
      this.screenY = new double[this.coords.length / 2];
      this.currentPoint = new GeoPosition(0.0, 0.0, GeoPosition.CoordinateType.LATLON);

    }

    @Override
    public void draw(MapView map, AffineTransform worldTransform, Canvas canvas) {

      GraphicsContext gc = canvas.getGraphicsContext2D();
      // Sets the fill before drawing because fillPolygon uses the current fill of the shared
      // graphics context.
      gc.setFill((Paint) fillPaint);

      for (int i = 0; i < this.coords.length / 2; i++) {
        this.currentPoint.setLongitude(this.coords[2 * i]);
        this.currentPoint.setLatitude(this.coords[2 * i + 1]);
        // toViewPart returns view coordinates in the longitude and latitude slots: x in longitude,
        // y in latitude.
        GeoPosition point = map.toViewPart(this.currentPoint);
        // Only the horizontal translation of worldTransform is added, so world copies differ just
        // in x.
        this.screenX[i] = point.getLongitude() + worldTransform.getTranslateX();
        this.screenY[i] = point.getLatitude();
      }

      // All points are passed; an empty ring draws nothing.
      gc.fillPolygon(this.screenX, this.screenY, this.screenX.length);
    }

    @Override
    public boolean isVisible() {
      //global sizefilter
      int zoom = projection.getScaleProperty().intValue();

      // Any rule that fires hides the lake. Effective minimum areas: 1.0 at zoom 1 or below, 0.5
      // at zoom 2, 0.05 at zoom 3 to 4, 0.01 at zoom 5 to 8. Example: zoom 4 and sqKm 0.03 fail
      // the zoom <= 4 rule, so the lake is hidden; at zoom 5 it shows, because 0.03 is not below
      // 0.01.
      boolean isvisible = true;
      if (zoom <= 1 && this.sqKm < 1.0) {
        isvisible = false;
      }

      if (zoom <= 2 && this.sqKm < 0.5) {
        isvisible = false;
      }
      if (zoom <= 2 && this.sqKm < 0.1) {
        isvisible = false;
      }
      if (zoom <= 4 && this.sqKm < 0.05) {
        isvisible = false;
      }
      if (zoom <= 8 && this.sqKm < 0.01) {
        isvisible = false;
      }
      if (zoom <= 16 && this.sqKm < 0.0) {
        isvisible = false;
      }
      if (zoom <= 32 && this.sqKm < 0.0) {
        isvisible = false;
      }
      return isvisible;
    }

    @Override
    public JsonArray getMin() {
      return this.minCorner;
    }

    @Override
    public JsonArray getMax() {
      return this.maxCorner;
    }

  }

}
