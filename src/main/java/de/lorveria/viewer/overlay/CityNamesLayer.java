/*
 * Loads populated-place points once from a fixed JSON resource, draws each one as a small filled
 * square and adds its name as a label when map scale and population allow. The constructor
 * resolves fill and stroke paints from the first style name. refresh calls loadCityNames, which
 * fills the inherited items list with CityNameFeature objects and also builds a static map from
 * name to a JTS point. Each feature keeps its bounds and its raw [longitude, latitude] list and
 * projects it through the map view on every draw.
 */
package de.lorveria.viewer.overlay;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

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
import javafx.scene.shape.Polygon;

/**
 *
 * Layer which displays city names and points read from a JSON text resource.
 *
 */
public class CityNamesLayer extends PointLayer {

  private final static String GEODATA_PATH = "/de/lorveria/viewer/resources/geodata/";

  /**
   * Static and shared by all instances; loadCityNames fills it on the first load, and refresh
   * empties it right after.
   */
  private static Map<String, Point> routingPointCache = new HashMap<String, Point>();

  /**
   * Counts the features created by this instance; only used in the printed total.
   */
  private int pointCount = 0;

  private Object fillPaint;
  private Object strokePaint;
  /**
   * Fixed resource name: unlike the polygon layers, no suffix is applied.
   */
  private String resourcePath = GEODATA_PATH + "geonames_allcountries_routing_points.txt";

  /**
   * Gets city names from a text source.
   *
   * @param geographicView  Map view used as drawing component.
   * @param upperContainer  Container for the geographic view.
   * @param language        Language in case the text source contains texts.
   * @param unitFormatter   Unit formatter for optional text labels.
   * @param styleNames      Style names, e.g. user defined stroke and fill colors. 0: points and labels
   */
  public CityNamesLayer(final MapView geographicView, final AnchorPane upperContainer, final Locale language,
      final WeatherFormatter unitFormatter, final String[] styleNames) {
    super(geographicView, upperContainer, language, unitFormatter);

    // The empty shape is only the node against which the styles are looked up.
    final Polygon shape = new Polygon();
    fillPaint = lookupStyle(shape, "-fx-fill", styleNames[0]);
    strokePaint = lookupStyle(shape, "-fx-stroke", styleNames[0]);
  }

  @Override
  public void refresh() {

    // Only the first call, while items is null, loads and fills the map; on later calls the map is
    // returned already empty.
    routingPointCache = loadCityNames(resourcePath);

    routingPointCache.clear();

  }

  /**
   * returns the name of the layer
   *
   * @return
   */
  @Override
  public String getLayerName() {
    return "citynames";
  }

  /**
   * loads the city name point data
   *
   * @param resource resource name
   * @return
   */
  @SuppressWarnings("unchecked")
  public Map<String, Point> loadCityNames(String resource) {

    // Runs before the guard, so any call after the first returns an empty map.
    routingPointCache.clear(); // *** Prüfen

    // Makes loading one-time per instance; items is set before reading, so a failed read is not
    // retried.
    if (items == null) {

      items = new ArrayList<MapFeature>();

      try {

        ResourceReader resReader = new ResourceReader();

        String sSource = resReader.readResource(resource);

        java.lang.reflect.Type tTypeArrayHashMapString =
            new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();

        // Each object has to provide "geog", "population" and "name" as strings; "geog" is itself
        // JSON parsed again below.
        List<HashMap<String, String>> hashMapList =
            new Gson().fromJson(sSource, tTypeArrayHashMapString);

        for (Map<String, String> featureMap : hashMapList) {

          // parse the point coordinates from geog

          java.lang.reflect.Type tCoordinatesShape = new TypeToken<List<Float>>() {
          }.getType();
          // Here "geog" is one [longitude, latitude] pair, not a list of rings.
          List<Float> coordinatesList =
              new Gson().fromJson(featureMap.get("geog"), tCoordinatesShape);

          // The bounds of a single point; the four values are split into min and max corners as
          // longitude then latitude.
          Float[] bb = CountryLayer.boundsOfPointFloat(coordinatesList);
          GeoPosition min = new GeoPosition(bb[0], bb[1], GeoPosition.CoordinateType.LATLON);
          GeoPosition max = new GeoPosition(bb[2], bb[3], GeoPosition.CoordinateType.LATLON);

          JsonArray minJsonArray = new JsonArray();
          minJsonArray.getValues().add(min.getLongitude());
          minJsonArray.getValues().add(min.getLatitude());

          JsonArray maxJsonArray = new JsonArray();
          maxJsonArray.getValues().add(max.getLongitude());
          maxJsonArray.getValues().add(max.getLatitude());

          // A null name, or one without "(", makes the constructor throw.
          CityNameFeature item2 =
              new CityNameFeature(minJsonArray, maxJsonArray, coordinatesList, featureMap.get("name"));

          items.add(item2);
          // The feature is added before parsing, so a bad "population" value leaves it in items
          // with population 0 while the exception propagates.
          item2.setPopulation(Float.parseFloat(featureMap.get("population")));

          pointCount += 1;

          GeometryFactory gf = new GeometryFactory();
          // The first value is the longitude and becomes the x of the JTS coordinate.
          double log = ((float) coordinatesList.get(0));
          double lat = ((float) coordinatesList.get(1));

          Point pt = gf.createPoint(new Coordinate(log, lat));
          // For duplicate names the first point wins; later duplicates still become drawable
          // features.
          if (!routingPointCache.containsKey(featureMap.get("name"))) {
            routingPointCache.put(featureMap.get("name"), pt);
          }

        }

      } catch (IOException ex) {
        LogDispatcher.getInstance().log("Error loading GeonameRoutingPoints: " + ex.getMessage(),
            LogDispatcher.LogLevel.ERROR);
      }

      System.out.println("Anzahl GeonameRoutingPoints points=" + pointCount);
    }

    return routingPointCache;

  }

