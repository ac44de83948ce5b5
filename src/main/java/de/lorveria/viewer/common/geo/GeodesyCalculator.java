package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.model.GeoPosition;

/**
 * A class for calculating distances, bearings and positions along routes.
 * Great Circle, aka Orthodrome, and Rhumb line calculations are supported, both of which assume that the Earth is a sphere.
 */
public class GeodesyCalculator {

    /**
     * rhumbSlope returns plus or minus this value for points on one meridian. Every caller treats
     * an absolute slope at or above it as meridian travel, so both sides must use this same
     * constant.
     */
    private static final double SLOPE_THRESHOLD = 1200; // Slopes larger than this are considered to be infinite.
    /**
     * The rhumb-line code relies on this projection turning constant-bearing routes into straight
     * lines. It treats projected longitudes as radians, wrapping them at plus or minus pi.
     */
    private Projection projection = new MercatorProjection();

    /**
     * Gets the distance between two points, either along the orthodrome or loxodrome.
     * @param pointA First point
     * @param pointB Second point ( order is not important )
     * @param routeType RouteType specifier.
     * @return Length of route between the two points, in nautical miles (which is the same as minutes of latitude)
     */
    public double distance(GeoPosition pointA, GeoPosition pointB, GeoConstants.RouteType routeType) throws Exception {
        return  routeType == GeoConstants.RouteType.GC ?
                greatCircleNauticalMiles(pointA, pointB) : rhumbDistance(pointA, pointB);
    }

    /**
     * Gets the length between two points in nautical miles.
     * @param pointA First Point
     * @param pointB Second point ( order is not important )
     * @return Length of route between the two points, in nautical miles (which is the same as minutes of latitude)
     */
    public double greatCircleDistance(GeoPosition pointA, GeoPosition pointB) throws Exception {
        return greatCircleNauticalMiles(pointA, pointB);
    }

    /**
     * Gets the geoposition that is the specified distance along the shortest route between two points.
     * @param pointA Starting point
     * @param pointB Another point, used only to indicate the initial direction of travel.
     * @param distance Distance along the route. This value can be greater than the distance between pointA and pointB.
     * @return Position along the GreatCircle route corresponding to the specified distance.
     * @throws Exception
     */
    public GeoPosition pointAtDistance(GeoPosition pointA, GeoPosition pointB, double distance) throws Exception {
        return pointAlongGreatCircle(pointA, pointB, distance);
    }

    /**
     * Gets the point along a route, either along the Orthodrome or Loxodrome, for the given distance.
     * @param pointA Starting point
     * @param pointB Another point, used only to indicate the initial direction of travel.
     * @param distance Distance along the route. This value can be greater than the distance between pointA and pointB.
     * @param routeType RouteType specification of Great Circle or Rhumb Line
     * @return If Great Circle is specified, the geoposition that is the specified distance along the shortest route between pointA and pointB.
     * @return If Rhumb Line is specified, the geoposition that is the specified distance along the Loxodrome between pointA and pointB
     * @throws Exception
     */
    public GeoPosition pointAtDistance(GeoPosition pointA, GeoPosition pointB, double distance, GeoConstants.RouteType routeType) throws Exception {
        return  routeType == GeoConstants.RouteType.GC ?
                pointAlongGreatCircle(pointA, pointB, distance) : pointAlongRhumbLine(pointA, pointB, distance);
    }

    /**
     * Calculates the initial bearing along a particular route, either the Loxodrome or the Orthodrome.
     * @param pointA Starting point
     * @param pointB Destination point
     * @param routeType RouteType specification of Great Circle or Rhumb Line
     * @return Initial bearing along either route
     * @throws Exception
     */
    public double bearing(GeoPosition pointA, GeoPosition pointB, GeoConstants.RouteType routeType) throws Exception {
        return  routeType == GeoConstants.RouteType.GC ?
                greatCircleBearing(pointA, pointB) : rhumbBearing(pointA, pointB);
    }

