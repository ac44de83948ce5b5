/*
 * Converts longitude/latitude positions to spherical Mercator coordinates in radians and back, and
 * describes the drawable area as closed rings of corner positions. project accepts only LATLON
 * input and projectTo only the PROJECTION-to-LATLON case; every other combination throws. The
 * boundary ring follows the center given to setCenter, while the world bounds are fixed.
 */
package de.lorveria.viewer.common.geo;

import java.util.ArrayList;

import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

public class MercatorProjection implements Projection {

    /**
     * Center read by getBoundary; stays at (0, 0) until setCenter replaces it.
     */
    private GeoPosition center = new GeoPosition(0, 0,
                                    GeoPosition.CoordinateType.LATLON);
    /**
     * Subtracted in project and added back in projectTo, so the two stay inverse for any value.
     */
    private double lonOffset = 0;

    @Override
    public GeoPosition project(GeoPosition c) throws Exception {
        double x, y;
        if (c.getType() == GeoPosition.CoordinateType.LATLON) {
	    	x = (GeoConstants.DEG_TO_RAD * (c.getLongitude() - lonOffset));
	    	// x is the longitude in radians and y = ln(tan(pi/4 + latitude/2)); latitude 0 gives y
	    	// 0, latitude 85 gives about 3.13, and y grows without limit toward the poles.
	    	y = Math.log(Math.tan((0.78539816339744827900) + (GeoConstants.DEG_TO_RAD * c.getLatitude()) / 2));
            return new GeoPosition(x, y, GeoPosition.CoordinateType.PROJECTION);
        }
        throw new Exception("Projection not yet implemented (from "
                + c.getType() + " in " + this.getClass().getName() + ")");
    }

    @Override
    public GeoPosition projectTo(GeoPosition c, GeoPosition.CoordinateType t) throws Exception {
        double x, y;
        if (c.getType() == GeoPosition.CoordinateType.PROJECTION && t == GeoPosition.CoordinateType.LATLON){
	    	x = (GeoConstants.RAD_TO_DEG * c.getLongitude() + lonOffset);
	    	// Inverse of project: latitude = atan(sinh(y)) in degrees, so y 3.13 gives back about
	    	// 85.
	    	y = GeoConstants.RAD_TO_DEG * Math.atan(Math.sinh(c.getLatitude()));
            return new GeoPosition(x, y, GeoPosition.CoordinateType.LATLON);
        }
        throw new Exception("Projection not yet implemented (from "
                + c.getType() + " to "+t+" in " + this.getClass().getName() + ")");
    }

    /**
     * The north corner lies 180 degrees west of the center at latitude 85, the south corner 180
     * degrees east at latitude -80.
     */
    private GeoPosition boundaryCorner(GeoPosition c, boolean isNorth) {
    	double westLon = c.getLongitude() + -180;
    	double eastLon = c.getLongitude() + 180;
        double lat = isNorth ? 85 : -80;
        double longitude = isNorth ? westLon : eastLon;
        return new GeoPosition(longitude, lat, GeoPosition.CoordinateType.LATLON);
    }

    @Override
    public ArrayList<GeoPosition> getBoundary() {
        // With the default center the ring runs (-180, 85), (180, 85), (180, -80), (-180, -80) and
        // back to the start, the same as getWorldBounds; a center at longitude 30 shifts it to
        // span -150 to 210.
        GeoPosition ne = boundaryCorner(center, true);
        GeoPosition sw = boundaryCorner(center, false);
        ArrayList<GeoPosition> ret = new ArrayList<GeoPosition>();
        ret.add(new GeoPosition(ne.getLongitude(), ne.getLatitude(), CoordinateType.LATLON));
        ret.add(new GeoPosition(sw.getLongitude(), ne.getLatitude(), CoordinateType.LATLON));
        ret.add(new GeoPosition(sw.getLongitude(), sw.getLatitude(), CoordinateType.LATLON));
        ret.add(new GeoPosition(ne.getLongitude(), sw.getLatitude(), CoordinateType.LATLON));
        ret.add(new GeoPosition(ne.getLongitude(), ne.getLatitude(), CoordinateType.LATLON));
        return ret;
    }

    @Override
    public void setCenter(GeoPosition position) {
        this.center = position;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    @Override
    public GeoPosition getCenter() {
        return this.center;
    }

    @Override
    public ArrayList<GeoPosition> getWorldBounds() {
        // Fixed closed ring from -180 to 180 longitude and from 85 to -80 latitude, independent of
        // the center.
        ArrayList<GeoPosition> ret = new ArrayList<GeoPosition>();
        ret.add(new GeoPosition(-180, 85, CoordinateType.LATLON));
        ret.add(new GeoPosition(180, 85, CoordinateType.LATLON));
        ret.add(new GeoPosition(180, -80, CoordinateType.LATLON));
        ret.add(new GeoPosition(-180, -80, CoordinateType.LATLON));
        ret.add(new GeoPosition(-180, 85, CoordinateType.LATLON));
        return ret;
    }

    @Override
    public ArrayList<GeoPosition> getOutline() {
        return this.getBoundary();
    }

    @Override
    public boolean isProjected() {
        return true;
    }

}