  /**
   * A city point drawn with its name as label.
   */
  private class CityNameFeature implements MapFeature {

    private JsonArray minCorner;
    private JsonArray maxCorner;
    /**
     * The parsed list itself, read at index 0 and 1 on every draw.
     */
    private List<Float> location;
    private float population;
    private GeoPosition currentPoint;
    private String name;

    public float getPopulation() {
      return population;
    }

    public void setPopulation(float population) {
      this.population = population;
    }

    /**
     * @param minCorner
     * @param maxCorner
     * @param location
     * @param name
     */
    public CityNameFeature(JsonArray minCorner, JsonArray maxCorner, List<Float> location,
        String name) {

      this.minCorner = minCorner;
      this.maxCorner = maxCorner;
      this.location = location;
      this.currentPoint = new GeoPosition(0.0, 0.0, GeoPosition.CoordinateType.LATLON);
      this.name = name;
      // Cuts at the last "(": "Springfield (US)" becomes "Springfield " with the trailing space
      // kept; without "(" lastIndexOf gives -1 and substring throws
      // StringIndexOutOfBoundsException.
      this.name = this.name.substring(0, this.name.lastIndexOf("("));
    }

    @Override
    public void draw(MapView map, AffineTransform worldTransform, Canvas canvas) {

      GraphicsContext gc = canvas.getGraphicsContext2D();
      gc.setFill((Paint) fillPaint);

      this.currentPoint.setLongitude(this.location.get(0));
      this.currentPoint.setLatitude(this.location.get(1));
      // The scratch position is mutated and projected; x comes back in the longitude slot and y in
      // the latitude slot.
      GeoPosition point = map.toViewPart(this.currentPoint);
      double x = point.getLongitude() + worldTransform.getTranslateX();
      double y = point.getLatitude();
      // A 3×3 square with its top-left corner at the projected point; the label below starts at
      // the same point.
      gc.fillRect(x, y, 3, 3);

      // Higher scales admit smaller populations. Example: scale 4 and population 120000 match the
      // third rule, so the label is drawn; at scale 3 the same city needs 150000 and gets no
      // label. At scale 64 or more every name is drawn, and below 1 none.
      if ((map.getScaleProperty().intValue() >= 1 && this.population >= 250000) ||
          (map.getScaleProperty().intValue() >= 2 && this.population >= 150000) ||
          (map.getScaleProperty().intValue() >= 4 && this.population >= 100000) ||
          (map.getScaleProperty().intValue() >= 8 && this.population >= 50000) ||
          (map.getScaleProperty().intValue() >= 16 && this.population >= 25000) ||
          (map.getScaleProperty().intValue() >= 32 && this.population >= 10000)
          || (map.getScaleProperty().intValue() >= 64)) {
        gc.fillText(this.name, x, y);
      }

    }

    @Override
    public boolean isVisible() {

      // Every point is always drawn; the population filter only affects the labels in draw.
      return true;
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
