package de.lorveria.viewer.fx.components.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The point meteogram at a position of the demo weather, as ApplicationController drives it. */
public class MeteogramTest {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", Locale.ENGLISH);
    static final WeatherFormatter UNITS = new WeatherFormatter(BUNDLE, Locale.ENGLISH) {
        @Override public int getColorIndex(int value) { return 0; }
        @Override protected ArrayList<Threshold> buildFillPoints(int key, double min, double max) { return new ArrayList<>(); }
        @Override protected ArrayList<Threshold> buildLinePoints(int key, double min, double max) { return new ArrayList<>(); }
    };

    static void onFx(Runnable job) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /** The bundled demo weather, loaded as the program loads it (DataRegistry.loadFileAsync). */
    public static DataRegistry demoWeather() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        if (AppSettings.getInstance() == null) {
            AppSettings.setInstance(new AppSettings() {
                @Override protected void initialize() { }
            });
        }
        DataRegistry registry = DataRegistry.getInstance();
        if (registry.getTimes().isEmpty()) {
            File file = File.createTempFile("weather_demo", ".zip");
            file.deleteOnExit();
            try (InputStream in = MeteogramTest.class.getResourceAsStream("/de/lorveria/viewer/application/support/weather_demo_SEAMAN_PRO.zip")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            registry.setBundle(BUNDLE);
            registry.loadFileAsync(file, null, true);
            for (int i = 0; i < 600 && registry.getTimes().isEmpty(); i++) {
                Thread.sleep(100);
            }
        }
        return registry;
    }

    @Test
    void pointMeteogramPlotsEveryGribTimeAndClearsWithoutData() throws Exception {
        DataRegistry registry = demoWeather();
        List<Long> times = new ArrayList<>(registry.getTimes());
        assertEquals(13, times.size());
        GeoPosition centre = new GeoPosition(10, 54, GeoPosition.CoordinateType.LATLON);
        GribSource item = registry.findItemAt(times.get(0), centre);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleLongProperty selected = new SimpleLongProperty(times.get(0));
        ChartSeriesUpdater[] chart = new ChartSeriesUpdater[1];
        onFx(() -> {
            chart[0] = new ChartSeriesUpdater(Locale.ENGLISH, BUNDLE, sdf, "/de/lorveria/viewer/application/weatherMeteogram.css", UNITS,
                    List.of(0, 1, 17, 7), List.of(0, 1), selected);
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(chart[0].getChart()), 700, 250));
            stage.show();
            chart[0].configure(item, centre, false, times.get(0));
            chart[0].run();
        });
        onFx(() -> {
            // One pressure point per grib time, at that time, with the encoded 1002.31 hPa first.
            List<XYChart.Data<Long, Number>> pressure = chart[0].series.get(0).getData();
            assertEquals(times.size(), pressure.size());
            for (int i = 0; i < times.size(); i++) {
                assertEquals(times.get(i), pressure.get(i).getXValue());
            }
            assertEquals(1002.31, pressure.get(0).getYValue().doubleValue() + MeteogramChart.SCALE_OFFSET, 0.006);
            assertEquals(times.size(), chart[0].series.get(1).getData().size());

            // A click on a time marker selects that time step.
            Circle last = (Circle) chart[0].markers.get(chart[0].markers.size() - 1);
            last.getOnMouseReleased().handle(null);
            assertEquals(times.get(times.size() - 1).longValue(), selected.get());

            chart[0].clearData();
        });
        onFx(() -> {
            assertTrue(chart[0].series.stream().allMatch(s -> s.getData().isEmpty()));
            assertTrue(chart[0].markers.isEmpty());
        });
    }
}
