/*
 * Checks GeodesyCalculator distances, bearings and intermediate points for great-circle (GC) and
 * rhumb-line (RL) routes. Distances are in nautical miles, so one degree of latitude or of equator
 * is 60. Bearings are returned in radians and converted to degrees here.
 */
package de.lorveria.viewer.common.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.geo.GeoConstants.RouteType;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import org.junit.jupiter.api.Test;

class GeodesyCalculatorTest {
    private final GeodesyCalculator calc = new GeodesyCalculator();

    private static GeoPosition at(double lon, double lat) {
        return new GeoPosition(lon, lat, CoordinateType.LATLON);
    }

    @Test
    void distancesAlongMeridianAndEquatorAreMinutesOfArc() throws Exception {
        assertEquals(60.0, calc.distance(at(10, 54), at(10, 55), RouteType.GC), 0.01);
        assertEquals(60.0, calc.distance(at(10, 54), at(10, 55), RouteType.RL), 0.01);
        // Ten degrees along the equator is 10 × 60 = 600 nm.
        assertEquals(600.0, calc.distance(at(0, 0), at(10, 0), RouteType.RL), 0.01);
    }

    @Test
    void greatCircleIsShorterThanRhumbLineAwayFromEquator() throws Exception {
        double gc = calc.distance(at(-5, 50), at(-70, 42), RouteType.GC);
        double rl = calc.distance(at(-5, 50), at(-70, 42), RouteType.RL);
        // A GC route between 50N and 42N is shorter than the RL route. The next assertion expects
        // 116.8 nm for Kiel to Copenhagen, which at 1852 m per nautical mile is the 216 km in the
        // comment.
        assertTrue(gc < rl, gc + " < " + rl);
        // Kiel to Copenhagen, about 216 km apart
        assertEquals(116.8, calc.distance(at(10.14, 54.32), at(12.57, 55.68), RouteType.GC), 0.5);
    }

    /**
     * Converts the radian result to degrees so expectations can be written as compass bearings.
     */
    private double bearingDegrees(GeoPosition a, GeoPosition b, RouteType type) throws Exception {
        // bearings come in radians; the voyage code converts them with 180 / PI
        return calc.bearing(a, b, type) * 180 / Math.PI;
    }

    @Test
    void bearingsDependOnRouteType() throws Exception {
        // Due north along a meridian is bearing 0.
        assertEquals(0.0, bearingDegrees(at(10, 54), at(10, 56), RouteType.GC), 0.01);
        assertEquals(90.0, bearingDegrees(at(0, 0), at(20, 0), RouteType.RL), 0.01);
        // heading east at 60N, the great circle starts north of east while the rhumb line keeps 90
        assertEquals(90.0, bearingDegrees(at(0, 60), at(20, 60), RouteType.RL), 0.01);
        assertTrue(bearingDegrees(at(0, 60), at(20, 60), RouteType.GC) < 85.0);
        // Due west along the equator is 270, so bearings are kept in 0..360 rather than given as
        // negative values.
        assertEquals(270.0, bearingDegrees(at(20, 0), at(0, 0), RouteType.RL), 0.01);
    }

    @Test
    void pointAtDistanceFollowsTheRoute() throws Exception {
        // 60 nm north along a meridian from 54N reaches 55N with the longitude unchanged.
        GeoPosition p = calc.pointAtDistance(at(10, 54), at(10, 60), 60.0, RouteType.RL);
        assertEquals(10.0, p.getLongitude(), 1e-6);
        assertEquals(55.0, p.getLatitude(), 1e-3);
        // 300 nm along the equator is 300 / 60 = 5 degrees of longitude.
        GeoPosition q = calc.pointAtDistance(at(0, 0), at(20, 0), 300.0, RouteType.GC);
        assertEquals(5.0, q.getLongitude(), 1e-3);
        assertEquals(0.0, q.getLatitude(), 1e-6);
    }
}
