/*
 * Converts latitude and longitude in degrees to projection coordinates in radians and back: x
 * comes from longitude minus centerLongitude, y from latitude. Only the LATLON to PROJECTION and
 * PROJECTION to LATLON directions are supported; every other request throws. The boundary is a
 * rectangle 360 degrees wide around the center's longitude, while the world bounds stay fixed at
 * ±180. Both are clipped to latitudes -80 and 85.
 */
package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.model.GeoPosition;
import java.util.ArrayList;

public class LatLonProjection implements Projection
{
    private GeoPosition center = new GeoPosition(0, 0, GeoPosition.CoordinateType.LATLON);
    /**
     * No code here changes this from 0, and setCenter does not touch it, so project and projectTo
     * invert each other with no offset.
     */
    private double centerLongitude = 0;

    public LatLonProjection() { }

    /**
     * The projected x is stored in the longitude slot and y in the latitude slot, which projectTo
     * reads back.
     */
    @Override
    public GeoPosition project(final GeoPosition point) throws Exception {
        if (point.getType() == GeoPosition.CoordinateType.LATLON) {

            double x = GeoConstants.DEG_TO_RAD * (point.getLongitude() - centerLongitude);
            double y = GeoConstants.DEG_TO_RAD * point.getLatitude();

            return new GeoPosition(x, y, GeoPosition.CoordinateType.PROJECTION);
        }
        throw new Exception("Projection not yet implemented (from " + point.getType() + " in " + getClass().getName()+
                ")");
    }

    @Override
    public GeoPosition projectTo(final GeoPosition point, final GeoPosition.CoordinateType type) throws Exception {
        if (point.getType() == GeoPosition.CoordinateType.PROJECTION &&
                type == GeoPosition.CoordinateType.LATLON) {
            double lon = GeoConstants.RAD_TO_DEG * point.getLongitude() + centerLongitude;
            double lat = GeoConstants.RAD_TO_DEG * point.getLatitude();

            return new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON);
        }
        throw new Exception("Projection not yet implemented (from " + point.getType() + " to " + type + " in " +
                getClass().getName() + ")");
    }

    /**
     * The center's latitude is ignored. Example: a center at longitude 20 gives north-west (-160,
     * 85) when negative is true and south-east (200, -80) when it is false.
     */
    private GeoPosition boundaryPoint(final GeoPosition point, boolean negative) {
        double west = point.getLongitude() + -180; //West
        double east = point.getLongitude() + +180; //East

        double southPoleY    = -80.0;
        double northPoleY    = 85.0;

        double lat = (negative) ? northPoleY : southPoleY;
        double lon = (negative) ? west : east;

        return (new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON));
    }

    /**
     * Builds a closed ring of five points, starting at the north-west corner and repeating it at
     * the end, from the two corners around the current center.
     */
    @Override
    public ArrayList<GeoPosition> getBoundary() {
        GeoPosition nw = boundaryPoint(this.center, true); // nw
        GeoPosition se = boundaryPoint(this.center, false); // se

        ArrayList<GeoPosition> coords = new ArrayList<>();
        coords.add(new GeoPosition(nw.getLongitude(), nw.getLatitude(), GeoPosition.CoordinateType.LATLON)); // nw
        coords.add(new GeoPosition(se.getLongitude(), nw.getLatitude(), GeoPosition.CoordinateType.LATLON)); // ne
        coords.add(new GeoPosition(se.getLongitude(), se.getLatitude(), GeoPosition.CoordinateType.LATLON)); // se
        coords.add(new GeoPosition(nw.getLongitude(), se.getLatitude(), GeoPosition.CoordinateType.LATLON)); // sw
        coords.add(new GeoPosition(nw.getLongitude(), nw.getLatitude(), GeoPosition.CoordinateType.LATLON)); // nw

        return coords;
    }

    @Override
    public void setCenter(final GeoPosition point) {
        this.center = point;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    @Override
    public GeoPosition getCenter() {
        return center;
    }

    /**
     * Same latitude limits as getBoundary but fixed at ±180 longitude, regardless of the center.
     */
    @Override
    public ArrayList<GeoPosition> getWorldBounds() {
        double southPoleY    = -80.0;
        double northPoleY    = 85.0;

        double west          = -180.0; //West
        double east          = +180.0; //East

        ArrayList<GeoPosition> points = new ArrayList<>();

        points.add(new GeoPosition(west, northPoleY, GeoPosition.CoordinateType.LATLON));
        points.add(new GeoPosition(east, northPoleY, GeoPosition.CoordinateType.LATLON));
        points.add(new GeoPosition(east, southPoleY, GeoPosition.CoordinateType.LATLON));
        points.add(new GeoPosition(west, southPoleY, GeoPosition.CoordinateType.LATLON));
        points.add(new GeoPosition(west, northPoleY, GeoPosition.CoordinateType.LATLON));

        return points;
    }

	/**
	 * Same ring as getBoundary, so it also follows the center.
	 */
	@Override
	public ArrayList<GeoPosition> getOutline() {
		return getBoundary();
	}

	@Override
	public boolean isProjected() {
		return false;
	}
}
