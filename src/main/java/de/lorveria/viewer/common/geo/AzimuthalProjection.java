/*
 * Maps latitude/longitude in degrees onto a unit-sphere plane around a movable center using
 * orthographic formulas, and maps such plane points back. setCenter stores the center and caches
 * its latitude and longitude in radians, and project and projectTo read those cached values, so a
 * new center only affects calls made after it is set. Projected points carry x in the longitude
 * slot and y in the latitude slot. The boundary and outline methods build closed five-point rings
 * in degrees around the center.
 */
package de.lorveria.viewer.common.geo;

import java.util.ArrayList;

import de.lorveria.viewer.common.model.GeoPosition;

public class AzimuthalProjection implements Projection {

    private GeoPosition center = new GeoPosition (0, 0, GeoPosition.CoordinateType.LATLON);
    /**
     * Radian copies of the center, kept in step by setCenter; initializers run in order, so these
     * read the default center and start at zero.
     */
    private double latt1 = GeoConstants.DEG_TO_RAD * center.getLatitude();
    private double lon0 = GeoConstants.DEG_TO_RAD * center.getLongitude();

    @Override
    public GeoPosition project(GeoPosition source) throws Exception {
        // Only degree input is accepted; any other coordinate type throws rather than projecting.
        if (source.getType() != GeoPosition.CoordinateType.LATLON) {
            throw new Exception("Projection not yet implemented (from "
                    + source.getType() + " in " + getClass().getName() + ")");
        }
        double lat = GeoConstants.DEG_TO_RAD * source.getLatitude();
        double lon = GeoConstants.DEG_TO_RAD * source.getLongitude();
        // Example with center (0,0): a point at longitude 90, latitude 0 gives x = 1, y = 0, on
        // the edge of the unit disk, while the center itself gives (0,0).
        double x = Math.cos(lat) * Math.sin(lon - lon0);
        double y = Math.cos(latt1) * Math.sin(lat)
                - (Math.sin(latt1) * Math.cos(lat) * Math.cos(lon - lon0));
        return new GeoPosition(x, y,
                GeoPosition.CoordinateType.PROJECTION);
    }

    @Override
    public GeoPosition projectTo(GeoPosition source,
                                 GeoPosition.CoordinateType target) throws Exception {
        if (source.getType() != GeoPosition.CoordinateType.PROJECTION
                || target != GeoPosition.CoordinateType.LATLON) {
            throw new Exception("Projection not yet implemented (from "
                    + source.getType() + " to " + target + " in "
                    + getClass().getName() + ")");
        }
        // Reads x from the longitude slot and y from the latitude slot, matching how project
        // stores them.
        double x = source.getLongitude();
        double y = source.getLatitude();
        double r = Math.sqrt(x * x + y * y);
        // Math.asin yields NaN when r exceeds 1, so points outside the unit disk come back with
        // NaN coordinates.
        double c = Math.asin(r);
        double lat = 0;
        double lon = 0;
        // At the origin the formulas below would divide by r = 0, so the center is returned
        // directly.
        if (r == 0) {
            lat = latt1;
            lon = lon0;
        } else {
            lat = Math.asin(Math.cos(c) * Math.sin(latt1) + (y * Math.sin(c)
                    * Math.cos(latt1) / r));
            // atan2 keeps the quadrant, so the result may lie more than 90 degrees from lon0.
            lon = lon0
                    + Math.atan2((x * Math.sin(c)),
                    ((r * Math.cos(latt1) * Math.cos(c)) - (y * Math
                    .sin(latt1) * Math.sin(c))));
        }
        return new GeoPosition(
                GeoConstants.RAD_TO_DEG * lon, GeoConstants.RAD_TO_DEG * lat,
                GeoPosition.CoordinateType.LATLON);
    }

    @Override
    public void setCenter(GeoPosition newCenter) {
        // A null center is stored as is while latt1 and lon0 keep their previous values;
        // getBoundary and getOutline read center directly.
        center = newCenter;
        if (newCenter != null) {
            latt1 = GeoConstants.DEG_TO_RAD * newCenter.getLatitude();
            lon0 = GeoConstants.DEG_TO_RAD * newCenter.getLongitude();
        }
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Override
    public GeoPosition getCenter() {
        return center;
    }

    @Override
    public ArrayList<GeoPosition> getBoundary() {
        ArrayList<GeoPosition> result = new ArrayList<GeoPosition>();
        // Offsets are added without wrapping, so with center (10,20) the ring is (10,110),
        // (100,20), (10,-70), (-80,20) and back to (10,110).
        result.add(new GeoPosition(center.getLongitude() + 0,
                center.getLatitude() + 90, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude() + 90,
                center.getLatitude() + 0, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude() + 0,
                center.getLatitude() - 90, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude() - 90,
                center.getLatitude() + 0, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude() + 0,
                center.getLatitude() + 90, GeoPosition.CoordinateType.LATLON));

        return result;
    }

    @Override
    public ArrayList<GeoPosition> getWorldBounds() {
        ArrayList<GeoPosition> result = new ArrayList<GeoPosition>();
        // Fixed ring that ignores the center: north pole, 90 east, south pole, 90 west, then the
        // north pole again to close it.
        result.add(new GeoPosition(0, +90, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(+90, 0, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(0, -90, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(-90, 0, GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(0, +90, GeoPosition.CoordinateType.LATLON));
        return result;
    }

    @Override
    public ArrayList<GeoPosition> getOutline() {
        ArrayList<GeoPosition> result = new ArrayList<GeoPosition>();

        // Point 90 degrees north of the center, folded back over the pole if it passes it.
        double lat1 = 90 + center.getLatitude();
        double lon1 = center.getLongitude() - 90;
        if (lat1 > 90) {
            lat1 = 180 - lat1;
            lon1 += 180;
        }
        // Trace for center (30,40): lat1 becomes 50 and lon1 becomes 120, so lat2 = -130 and lon2
        // = 300, which wraps to -60. With center (0,0) the ring equals getWorldBounds.
        double lat2 = lat1 - 180;
        if (lon1 > 180)
            lon1 = -(360 - lon1);
        double lon2 = lon1 + 180;
        if (lon2 > 180)
            lon2 = -(360 - lon2);

        // The first and last points are equal, closing the ring; lon1 and lon2 are used only for
        // the east and west points.
        result.add(new GeoPosition(center.getLongitude(), lat1,
                GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(lon2, center.getLatitude(),
                GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude(), lat2,
                GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(lon1, center.getLatitude(),
                GeoPosition.CoordinateType.LATLON));
        result.add(new GeoPosition(center.getLongitude(), lat1,
                GeoPosition.CoordinateType.LATLON));
        return result;
    }

    @Override
    public boolean isProjected() {
        return false;
    }
}
