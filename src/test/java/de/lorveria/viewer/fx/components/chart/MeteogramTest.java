/*
 * Checks the point meteogram that ChartSeriesUpdater builds from the demo weather at 10° E, 54° N.
 * The test loads the demo GRIB and builds the chart around a selected-time property. It then runs
 * three separate onFx jobs: the first fills the chart, the second reads the pressure series and
 * clicks a marker, and the third checks that the chart was cleared. Each later job sees what the
 * earlier job left on the FX thread. The selected property is the shared state, and clicking the
 * last time marker must write that marker's time into it.
 */
package de.lorveria.viewer.fx.components.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.fx.model.FxTestSupport;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The point meteogram at a position of the demo weather, as ApplicationController drives it. */
class MeteogramTest {

    /**
     * Runs job on the JavaFX application thread and blocks the test thread until it ends. Any
     * Throwable in the job, including a failed assertion, completes the future exceptionally, so
     * get rethrows it wrapped in ExecutionException and the test fails. A job still pending after
     * 60 seconds makes get throw TimeoutException.
     */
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

    @Test
    void pressureIsPlottedShiftedAndAClickedTimeMarkerSelectsItsStep() throws Exception {
        // Loading the demo weather also registers the primary stage through FxToolkit, which
        // starts the toolkit that onFx relies on.
        DataRegistry registry = FxTestSupport.loadDemoWeather();
        List<Long> times = List.copyOf(registry.getTimes());
        GeoPosition centre = new GeoPosition(10, 54, GeoPosition.CoordinateType.LATLON);
        // The GRIB item covering the centre at the first forecast time is the data the chart
        // plots.
        GribSource item = registry.findItemAt(times.get(0), centre);
        // Starts on the first time, so the marker click below is seen only if it moves the value
        // to the last time.
        SimpleLongProperty selected = new SimpleLongProperty(times.get(0));
        // A one-element array lets the lambdas, which may only capture effectively final locals,
        // pass the chart on to the later jobs.
        ChartSeriesUpdater[] chart = new ChartSeriesUpdater[1];
        onFx(() -> {
            chart[0] = new ChartSeriesUpdater(Locale.ENGLISH, FxTestSupport.BUNDLE, FxTestSupport.utcFormat(),
                    "/de/lorveria/viewer/application/weatherMeteogram.css", FxTestSupport.UNITS, List.of(0, 1, 17, 7), List.of(0, 1), selected);
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(chart[0].getChart()), 700, 250));
            stage.show();
            // configure receives the item, position and starting time before run fills the series,
            // and both happen after the stage is shown.
            chart[0].configure(item, centre, false, times.get(0));
            chart[0].run();
        });
        onFx(() -> {
            // Pressure is plotted shifted down by SCALE_OFFSET: the encoded 1002.31 hPa first.
            assertEquals(1002.31, chart[0].series.get(0).getData().get(0).getYValue().doubleValue() + MeteogramChart.SCALE_OFFSET, 0.006);

            // A click on a time marker selects that time step.
            Circle last = (Circle) chart[0].markers.get(chart[0].markers.size() - 1);
            // The handler is called directly with a null event instead of through a simulated
            // click, and the last marker stands for the last forecast time.
            last.getOnMouseReleased().handle(null);
            assertEquals(times.get(times.size() - 1).longValue(), selected.get());

            // The emptiness check follows in a separate, later job rather than in this one.
            chart[0].clearData();
        });
        onFx(() -> {
            // Every series must be empty, not only the pressure series, and all markers must be
            // gone.
            assertTrue(chart[0].series.stream().allMatch(s -> s.getData().isEmpty()));
            assertTrue(chart[0].markers.isEmpty());
        });
    }
}
