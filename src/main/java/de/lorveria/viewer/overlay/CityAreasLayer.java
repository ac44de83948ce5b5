/*
 * Loads city-area polygons once from a JSON resource in the geodata folder and draws each one as a
 * filled polygon, hiding small areas at low zoom. The constructor builds the resource path from
 * the suffix and resolves the fill paint from the first style name. refresh calls loadCityAreas,
 * which fills the inherited items list with one CityAreaFeature per coordinate ring. Each feature
 * keeps its bounding corners, its flattened coordinates and its square-kilometre value, and
 * projects the coordinates through the map view on every draw.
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
 * Layer which displays city areas read from a JSON text resource.
 *
 */
public class CityAreasLayer extends PointLayer {

  /**
   * Resource names are appended directly to this prefix, so it has to keep its trailing slash.
   */
  private final static String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";

  /**
   * The map is static, so all instances share it; loadCityAreas clears it and returns it without
   * adding entries, and refresh clears it again.
   */
  private static Map<String, List<Polygon>> areaCache = new HashMap<String, List<Polygon>>();

  /**
   * Adds up the polygons created by this instance across the loading loop; it is only used in the
   * printed count.
   */
  private int areaCount = 0;

  /**
   * Resolved from a style as a plain Object and cast to Paint in draw, so the style lookup has to
   * yield a Paint.
   */
  private Object fillPaint;
  private String resourcePath;

  /**
   * Gets vds_cityareas from a text source.
   *
   * @param geographicView  Map view used as drawing component.
   * @param upperContainer  Container for the geographic view.
   * @param language        Language in case the text source contains texts.
   * @param unitFormatter   Unit formatter for optional text labels.
   * @param styleNames      Style names, e.g. user defined fill colors. 0: city areas
   * @param suffix Suffix of the resource name in the geodata folder
   */
  public CityAreasLayer(final MapView geographicView, final AnchorPane upperContainer, final Locale language,
      final WeatherFormatter unitFormatter, final String[] styleNames
      , final String suffix) {

    super(geographicView, upperContainer, language, unitFormatter);

    // With suffix "_10" the resource is
    // /de/lorveria/viewer/resources/geodata/vds_cityareas_10.txt.
    resourcePath = GEODATA_PATH + "vds_cityareas" + suffix + ".txt";

    // The empty shape is only the node against which the fill style is looked up.
    final javafx.scene.shape.Polygon shape = new javafx.scene.shape.Polygon();
    // styleNames needs at least one entry, otherwise ArrayIndexOutOfBoundsException is thrown
    // here.
    fillPaint = lookupStyle(shape, "-fx-fill", styleNames[0]);
  }

  @Override
  public void refresh() {

    // Loading happens only while items is still null; on later calls this only clears and returns
    // the shared map.
    areaCache = loadCityAreas(resourcePath);

    areaCache.clear();

  }

  /**
   * returns the name of the layer
   *
   * @return
   */
  @Override
  public String getLayerName() {
    return "cityareas";
  }

  /**
   * loads the vds_cityareas polygon data
   *
   * @param resource resource name
   * @return
   */
  @SuppressWarnings("unchecked")
  public Map<String, List<Polygon>> loadCityAreas(String resource) {

    // This runs before the guard, so every call empties the shared map even when nothing is
    // loaded.
    areaCache.clear(); // *** Prüfen

    // Makes loading one-time per instance; items is assigned before reading, so a failed read
    // leaves an empty or partial list and later calls do not retry.
    if (items == null) {

      items = new ArrayList<MapFeature>();

      try {

        ResourceReader resReader = new ResourceReader();

        // Only IOException is caught; Gson syntax errors and NumberFormatException propagate after
        // items has already become non-null.
        String sSource = resReader.readResource(resource);

        java.lang.reflect.Type tTypeArrayHashMapString =
            new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();

        // The top level is an array of objects with string values; "geog" holds a JSON string that
        // is parsed a second time below.
        List<HashMap<String, String>> featurePropertiesList =
            new Gson().fromJson(sSource, tTypeArrayHashMapString);

        for (Map<String, String> propertiesMap : featurePropertiesList) {

          java.lang.reflect.Type tCoordinatesShape = new TypeToken<List<List<List<Float>>>>() {
          }.getType();
          // "geog" is a list of rings, each a list of [longitude, latitude] pairs; a value with
          // two rings yields two features that share the same sqkm.
          List<List<List<Float>>> coordinatesListList =
              new Gson().fromJson(propertiesMap.get("geog"), tCoordinatesShape);

          // every coordinate list becomes its own polygon
          for (List<List<Float>> coordinatesList : coordinatesListList) {

            // The first two values become the min corner and the last two the max corner, each
            // passed as longitude then latitude.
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

            CityAreaFeature item2 = new CityAreaFeature(minJsonArray, maxJsonArray, coordinatesList);

            // A missing "sqkm" passes null to parseFloat, which throws NullPointerException.
            item2.setSqKm(Float.parseFloat(propertiesMap.get("sqkm")));
            items.add(item2);

            areaCount += 1;
          }

        }

      } catch (IOException ex) {
        LogDispatcher.getInstance().log("Error loading cityareas: " + ex.getMessage(), LogDispatcher.LogLevel.ERROR);

      }

      // Printed after loading even when the read failed, in which case it shows the count reached
      // so far.
      System.out.println("Anzahl vdscityareas polygone=" + areaCount);
    }

    return areaCache;

  }