    /**
     * Gets the destination point when a start point, azimuth and distance is specified
     * @param distance in nm
     * @param azimuth in radians
     * @param longitude in radians
     * @param latitude in radians
     * @return destination geoposition
     */
    public GeoPosition destinationPoint(double distance, double azimuth, double longitude, double latitude) {
        // Converts nautical miles to a central angle: 60 nm is one degree, about 0.01745 radians.
        double angularDistance = GeoConstants.RADIANS_PER_MINUTE * distance;

        double lat2 = Math.asin(  Math.sin(latitude) * Math.cos(angularDistance) +
                Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(azimuth));
        double lng2 = longitude;
        // Due north or due south leaves the longitude unchanged, so the acos step is skipped
        // there.
        if (azimuth != Math.PI && azimuth != 0.0) {
            double foo = (Math.cos(angularDistance) - Math.sin(latitude) * Math.sin(lat2)) /
                    (Math.cos(latitude) * Math.cos(lat2));
            lng2 = longitude + Math.signum(Math.sin(azimuth)) * Math.acos(foo);
            // NaN is the only value unequal to itself. acos gives NaN when rounding pushes foo
            // just outside [-1, 1], and then the start longitude is kept.
            if (lng2 != lng2) {
                // Probably a missed NAN.
                if (Math.acos(  foo ) != Math.acos (  foo )) {
                    lng2 = longitude;
                }
            }
        }
        double longitudeDegrees = GeoConstants.RAD_TO_DEG * lng2;
        double latitudeDegrees = GeoConstants.RAD_TO_DEG * lat2;
        // Both ends are wrapped, for example -190 becomes 170 and 190 becomes -170.
        if ( longitudeDegrees < -180) {longitudeDegrees += 360;}
        else if ( longitudeDegrees > 180) {longitudeDegrees -= 360;}
        return new GeoPosition( longitudeDegrees, latitudeDegrees, GeoPosition.CoordinateType.LATLON );
    }

    private double greatCircleNauticalMiles(GeoPosition pointA, GeoPosition pointB) throws Exception {
        assert(pointA.getKind() == GeoPosition.CoordinateType.LATLON && pointB.getKind() == GeoPosition.CoordinateType.LATLON);
        double longitudeA = toRadians(pointA.getLongitude());
        double latitudeA  = toRadians(pointA.getLatitude());
        double longitudeB = toRadians(pointB.getLongitude());
        double latitudeB  = toRadians(pointB.getLatitude());
        // check if the both points lies at the same position.
        if (longitudeA == longitudeB && latitudeA == latitudeB) return 0;

        // Reached only for distinct points, since identical ones return 0 above. That spares acos
        // an argument that rounding could push past 1.
        double centralAngle = angularDistance(longitudeA, latitudeA, longitudeB, latitudeB);
        // Central angle times minutes per radian: 1 radian is about 3437.7 nm.
        return GeoConstants.MINUTES_PER_RADIAN * centralAngle;
    }

    private double rhumbDistance(GeoPosition pointA, GeoPosition pointB) {
        double slope = rhumbSlope(pointA, pointB);
        // Check if there are two identical points
        if (pointA.getLongitude() == pointB.getLongitude() &&
                pointA.getLatitude() == pointB.getLatitude()) {
            return 0;
        }

        // A zero slope, or NaN, is treated as travel along a parallel.
        if (slope == 0.0 || slope != slope) { // Second check for NaN.
            // We travel along a parallel of latitude.
            double deltaLongitude;
            deltaLongitude = Math.abs(pointB.getLongitude() - pointA.getLongitude());
            // Takes the shorter way round, e.g. 350 degrees apart becomes 10.
            if (deltaLongitude > 180) {
                deltaLongitude = 360 - deltaLongitude;
            }
            // Along a parallel a degree of longitude shrinks with cos(latitude): 10 degrees at 60
            // N is 60 * 10 * 0.5 = 300 nm.
            return  GeoConstants.MINUTES_PER_DEGREE * Math.abs (deltaLongitude * Math.cos(toRadians(pointA.getLatitude())));
        }
        // Near-vertical slopes count as meridian travel, which avoids dividing by a cosine near
        // zero below.
        if (Math.abs(slope) >= SLOPE_THRESHOLD) {
            // Moving along a meridian
            return GeoConstants.MINUTES_PER_DEGREE * Math.abs(pointB.getLatitude() - pointA.getLatitude());
        }
        double angle = rhumbAngle(pointA, pointB, slope);
        if (angle < Math.PI) {
            // Distance is the latitude change over the cosine of the bearing: 1 degree at bearing
            // 60 degrees gives 60 / 0.5 = 120 nm.
            return GeoConstants.MINUTES_PER_DEGREE * Math.abs((pointB.getLatitude() - pointA.getLatitude()) / Math.cos(angle));
        }
        return GeoConstants.MINUTES_PER_DEGREE * Math.abs((pointB.getLatitude() - pointA.getLatitude()) / Math.cos(2 * Math.PI - angle));
    }

