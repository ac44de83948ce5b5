/*
 * Checks the text that ReportGenerator produces for a voyage report and for a point forecast over
 * the demo weather. Both reports are read line by line: rows keeps every line containing " UTC |
 * ", which covers waypoint rows and midpoint rows but not headers. The voyage test expects one row
 * per track point, with waypoint rows prefixed by a running ETA waypoint index and midpoint rows
 * made of six cells whose last is the rounded pressure. The point test builds one point per
 * forecast time and expects only the times from the chosen start to the chosen end.
 */
package de.lorveria.viewer.fx.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportGeneratorTest {

    /**
     * The demo registry, loaded once for both tests.
     */
    static DataRegistry registry;
    /**
     * Whole-number format used for the pressure and air temperature cells.
     */
    static final DecimalFormat WHOLE = new DecimalFormat("#0");
    /**
     * A shared time format matching the report's time cells. setUp switches it to UTC before any
     * test uses it.
     */
    static final SimpleDateFormat HOUR = new SimpleDateFormat("HH:mm 'UTC'");

    @BeforeAll
    static void setUp() throws Exception {
        FxTestSupport.init();
        registry = FxTestSupport.loadDemoWeather();
        HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @AfterAll
    static void tearDown() {
        // Clears the singleton so that test classes running later do not inherit the demo weather.
        DataRegistry.getInstance().clear();
    }

    /**
     * Builds report options from the parameter ids as Integers plus the start and end times, which
     * are stored as given, nulls included.
     */
    static JsonObject options(Long start, Long end, int... parameters) {
        JsonObject options = new JsonObject();
        JsonArray list = new JsonArray();
        for (int p : parameters) {
            list.getValues().add(Integer.valueOf(p));
        }
        options.putValue(ReportGenerator.PARAMETERS_KEY, list);
        options.putValue(ReportGenerator.START_TIME_KEY, start);
        options.putValue(ReportGenerator.END_TIME_KEY, end);
        return options;
    }

    static List<String> rows(String report) {
        // Keeps only lines containing " UTC | "; header lines lack the UTC suffix and are dropped.
        return Arrays.stream(report.split("\n")).filter(l -> l.contains(" UTC | ")).collect(Collectors.toList());
    }

    @Test
    void voyageReportHoldsEveryLegWithWaypointEtasWeatherAndSummary() throws Exception {
        // Departure at the second forecast time, 10 kn, with two idle hours at B.
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(2.0), registry.getTimes().get(1), 10.0);
        voyage.recalculate(FxTestSupport.BUNDLE, FxTestSupport.utcFormat());
        List<Waypoint> track = voyage.getRoute().getList();

        // Three parameter ids yield the four weather columns checked in the header below.
        String report = new ReportGenerator(FxTestSupport.BUNDLE, FxTestSupport.UNITS, voyage, options(null, null, 3, 8, 0)).getReport();

        assertTrue(report.startsWith("Voyage report: Kiel Bay, base speed 10.0 kn"), report);
        assertTrue(report.contains("Date Time | Position | Wind dir | Wind Bft | Wave m | Pressure hPa\n"), report);
        List<String> rows = rows(report);
        // One row per track point, including midpoints and both B points.
        assertEquals(track.size(), rows.size(), report);
        // The first row is waypoint A at the departure time, at 54° N 10° E written in degrees and
        // decimal minutes.
        assertTrue(rows.get(0).startsWith("ETA waypoint 0 A | " + HOUR.format(new Date(voyage.getDepartureTime())) + " | 54\u00b000.0' N 10\u00b000.0' E"), rows.get(0));
        int waypointRows = 0;
        for (int i = 0; i < track.size(); i++) {
            FeaturedWaypoint p = (FeaturedWaypoint) track.get(i);
            // Points from the base route have an origin and are numbered in order; midpoints have
            // none.
            if (p.getOrigin() != null) {
                assertTrue(rows.get(i).startsWith("ETA waypoint " + waypointRows++ + " " + p.getName() + " | "), rows.get(i));
            } else {
                // Midpoint rows hold time, position, wind direction, wind force, wave and
                // pressure, all filled, with none shown as ---.
                String[] cells = rows.get(i).split(" \\| ");
                assertEquals(6, cells.length, rows.get(i));
                assertFalse(rows.get(i).contains("---"), rows.get(i));
                // The pressure cell equals value 0 rounded with WHOLE.
                assertEquals(WHOLE.format(p.getValue(0)), cells[5]);
            }
        }
        // The idle stop makes B two waypoint rows, so there are four waypoint rows in all.
        assertEquals(4, waypointRows, "A, B arrival, B departure, C");

        // The ETA line uses the bundle's locale for the day name and is formatted in UTC.
        SimpleDateFormat eta = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm 'UTC'", FxTestSupport.BUNDLE.getLocale());
        eta.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(report.contains("\nETA: " + eta.format(new Date(voyage.getEndTimestamp())) + "\n"), report);
        // This follows from the route: 30 nm north plus about 34.8 nm east at 54.5° N.
        assertTrue(report.contains("Total distance: 64.8 nm\n"), report);
        assertTrue(report.contains("Total time: " + voyage.formatDuration(FxTestSupport.BUNDLE) + "\n"), report);
    }

    @Test
    void pointReportHoldsThePointsValuesOverTheChosenTimes() throws Exception {
        // one point per forecast time, as ApplicationController builds the point forecast
        GeoPosition where = new GeoPosition(10.0, 54.0, GeoPosition.CoordinateType.LATLON);
        // Mirrors the point forecast: for each forecast time, a ValueLoader reads the same
        // position and a calculated point stores every non-null value.
        ObservableList<Waypoint> points = FXCollections.observableArrayList();
        for (Long time : registry.getTimes()) {
            ValueLoader values = new ValueLoader(where);
            values.load(where, false, registry.findItemAt(time, where), time);
            FeaturedWaypoint p = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, null, where, GeoConstants.RouteType.GC, time);
            for (int j = 0; j < values.getValues().size(); j++) {
                if (values.getValues().get(j) != null) {
                    // Stores value j under that point's own time.
                    p.getData().setFloatValue(time, j, values.getValues().get(j), 0L);
                }
            }
            points.add(p);
        }
        List<Long> times = registry.getTimes();

        // Starts at the third forecast time and ends at the fifth, with parameters 0 and 1.
        String report = new ReportGenerator(FxTestSupport.BUNDLE, FxTestSupport.UNITS, points, options(times.get(2), times.get(4), 0, 1)).getReport();

        assertTrue(report.startsWith("Point forecast for 54\u00b000.0' N 10\u00b000.0' E\n"), report);
        assertTrue(report.contains("Date Time | Pressure hPa | Air temp \u00b0C\n"), report);
        List<String> rows = rows(report);
        // Times 2, 3 and 4 appear, so both bounds are inclusive.
        assertEquals(3, rows.size(), report);
        for (int i = 0; i < 3; i++) {
            FeaturedWaypoint p = (FeaturedWaypoint) points.get(i + 2);
            // Point rows have no position column: the time, then both values rounded.
            assertEquals(HOUR.format(new Date(times.get(i + 2))) + " | " + WHOLE.format(p.getValue(0)) + " | " + WHOLE.format(p.getValue(1)), rows.get(i));
        }
    }
}
