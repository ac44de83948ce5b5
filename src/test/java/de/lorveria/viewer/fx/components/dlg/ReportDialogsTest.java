/*
 * Opens ReportConfigurationDlg for a voyage over the demo weather and checks the configuration it
 * yields when the user changes nothing. A recalculated voyage, a hand-built parameter pane and an
 * owner stage are passed to the dialog on the FX thread through onFx. The expected JSON follows
 * the voyage: its departure as the start, its end timestamp as the end, its one-hour calculation
 * interval as the time step, the ticked pressure id and the default text format.
 */
package de.lorveria.viewer.fx.components.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.report.ReportGenerator;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Report settings for a voyage, as ApplicationController.getReportHandler opens them. */
class ReportDialogsTest {

    /**
     * A blank 16x16 image serves as both icon arguments of the dialog.
     */
    static final Image ICON = new WritableImage(16, 16);
    /**
     * The stylesheet is resolved from the test classpath, and getResource yields null if it is
     * absent.
     */
    static final URL CSS = ReportDialogsTest.class.getResource("/de/lorveria/viewer/application/sp.css");

    /**
     * Runs job on the FX thread and waits up to 60 seconds. Any Throwable from the job is rethrown
     * from get, so assertions inside the job fail the test.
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

    /** Pressure {0} and wind {3, 4} boxes, both ticked, as the application's parameter pane marks them. */
    static ParameterCheckBoxesPane parameters() {
        // An anonymous subclass whose instance initializer fills the inherited pane, list and box
        // fields itself, so the test does not depend on how the real pane lays out its boxes. The
        // third constructor argument is null.
        return new ParameterCheckBoxesPane(FxTestSupport.BUNDLE, CSS, null) {
            {
                pane = new GridPane();
                parameterCheckBoxes = new ArrayList<>();
                // Each box carries its parameter ids as user data, with pressure using id 0 and
                // wind using ids 3 and 4.
                cbPressure = box(new int[] { 0 });
                cbWind = box(new int[] { 3, 4 });
            }

            // Creates a ticked box, adds it to parameterCheckBoxes and stacks it in column 0 of
            // the grid, so both boxes end up selected.
            CheckBox box(int[] ids) {
                CheckBox cb = new CheckBox();
                cb.setUserData(ids);
                cb.setSelected(true);
                parameterCheckBoxes.add(cb);
                pane.addColumn(0, cb);
                return cb;
            }
        };
    }

    @Test
    void voyageReportSettingsDefaultToTheVoyage() throws Exception {
        // init must run before the voyage is built, so that the speed profile and the waypoint
        // formatter are in place.
        FxTestSupport.init();
        // Departure is the first forecast time of the demo weather, which is also the start
        // expected below.
        long departure = FxTestSupport.loadDemoWeather().getTimes().get(0);
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(null), departure, 10.0);
        // recalculate sets the end timestamp that the dialog returns under END_TIME_KEY.
        voyage.recalculate(FxTestSupport.BUNDLE, FxTestSupport.utcFormat());
        onFx(() -> {
            Stage owner = new Stage();
            owner.setScene(new Scene(new GridPane()));
            // The dialog is built on the FX thread, and the owner stage needs only a scene.
            ReportConfigurationDlg settings = new ReportConfigurationDlg(FxTestSupport.BUNDLE, CSS, FxTestSupport.utcFormat(), ICON, ICON,
                    voyage, parameters(), owner);
            // With no choice made, the target defaults to the table.
            assertEquals(ReportConfigurationDlg.ReportTarget.TABLE, settings.getTarget());
            // Untouched, the settings span departure to ETA in the voyage's time step.
            JsonObject conf = settings.getReportConfiguration();
            assertNotNull(conf);
            assertEquals(departure, ((Number) conf.getValue(ReportGenerator.START_TIME_KEY)).longValue());
            assertEquals(voyage.getEndTimestamp(), ((Number) conf.getValue(ReportGenerator.END_TIME_KEY)).longValue());
            // This matches the 1.0-hour calculation interval that FxTestSupport.voyage sets.
            assertEquals(1.0, ((Number) conf.getValue(ReportGenerator.TIME_STEP_KEY)).doubleValue());
            // Only pressure's id 0 is checked; the list may also hold the wind ids.
            assertTrue(((JsonArray) conf.getValue(ReportGenerator.PARAMETERS_KEY)).getValues().contains(0));
            assertEquals(ReportGenerator.OutputFormat.DEFAULT_TXT, conf.getValue(ReportGenerator.REPORT_FORMAT_KEY));
        });
    }
}