    /**
     * Nautical miles per degree of longitude at a latitude given in degrees, e.g. 30 at 60
     * degrees.
     */
    public double minutesPerLongitude(double latitude) {
        return GeoConstants.MINUTES_PER_DEGREE * Math.cos(toRadians(latitude));
    }

    // This method returns the angle from pointA to pointB, along a route of
    // constant bearing - the Loxodrome.
    double rhumbBearing(GeoPosition pointA, GeoPosition pointB) {
        // With equal latitudes the slope is 0, and rhumbAngle would always answer east. So the
        // great-circle bearing decides between east (pi/2) and west (3 pi/2).
        if (pointA.getLatitude() == pointB.getLatitude()) {
            // either exactly toward the east or west
            try {
                double gcBearing = greatCircleBearing(pointA, pointB);
                if (gcBearing >= 0 && gcBearing < Math.PI) {
                    return Math.PI/2;
                }
                return 3*Math.PI/2;
            } catch (Exception ignore) {} // Not expected to happen.
        }
        // Also reached if greatCircleBearing throws above.
        double slope  = rhumbSlope(pointA, pointB);
        return rhumbAngle(pointA, pointB, slope);
    }

    /**
     * Turns a Mercator slope into a compass bearing in radians, clockwise from north, within (0, 2
     * pi). The sign of the latitude change picks the quadrant, and zero counts as northward. Slope
     * 1 gives pi/4 heading north and 5 pi/4 heading south.
     */
    private double rhumbAngle(GeoPosition pointA, GeoPosition pointB, double slope) {
        double angle = Math.atan(slope);
        double deltaLatitude    = Math.signum(pointB.getLatitude() - pointA.getLatitude());
        double result;
        if (angle >= 0) {
            if (deltaLatitude < 0) {
                result = 3.0 * Math.PI / 2.0 - angle;
            } else {
                result = Math.PI / 2.0 - angle;
            }
        } else {
            if (deltaLatitude < 0) {
                result = Math.PI / 2.0 - angle;
            } else {
                result = 3.0 * Math.PI / 2.0 - angle;
            }
        }
        return result;
    }

    double rhumbSlope(GeoPosition pointA, GeoPosition pointB) {
        double slope = 0;
        try {
            // First, take care of points on the same meridian.
            if (isClose(pointA.getLongitude(), pointB.getLongitude())) {
                // Same meridian gives plus or minus SLOPE_THRESHOLD, or 0 when the latitudes are
                // equal too. isClose compares degrees here.
                return Math.signum(pointB.getLatitude() - pointA.getLatitude()) * SLOPE_THRESHOLD;
            }
            GeoPosition mercatorPointA = projection.project(pointA);
            GeoPosition mercatorPointB = projection.project(pointB);
            double beta = mercatorPointB.getLongitude();
            // Shifts B by a full turn when the projected longitudes are more than pi apart, so the
            // slope follows the shorter way across the date line.
            if (Math.abs(beta - mercatorPointA.getLongitude()) > Math.PI) {
                // Take care of international date line
                if (beta > mercatorPointA.getLongitude()) {
                    beta -= 2* Math.PI;
                } else {
                    beta += 2* Math.PI;
                }
            }
            slope = (mercatorPointB.getLatitude() - mercatorPointA.getLatitude()) /
                    (beta - mercatorPointA.getLongitude());
        } catch (Exception e) {
            // On failure the slope stays 0, which callers treat as travel along a parallel.
            e.printStackTrace();  // Shouldn't get here.
        }
        return slope;
    }

