/*
 * Checks the voyages that Voyage.recalculate produces: on the Kiel Bay route without weather, for
 * a multi-point product with reported fuel, and through the demo weather. Each test builds a
 * voyage through FxTestSupport, recalculates it with track, and reads back track points, distance,
 * times, costs or weather messages. The DataRegistry singleton is the shared state. The calm and
 * cost tests clear it so that no forecast alters speed, the weather test loads it, and tearDown
 * clears it after all tests. The cost test changes the product in AppSettings and sets it back in
 * finally.
 */
package de.lorveria.viewer.fx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.messages.Message2;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VoyageTest {

    /**
     * One hour in milliseconds; track timestamps are epoch milliseconds.
     */
    static final long HOUR = 3600000L;
    /** 2026-12-01T06:00Z */
    static final long DEPARTURE = 1796104800000L;

    @BeforeAll
    static void setUp() {
        // Settings and the speed profile must be installed before any voyage is recalculated.
        FxTestSupport.init();
    }

    @AfterAll
    static void tearDown() {
        DataRegistry.getInstance().clear();
    }

    /**
     * Recalculates and returns the recalculated route's points, which include midpoints and the
     * split stop points. getBaseRoute still gives the route as built.
     */
    static List<Waypoint> track(Voyage voyage) {
        voyage.recalculate(FxTestSupport.BUNDLE, FxTestSupport.utcFormat());
        return voyage.getRoute().getList();
    }

    /**
     * Sums the great-circle leg lengths of the route as given, which is the total distance each
     * voyage must report.
     */
    static double routeLength(Route route) throws Exception {
        GeodesyCalculator geo = new GeodesyCalculator();
        double d = 0;
        for (int i = 0; i + 1 < route.getList().size(); i++) {
            d += geo.distance(route.getList().get(i).getCoordinate(), route.getList().get(i + 1).getCoordinate(), GeoConstants.RouteType.GC);
        }
        return d;
    }

    /**
     * Returns the first track point with exactly that name; a missing name makes orElseThrow throw
     * NoSuchElementException.
     */
    static FeaturedWaypoint named(List<Waypoint> track, String name) {
        return (FeaturedWaypoint) track.stream().filter(w -> w.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void calmVoyageRunsAtBaseSpeedOnHourlyStepsAndIdleTimeDelaysArrival() throws Exception {
        // With an empty registry no point has weather, so every speed stays at the base speed.
        DataRegistry.getInstance().clear();
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(2.0), DEPARTURE, 10.0);
        List<Waypoint> track = track(voyage);
        double length = routeLength(voyage.getBaseRoute());

        FeaturedWaypoint start = (FeaturedWaypoint) track.get(0);
        assertEquals("A", start.getName());
        assertEquals(DEPARTURE, start.getTimestamp());
        for (Waypoint w : track) {
            FeaturedWaypoint p = (FeaturedWaypoint) w;
            // Points without an origin are the midpoints that the calculation inserts.
            if (p.getOrigin() == null) {
                assertEquals(0, p.getTimestamp() % HOUR, "midpoints lie on the hourly grid");
            }
            if (p.getSpeed() != null) {
                assertEquals(10.0, p.getSpeed(), 1e-9);
            }
        }
        // The idle time splits B into an arrival point and a departure point, each named B plus
        // the bundle's suffix.
        FeaturedWaypoint arrival = named(track, "B " + FxTestSupport.BUNDLE.getString("voyage.wp.arrival"));
        FeaturedWaypoint departure = named(track, "B " + FxTestSupport.BUNDLE.getString("voyage.wp.departure"));
        // 30 nm at 10 kn takes 3 h, checked within one second.
        assertEquals(DEPARTURE + 3 * HOUR, arrival.getTimestamp(), 1000, "30 nm at 10 kn");
        // The stop lasts exactly the two idle hours passed to route.
        assertEquals(2 * HOUR, departure.getTimestamp() - arrival.getTimestamp());
        assertEquals(length, voyage.getTotalDistance(), 1e-6);
        // About 64.8 nm at 10 kn takes about 6.48 h, rounded to milliseconds, plus 2 h idle, so
        // the ETA is about 8.48 h after departure.
        long eta = DEPARTURE + Math.round(length / 10.0 * HOUR) + 2 * HOUR;
        assertEquals(eta, voyage.getEndTimestamp(), 1000);
        // The average speed includes the stop: about 64.8 nm / 8.48 h ≈ 7.6 kn, not 10.
        assertEquals(length / ((eta - DEPARTURE) / (double) HOUR), voyage.getNextAverageSpeed(), 1e-3);

        Voyage noStop = FxTestSupport.voyage(FxTestSupport.route(null), DEPARTURE, 10.0);
        track(noStop);
        // The same route without idle time ends two hours earlier.
        assertEquals(2 * HOUR, voyage.getEndTimestamp() - noStop.getEndTimestamp(), 1000);
    }

    /**
     * Recalculates, then keeps only messages in the voyage-weather category.
     */
    static List<Message2> weatherWarnings(Voyage voyage) {
        track(voyage);
        return voyage.getMessageList().getMessages().stream().filter(m -> m.getCategory() == Message2.Category.VOYAGE_WEATHER).collect(Collectors.toList());
    }

    @Test
    void multiPointCostsTakeEachFuelFromItsLastReportAndCountDaysOf24Hours() throws Exception {
        DataRegistry.getInstance().clear();
        // The product type is a global setting, so finally sets it back to null even when an
        // assertion fails.
        AppSettings.getInstance().setProduct(AppSettings.ProductType.MP_WW);
        try {
            // open sea, outside every ECA: A reports both fuels, B HFO only, C MGO only
            Route route = new Route("Atlantic");
            // All points lie on 30° N, one degree of longitude apart, and the reported points
            // carry fixed times 10 hours apart.
            route.add(report("A", -30.0, DEPARTURE, 500.0, 100.0));
            route.add(report("B", -29.0, DEPARTURE + 10 * HOUR, 470.0, null));
            route.add(report("C", -28.0, DEPARTURE + 20 * HOUR, null, 95.0));
            // D is a plain waypoint with no report, reached by calculation after C.
            route.add(new Waypoint("D", new GeoPosition(-27.0, 30.0, GeoPosition.CoordinateType.LATLON)));
            Voyage voyage = FxTestSupport.voyage(route, DEPARTURE, 10.0);
            // A flat profile with 24 per day at both 5 and 15 kn, so any speed burns 24 a day.
            voyage.setConsumptionProfile(new ConsumptionProfile(new JsonObject("{\"name\":\"flat\",\"values\":["
                    + "{\"knots\":5.0,\"consumption\":24.0,\"type\":\"DEFAULT\"},{\"knots\":15.0,\"consumption\":24.0,\"type\":\"DEFAULT\"}]}")));
            List<Waypoint> track = track(voyage);

            // Milliseconds from B's report to the last track point.
            long fromB = ((FeaturedWaypoint) track.get(track.size() - 1)).getTimestamp() - (DEPARTURE + 10 * HOUR);
            // 100 MGO reported at A minus 95 reported at C.
            assertEquals(5.0, voyage.getMgoCost(), 1e-6, "MGO burnt between the reports of A and C");
            // HFO is 500 at A minus 470 at B, giving 30, and the 5 MGO is added. After B, 24 a day
            // is prorated over fromB; for example, 12 h after B adds 12.
            assertEquals(30.0 + 5.0 + 24.0 * fromB / (24 * HOUR), voyage.getTotalCost(), 1e-6,
                    "reported fuel, then 24 t a day from the last HFO report");
        } finally {
            AppSettings.getInstance().setProduct(null);
        }
    }

    /**
     * Builds a reported waypoint at the given longitude on 30° N with a fixed time; a null fuel
     * stays unreported.
     */
    static FeaturedWaypoint report(String name, double lon, long time, Double hfo, Double mgo) {
        FeaturedWaypoint w = new FeaturedWaypoint(Waypoint.WaypointType.REPORTED, name, new GeoPosition(lon, 30.0, GeoPosition.CoordinateType.LATLON), GeoConstants.RouteType.GC, time);
        w.setHfo(hfo);
        w.setMgo(mgo);
        return w;
    }

    @Test
    void voyageThroughWeatherTakesSpeedsFromTheProfileAndTrackFollowsThem() throws Exception {
        DataRegistry registry = FxTestSupport.loadDemoWeather();
        // Uses the second forecast time, so the departure lies on a forecast step.
        long departure = registry.getTimes().get(1);
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(2.0), departure, 10.0);
        List<Waypoint> track = track(voyage);

        // Departure lies on a forecast step: speed = base speed x the table's factor for the
        // wind there, plus at most the current.
        FeaturedWaypoint start = (FeaturedWaypoint) track.get(0);
        assertEquals(FeaturedWaypoint.SpeedType.SPEED_IMPACT, start.getSpeedTypeProperty().get());
        assertNotNull(start.getTWSRaw());
        WindWaveSpeedProfile profile = new WindWaveSpeedProfile(new JsonObject(FxTestSupport.PROFILE));
        // The test derives the profile's direction argument by rotating the wind direction by the
        // course and then reversing it.
        Float relative = WindMath.reverseDirection(WindMath.rotateDirection(start.getTWDRaw(), start.getCourse()));
        double factor = profile.combinedSpeedDownFactor(relative, WindMath.beaufortNumber(start.getTWSRaw()), null, null, null, null);
        // The value at index 26, or 0 when absent, widens the tolerance beyond 0.05 kn.
        double current = start.getValue(26) == null ? 0 : start.getValue(26);
        assertEquals(10.0 * factor, start.getSpeed(), current + 0.05);

        // Each step covers the distance its speed gives; the stop at B covers none.
        boolean slowed = false;
        // Walks each consecutive pair of track points.
        for (int i = 0; i + 1 < track.size(); i++) {
            FeaturedWaypoint p = (FeaturedWaypoint) track.get(i);
            FeaturedWaypoint q = (FeaturedWaypoint) track.get(i + 1);
            assertNotNull(q.getTWSRaw(), "weather at every track point");
            double hours = (q.getTimestamp() - p.getTimestamp()) / (double) HOUR;
            // The difference of the distanceToMe values is the distance covered between the two
            // points.
            double covered = q.getDistanceToMe() - p.getDistanceToMe();
            // A point named with the arrival suffix starts the idle period, and a point without a
            // speed also counts as stopped. Such a step must cover no distance; any other step
            // must cover speed × hours within speed/3600 nm, which is one second of travel.
            boolean stopped = p.getName().endsWith(FxTestSupport.BUNDLE.getString("voyage.wp.arrival")) || p.getSpeed() == null;
            // times are kept in whole seconds
            assertEquals(stopped ? 0.0 : p.getSpeed() * hours, covered, stopped ? 1e-9 : p.getSpeed() / 3600, "step " + i);
            // At least one step must fall below 9 kn, which shows that the weather slowed the
            // ship.
            slowed |= p.getSpeed() != null && p.getSpeed() < 9.0;
        }
        assertTrue(slowed);
        assertTrue(weatherWarnings(voyage).isEmpty(), "no limit set, no warning");
        // A limit of 1.0 must be exceeded somewhere on the route, which raises a warning.
        voyage.setWindLimit(1.0);
        assertTrue(weatherWarnings(voyage).stream().anyMatch(m -> m.getDetail().startsWith("Wind speed exceeds")));
        FeaturedWaypoint arrival = named(track, "B " + FxTestSupport.BUNDLE.getString("voyage.wp.arrival"));
        FeaturedWaypoint leave = named(track, "B " + FxTestSupport.BUNDLE.getString("voyage.wp.departure"));
        assertEquals(2 * HOUR, leave.getTimestamp() - arrival.getTimestamp());
        // The total distance still equals the base route's great-circle length.
        assertEquals(routeLength(voyage.getBaseRoute()), voyage.getTotalDistance(), 1e-6);
    }
}
