/*
 * Builds the shared fixtures that the fx model, dialog, chart and report tests use. init installs
 * an AppSettings whose initialize does nothing, stores the built-in speed profile in it and hands
 * the formatter to FeaturedWaypoint, so tests that compute speeds call it first. loadDemoWeather
 * fills the DataRegistry singleton with the bundled demo GRIB only when that file is not already
 * registered; a test that clears the registry therefore causes a fresh load later. route and
 * voyage build the Kiel Bay route and a voyage on it with a one-hour step and the speed profile
 * active.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.model.GeoPosition;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.testfx.api.FxToolkit;

/** Shared set-up for the fx tests: settings, bundle and formatter as the program sets them, and the demo weather. */
public final class FxTestSupport {

    /** The program's built-in wind/wave speed profile (ApplicationController.initConfigNames). */
    public static final String PROFILE = "{ \"name\": \"Standardspeedprofil 2018\", \"children\": [{\"name\": \"wind\",\"rows\":[0.0,45.0,90.0,135.0,180.0],\"data\":[[0.0,0.0,0.0,0.0,0.0],[55.0,79.0,83.0,90.0,90.0],[67.0,95.0,100.0,102.0,104.0],[57.0,98.0,105.0,107.0,109.0],[38.0,80.0,94.0,98.0,100.0]],\"columns\":[2.0,4.0,6.0,8.0,10.0]},{\"name\": \"wave\",\"rows\":[0.0,45.0,90.0,135.0,180.0],\"data\":[[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0]],\"columns\":[2.0,4.0,6.0,8.0,10.0]}]}";
    /**
     * Classpath location of the demo archive, which is copied to a temporary file before loading.
     */
    public static final String DEMO_WEATHER = "/de/lorveria/viewer/application/support/weather_demo_SEAMAN_PRO.zip";

    /**
     * An English bundle, so the report headers, waypoint suffixes and warnings that the tests
     * compare come out in English.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", Locale.ENGLISH);
    /**
     * The overrides return alpha 0 and empty fill and line threshold lists, so no colour scale is
     * built for any key.
     */
    public static final WeatherFormatter UNITS = new WeatherFormatter(BUNDLE, Locale.ENGLISH) {
        @Override public int getAlpha(int value) { return 0; }
        @Override protected ArrayList<Threshold> buildFillPoints(int key, double min, double max) { return new ArrayList<>(); }
        @Override protected ArrayList<Threshold> buildLinePoints(int key, double min, double max) { return new ArrayList<>(); }
    };

    private FxTestSupport() {
    }

    /** Single-point product with the default speed profile, as the program starts. */
    public static void init() {
        // initialize is overridden to do nothing. Each call installs a fresh instance and replaces
        // any earlier one.
        AppSettings.setInstance(new AppSettings() {
            @Override protected void initialize() { }
        });
        AppSettings.getInstance().setSpeedProfileJson(PROFILE);
        // FeaturedWaypoint formats its values through this shared formatter.
        FeaturedWaypoint.setPresentation(UNITS);
    }

    /**
     * Returns a new instance on each call, so no SimpleDateFormat (which is not thread-safe) is
     * shared. UTC keeps the formatted times independent of the machine's time zone.
     */
    public static SimpleDateFormat utcFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /** Loads the bundled demo GRIB through DataRegistry, as ApplicationController.loadDemoWeather does. */
    public static DataRegistry loadDemoWeather() throws Exception {
        // Starts the FX toolkit with a primary stage, which is needed before any job is posted
        // with Platform.runLater.
        FxToolkit.registerPrimaryStage();
        // Settings are created only when none exist, so an instance installed by init keeps its
        // speed profile.
        if (AppSettings.getInstance() == null) {
            AppSettings.setInstance(new AppSettings() {
                @Override protected void initialize() { }
            });
        }
        DataRegistry registry = DataRegistry.getInstance();
        // Looks the demo up by its file name and loads it only when it is absent.
        if (registry.findItem("weather_demo.zip") == null) {
            // Clearing first drops any other items left in the registry.
            registry.clear();
            // Both the directory and the file are marked for deletion on exit. deleteOnExit works
            // in reverse order of registration, so the file goes before its directory.
            File dir = Files.createTempDirectory("fx").toFile();
            dir.deleteOnExit();
            File file = new File(dir, "weather_demo.zip");
            file.deleteOnExit();
            try (InputStream in = FxTestSupport.class.getResourceAsStream(DEMO_WEATHER)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            registry.setBundle(BUNDLE);
            // The load runs asynchronously, which is why the loop below polls for the result.
            registry.loadFileAsync(file, null, true);
            // Polls every 100 ms for up to 600 tries, about 60 seconds, until the first forecast
            // time appears.
            for (int i = 0; i < 600 && registry.getTimes().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // A load that yields no times within that window fails here rather than inside the
            // tests.
            if (registry.getTimes().isEmpty()) {
                throw new IllegalStateException("demo weather did not load");
            }
        }
        return registry;
    }

    /** Base route near Kiel Bay: A, 30 nm north to B (optional idle hours), then about 35 nm east to C. */
    public static Route route(Double idleAtB) {
        // A at 10° E, 54° N to B half a degree further north is 30 nm. B to C is one degree of
        // longitude at 54.5° N, about 60 × cos 54.5° ≈ 34.8 nm, so about 64.8 nm in all.
        Route route = new Route("Kiel Bay");
        route.add(new Waypoint("A", new GeoPosition(10.0, 54.0, GeoPosition.CoordinateType.LATLON)));
        // Only B carries idle hours and an explicit great-circle leg type.
        route.add(new Waypoint("B", new GeoPosition(10.0, 54.5, GeoPosition.CoordinateType.LATLON), idleAtB, GeoConstants.RouteType.GC));
        route.add(new Waypoint("C", new GeoPosition(11.0, 54.5, GeoPosition.CoordinateType.LATLON)));
        return route;
    }

    /** A voyage built as RouteVoyageController.prepareItem builds one. */
    public static Voyage voyage(Route route, long departure, double baseSpeed) {
        Voyage voyage = new Voyage(route);
        voyage.setDepartureTime(departure);
        voyage.setBaseSpeed(baseSpeed);
        // A one-hour calculation interval, so the inserted midpoints fall on the hourly grid that
        // the voyage tests check.
        voyage.setCalculationInterval(1.0);
        voyage.setActiveSpeedProfile(true);
        return voyage;
    }
}