    // This method will return a position along the Loxodrome of a specified distance from pointA, along
    // a route toward pointB. The route goes along pointB regardless of whether pointB is beyond or short of destination.
    private GeoPosition pointAlongRhumbLine(GeoPosition pointA, GeoPosition pointB, double distance) {
        // Swaps the ends so that pointA is the western end along the shorter way round, and
        // measures from B as total minus distance. The swapped call never swaps again. A distance
        // beyond the total gives a negative remainder, which runs past pointB.
        if (pointA.getLongitude() > pointB.getLongitude()) {
            if (pointA.getLongitude() - pointB.getLongitude() < 180.0) {
                return pointAlongRhumbLine(pointB, pointA, rhumbDistance(pointA, pointB) - distance);
            }
        } else if (pointA.getLongitude() < pointB.getLongitude()) {
            if (pointA.getLongitude() - pointB.getLongitude() < -180.0) {
                return pointAlongRhumbLine(pointB, pointA, rhumbDistance(pointA, pointB) - distance);
            }
        } // A shorter way around the world...
        double slope = rhumbSlope(pointA, pointB);
        if (isClose(slope, 0.0) || slope != slope  ) {
            // We traverse along a parallel of latitude
            double increment;
            if ((Math.abs(pointA.getLongitude() - pointB.getLongitude()) > 180.0) && (pointB.getLongitude() > pointA.getLongitude())) {
                increment = -1;
            } else {
                increment = 1;
            }
            // Degrees of longitude per nautical mile at this latitude: 300 nm at 60 degrees is 300
            // / 30 = 10 degrees.
            double newLongitude = pointA.getLongitude() + increment*distance / (GeoConstants.MINUTES_PER_DEGREE * Math.cos(toRadians(pointA.getLatitude())));
            if ( newLongitude > 180) { newLongitude -= 360;}
            else if (newLongitude < -180) { newLongitude += 360; }
            return new GeoPosition(newLongitude, pointA.getLatitude(), GeoPosition.CoordinateType.LATLON );
        }
        if (Math.abs(slope) >= SLOPE_THRESHOLD) {
            // Moving toward, or away from a pole. We continue along a meridian
            double increment;
            increment = Math.signum(pointB.getLatitude() - pointA.getLatitude());
            return new GeoPosition(
                    pointA.getLongitude(),
                    pointA.getLatitude() + increment * distance / GeoConstants.MINUTES_PER_DEGREE,
                    GeoPosition.CoordinateType.LATLON
            );
        }
        double angle = Math.atan(slope);
        // Travel is now eastward, so sin(atan(slope)) carries the sign of the latitude change.
        // Slope 1 and 60 nm give about 0.707 degrees north.
        double deltaLatitude    = distance * Math.sin(angle) / GeoConstants.MINUTES_PER_DEGREE;
        // Only the projected latitude of this point is read below.
        GeoPosition p2 = new GeoPosition(0.0, pointA.getLatitude() + deltaLatitude, GeoPosition.CoordinateType.LATLON);
        try {
            GeoPosition projectedP2 = projection.project(p2);
            GeoPosition projectedPoint = projection.project(pointA);
            // On the straight Mercator line, the longitude change is the projected latitude change
            // divided by the slope.
            double deltaLongitude  = (projectedP2.getLatitude() - projectedPoint.getLatitude()) / slope;
            double newLongitude = projectedPoint.getLongitude() + deltaLongitude;
            // Wraps the projected longitude, in radians, back into [-pi, pi].
            if  (newLongitude < -Math.PI)  { newLongitude += 2*Math.PI; }
            else if (newLongitude >  Math.PI)  { newLongitude -= 2*Math.PI; }
            GeoPosition projectedResult = new GeoPosition( newLongitude, projectedP2.getLatitude(), GeoPosition.CoordinateType.PROJECTION);
            p2 = projection.projectTo( projectedResult, GeoPosition.CoordinateType.LATLON );
        } catch (Exception e) {
            // If projecting fails, p2 is returned as built above, at longitude 0.
            e.printStackTrace();
        }
        return p2;
    }

