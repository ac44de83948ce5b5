/*
 * Shared conversion factors, plus an enum for the two route kinds a caller can choose: GC selects
 * great-circle calculations and any other value selects rhumb-line ones.
 */
package de.lorveria.viewer.common.geo;

/**
 * Constants for geodesic calculations.
 */
public class GeoConstants {
    public enum RouteType {
        GC,
        RL
    }
    public static final double DEG_TO_RAD                = Math.PI / 180;
    public static final double RAD_TO_DEG                = 180 / Math.PI;
    public static final double MINUTES_PER_DEGREE        = 60;
    public static final double EARTH_RADIUS              = 6378137 ; // Defined by WGS84.
    /**
     * Equals 10800 divided by pi; RADIANS_PER_MINUTE is its reciprocal.
     */
    public static final double MINUTES_PER_RADIAN        = 3437.746770784939;
    public static final double RADIANS_PER_MINUTE        = 0.0002908882086657216;
}
