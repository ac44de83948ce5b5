package de.lorveria.viewer.common.data;

import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the ECA area polygons, loaded from a json resource bundled with the lib, and intersects line segments with
 * them.
 */
public class EcaAreas {
    /**
     * Area name to its polygons, filled once when the instance is created; an area may own several
     * polygons.
     */
    public static Map<String, List<Polygon>> polygonsByName = new HashMap<>();
    private static EcaAreas instance;

    public static EcaAreas getInstance() {
        if (instance == null) instance = new EcaAreas();
        return instance;
    }

    /**
     * Constructor to build the list of available polygon for area intersection
     */
    private EcaAreas() {
        // The resource is a json array of objects; each "geog" field is itself a json string
        // holding a list of rings, each a list of [x, y] pairs.
        String config = "/de/lorveria/viewer/resources/geodata/ucl_ecaareas.txt";
        try {
            String json = new ResourceReader().readResource(config);
            Type Collection_Type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            List<HashMap<String, String>> parsedDataArray = new Gson().fromJson(json, Collection_Type);
            //convert to geometry
            //extract coordinates
            GeometryFactory geometryFactory = new GeometryFactory();
            for (HashMap<String, String> area : parsedDataArray) {
                Type Collection_Type2 = new TypeToken<List<List<List<Double>>>>() {
                }.getType();
                List<List<List<Double>>> list = new Gson().fromJson(area.get("geog"), Collection_Type2);
                for (List<List<Double>> geog : list) {
                    List<Coordinate> listCoord = new ArrayList<>();
                    for (List<Double> coords : geog) {
                        // x must be the longitude and y the latitude, matching how
                        // intersectSegment builds its line.
                        listCoord.add(new Coordinate(coords.get(0).doubleValue(), coords.get(1).doubleValue()));
                    }
                    // JTS requires each ring to be closed, with at least four points, or it throws
                    // IllegalArgumentException; only IOException is caught here.
                    LinearRing shell = new LinearRing(new CoordinateArraySequence(listCoord.toArray(new Coordinate[listCoord.size()])), geometryFactory);
                    // Every ring becomes its own polygon without holes.
                    Polygon polygon = geometryFactory.createPolygon(shell, null);
                    String areaName = area.get("name");
                    if (!polygonsByName.containsKey(areaName)) {
                        polygonsByName.put(areaName, new ArrayList<>());
                    }
                    polygonsByName.get(areaName).add(polygon);
                }
            }
        } catch (IOException e) {
            LogDispatcher.getInstance().log("Error loading eca ares: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Extracts intersections between a segment line between 2 points and available eca areas
     *
     * @param start The start position of the segment
     * @param end   The end position of the segment
     * @return A list of geo position pairs (each pair represents a relevant line part)
     */
    public ArrayList<ArrayList<GeoPosition>> findCrossingSegments(GeoPosition start, GeoPosition end) {
        //collect the intersections of the segment with all areas, skipping segments that cross the date line
        List<MultiLineString> intersections = new ArrayList<>();
        for (Map.Entry<String, List<Polygon>> entry : polygonsByName.entrySet()) {
            for (Polygon poly : entry.getValue()) {
                // Skips segments whose ends lie on opposite sides of longitude 0 and span more
                // than 180 degrees, e.g. 170 to -170; they report no crossings. An end exactly at
                // 0 is never skipped.
                if ((start.getLongitude() < 0.0 && end.getLongitude() > 0.0 && Math.abs(end.getLongitude() - start.getLongitude()) > 180.0) ||
                        (start.getLongitude() > 0.0 && end.getLongitude() < 0.0 && Math.abs(end.getLongitude() - start.getLongitude()) > 180.0)) {
                    continue;
                }
                // Pieces are collected per polygon, so where areas overlap the same stretch is
                // reported more than once.
                collectIntersections(intersections, start, end, poly);
            }
        }
        //convert to geopositon segments
        ArrayList<ArrayList<GeoPosition>> res = new ArrayList<>();
        for (MultiLineString multi : intersections) {

            for (int i = 0; i < multi.getNumGeometries(); i++) {
                LineString lineString = (LineString) multi.getGeometryN(i);
                ArrayList<GeoPosition> list = new ArrayList<>();
                // A straight segment clipped by a polygon yields straight pieces, so the first two
                // points of each are taken as its ends.
                list.add(new GeoPosition(lineString.getPointN(0).getX(), lineString.getPointN(0).getY(), GeoPosition.CoordinateType.LATLON));
                list.add(new GeoPosition(lineString.getPointN(1).getX(), lineString.getPointN(1).getY(), GeoPosition.CoordinateType.LATLON));
                res.add(list);
            }
        }
        return res;
    }

    /**
     * Converts a line segment into a multi line string and collects that for further processing
     *
     * @param geometries The list, where intersections can be added
     * @param start      The start of the segment
     * @param end        The end of the segment
     * @param poly       The polygon to intersect with the segment
     */
    public void collectIntersections(List<MultiLineString> geometries, GeoPosition start, GeoPosition end, Polygon poly) {
        MultiLineString intersection = intersectSegment(start, end, poly);
        if (intersection != null && !intersection.isEmpty()) {
            geometries.add(intersection);
        }
    }

    private MultiLineString intersectSegment(GeoPosition start, GeoPosition end, Polygon poly) {
        //create a line segment.
        Coordinate[] startEnd = new Coordinate[2];
        startEnd[0] = new Coordinate(start.getLongitude(), start.getLatitude());
        startEnd[1] = new Coordinate(end.getLongitude(), end.getLatitude());
        GeometryFactory gf = new GeometryFactory();
        LineString line = gf.createLineString(startEnd);
        //intersect the current segment with to the polygon to get the final info
        com.vividsolutions.jts.geom.Geometry par = line.intersection(poly);
        MultiLineString multipolygon = null;
        // Any other result type, such as a Point where the segment only touches a border, gives
        // null and is dropped by collectIntersections.
        if (par.getGeometryType().equals("LineString")) {
            LineString ls = (LineString) par;
            multipolygon = gf.createMultiLineString(new LineString[]{ls});
        } else if (par.getGeometryType().equals("MultiLineString")) {
            multipolygon = (MultiLineString) par;
        }
        return multipolygon;
    }
}
