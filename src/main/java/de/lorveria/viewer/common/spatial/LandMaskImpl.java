package de.lorveria.viewer.common.spatial;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.model.GeoPosition;

import java.util.List;
import java.util.Map;

/**
 * Polygon area class
 * 
 *
 */
public class LandMaskImpl implements Region2 {

    /**
     * In intersecting mode the keys must be gridCell strings, and each polygon must be listed
     * under every cell it touches. findKeyWithin ignores the key meaning and scans every entry.
     */
    private Map<String, List<Polygon>> polygons;
    private boolean intersecting = true;

    /**
     * constructor for area impl
     * @param polygons land mask data
     * @param intersecting use intersecting mask flag
     */
    public LandMaskImpl(Map<String, List<Polygon>> polygons, boolean intersecting) {
        this.polygons = polygons;
        this.intersecting = intersecting;
    }

    @Override
    public boolean containsPoint(GeoPosition c) {
        return containsCoords(c.getLongitude(), c.getLatitude());
    }

    @Override
    public boolean containsCoords(double lon, double lat) {
        System.nanoTime();
        //use within, or intersects and grid flag
        boolean returnValue = false;
        // The intersecting mode checks one grid cell and counts boundary points as inside. The
        // within mode scans everything and excludes boundary points.
        if (intersecting) {
            returnValue = findKeyIntersecting(lon, lat) != null;
        } else {
            returnValue = findKeyWithin(lon, lat) != null;
        }

        return returnValue;
    }

    /**
     * no resources to release
     */
    @Override
    public void reset() {
    }

    /**
     * use exhaustive full scan for all possible intersections of features
     * @param lon longitude spatial query value
     * @param lat latitude spatial query value
     * @return key string of the feature group the lon,lat is within, or null
     */
    public String findKeyWithin(double lon, double lat) {
        //all features p(i)
        GeometryFactory fact = new GeometryFactory(new PrecisionModel(), 4326);
        Point point = fact.createPoint(new Coordinate(lon, lat));

        // Returns the first matching key in the map's iteration order. Cost grows with the total
        // polygon count.
        for (Map.Entry<String, List<Polygon>> polys : polygons.entrySet()) {
            String key = polys.getKey();
            for (Polygon p : polys.getValue()) {
                if (point.within(p)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * use grid cells for optimized, fast querying of spatial data
     * @param lon longitude spatial query value
     * @param lat latitude spatial query value
     * @return grid key string of the cell, if the lon,lat is intersecting a feature there, else null
     */
    public String findKeyIntersecting(double lon, double lat) {
        // Shifts by a single turn only. For example, 190 becomes -170, but values beyond ±540 stay
        // outside the range. Latitude is not normalized.
        if (lon > 180.0) {
            lon -= 360.0;
        }
        if (lon < -180.0) {
            lon += 360.0;
        }

        // Only the polygons stored under this point's own cell are tested.
        String key = gridCell(lon, lat);
        if (!polygons.containsKey(key)) {
            return null;
        }
        if (polygons.get(key).isEmpty()) {
            return null;
        }

        GeometryFactory fact = new GeometryFactory(new PrecisionModel(), 4326);
        Point point = fact.createPoint(new Coordinate(lon, lat));
        for (Polygon p : polygons.get(key)) {
            if (point.intersects(p)) {
                return key;
            }
        }
        return null;
    }

    /**
     * build grid key string from latitude and longitude
     *
     * @param lon longitude
     * @param lat latitude
     * @return grid name key string
     */
    public static String gridCell(double lon, double lat) {
        // Example: lon 7.5, lat 53.2 gives lat1 54 and lon1 7, so latc is 144 and lonc is 187, and
        // the id is 144*360+187 = 52027, returned as the unpadded string "52027".
        double lat1 = Math.ceil(lat);
        double lon1 = Math.floor(lon);
        int latc = (int) (90 + lat1);
        int lonc = (int) (180 + lon1);
        if (lonc == 360) {
            lonc = 359;
        }
        int identifyInt = latc * 360;
        identifyInt += lonc;
        return new Integer(identifyInt).toString();

    }
}