  /**
   * A filled polygon marking a city area.
   */
  private class CityAreaFeature implements MapFeature {

    private JsonArray minCorner;
    private JsonArray maxCorner;
    /**
     * Flattened pairs: index 2i holds the longitude and 2i+1 the latitude of point i.
     */
    private float[] coords;
    /**
     * Screen buffers are sized once to the point count and overwritten on every draw, so a draw
     * allocates no arrays.
     */
    private double[] screenX;
    private double[] screenY;
    /**
     * A single mutable position reused for each projection in draw.
     */
    private GeoPosition currentPoint;
    private float sqKm;

    /**
     * @param minCorner
     * @param maxCorner
     * @param coordinatesList
     */
    public CityAreaFeature(JsonArray minCorner, JsonArray maxCorner, List<List<Float>> coordinatesList) {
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

    public float getSqKm() {
      return this.sqKm;
    }

    public void setSqKm(float skqm) {
      this.sqKm = skqm;
    }

    @Override
    public void draw(MapView map, AffineTransform worldTransform, Canvas canvas) {
      GraphicsContext gc = canvas.getGraphicsContext2D();
      // Sets the fill before the loop because fillPolygon uses the current fill of the shared
      // graphics context.
      gc.setFill((Paint) fillPaint);

      for (int i = 0; i < this.coords.length / 2; i++) {
        this.currentPoint.setLongitude(this.coords[2 * i]);
        this.currentPoint.setLatitude(this.coords[2 * i + 1]);
        // toViewPart returns view coordinates in the longitude and latitude slots: x in longitude,
        // y in latitude.
        GeoPosition point = map.toViewPart(this.currentPoint);
        // Only the horizontal translation of worldTransform is added, so repeated world copies
        // differ just in x.
        this.screenX[i] = point.getLongitude() + worldTransform.getTranslateX();
        this.screenY[i] = point.getLatitude();
      }

      // All points are passed; an empty ring gives zero-length arrays and draws nothing.
      gc.fillPolygon(this.screenX, this.screenY, this.screenX.length);
    }

    @Override
    public boolean isVisible() {
      //global sizefilter
      int zoom = projection.getScaleProperty().intValue();

      // Any rule that fires hides the area. Effective minimum areas: 100 at zoom 1 or below, 90 at
      // zoom 2, 70 at zoom 3 to 4, 50 at zoom 5 to 8, none above 8. Example: zoom 3 and sqKm 60
      // fails the zoom <= 4 rule, so the area is hidden; at zoom 9 it shows.
      boolean isvisible = true;
      if (zoom <= 1 && this.sqKm < 100.0) {
        isvisible = false;
      }

      if (zoom <= 2 && this.sqKm < 90.0) {
        isvisible = false;
      }
      if (zoom <= 2 && this.sqKm < 80.0) {
        isvisible = false;
      }
      if (zoom <= 4 && this.sqKm < 70.0) {
        isvisible = false;
      }
      if (zoom <= 8 && this.sqKm < 50.0) {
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