    // This method returns the angle from pointA to pointB along a great circle
    // route
    private double greatCircleBearing(GeoPosition pointA, GeoPosition pointB) throws Exception {
        // Take care of international date line
        if (pointA.getLongitude() > 0 && pointB.getLongitude() < 0) {
            // Eastward across the date line, both points move 180 degrees away from it. This keeps
            // their longitude difference, so the recursive call sees no crossing and returns.
            // Example: 170 and -170 become -10 and 10.
            if (pointB.getLongitude() + 360 - pointA.getLongitude() < 180.0) {
                // We cross IDL to the east
                GeoPosition pointBBehind = new GeoPosition(pointB.getLongitude()  + 180, pointB.getLatitude(), pointB.getKind());
                GeoPosition pointABehind = new GeoPosition(pointA.getLongitude()  - 180, pointA.getLatitude(), pointA.getKind());
                return greatCircleBearing( pointABehind, pointBBehind);
            }
        }
        double longitudeA = toRadians(pointA.getLongitude());
        double latitudeA  = toRadians(pointA.getLatitude());
        double longitudeB = toRadians(pointB.getLongitude());
        double latitudeB  = toRadians(pointB.getLatitude());
        return initialBearing(longitudeA, latitudeA, longitudeB, latitudeB);
    }

    private boolean isClose(double a, double b) {
        return Math.abs(a - b) < 0.0000001;
    }

    // This method will return a position along the Orthodrome of a specified distance from pointA, along
    // a route toward pointB.
    private GeoPosition pointAlongGreatCircle(GeoPosition pointA, GeoPosition pointB, double distance) throws Exception {
        // Swaps so that pointA is the western end, measuring from B as total minus distance. The
        // swapped call never swaps again.
        if (pointA.getLongitude() > pointB.getLongitude()) {
            return pointAlongGreatCircle(pointB, pointA, greatCircleNauticalMiles(pointA, pointB) - distance);
        }
        double bearing = greatCircleBearing(pointA, pointB);
        // destinationPoint takes longitude before latitude, both in radians.
        return destinationPoint(distance, bearing, toRadians(pointA.getLongitude()), toRadians(pointA.getLatitude()));
    }

    private boolean isSameLongitude(double lonA, double latA, double lonB, double latB) {
        return isClose(lonA, lonB);
    }

    private double angularDistance(double lonA, double latA, double lonB, double latB) {
        // Near one meridian the central angle is just the latitude difference, which sidesteps
        // acos rounding. isClose compares radians here.
        if (isSameLongitude(lonA, latA, lonB, latB)) {
            // They lie (almost) on the same meridian
            return Math.abs(latB - latA);
        }
        // Spherical law of cosines, e.g. two equator points 90 degrees apart give pi/2.
        return Math.abs(Math.acos(Math.sin(latA) * Math.sin(latB) + Math.cos(latA) * Math.cos(latB) * Math.cos(lonB - lonA)));
    }

    private double initialBearing(double lonA, double latA, double lonB, double latB) {
        // Along a meridian the bearing is 0 for north and pi for south. Identical points give pi.
        if (isSameLongitude(lonA, latA, lonB, latB)) {
            // Heading exactly along a meridian
            return latA < latB ? 0 : toRadians(180);
        }
        double distance = angularDistance(lonA, latA, lonB, latB);
        // acos yields 0..pi, the bearing toward a destination to the east.
        double tc = Math.acos(
                (Math.sin(latB) - Math.sin(latA) * Math.cos(distance))
                        /
                        (Math.cos(latA) * Math.sin(distance))
        );
        // Mirrors the bearing for a westward destination, either the long way round or directly.
        // At most one test holds, since the first implies lonB > lonA.
        if (lonB - lonA > Math.PI) {
            tc = toRadians(360) - tc;
        }
        if (lonA > lonB) {
            tc = toRadians(360) - tc;
        }
        return tc;
    }

    /**
     * Wraps by at most one turn, e.g. 190 becomes -170 before conversion. Inputs beyond plus or
     * minus 540 stay out of range.
     */
    public double toRadians(double degrees) {
        if (degrees > 180) {
            return GeoConstants.DEG_TO_RAD * (degrees - 360);
        } else if (degrees < -180) {
            return GeoConstants.DEG_TO_RAD * (degrees + 360);
        }
        return GeoConstants.DEG_TO_RAD * degrees;
    }

}
