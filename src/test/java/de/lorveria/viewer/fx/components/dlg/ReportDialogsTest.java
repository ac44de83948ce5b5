package de.lorveria.viewer.fx.components.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.components.chart.MeteogramTest;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.report.ReportGenerator;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Report settings, info box and table report for a voyage, as ApplicationController.getReportHandler opens them. */
class ReportDialogsTest {

    static final Image ICON = new WritableImage(16, 16);
    static final URL CSS = ReportDialogsTest.class.getResource("/de/lorveria/viewer/application/sp.css");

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

    static <T> T field(Object dlg, String name) {
        try {
            Field f = dlg.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(dlg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Every @FXML field was injected from the dialog's FXML. */
    static void assertLoaded(BaseDialog dlg) {
        for (Field f : dlg.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(FXML.class)) {
                assertNotNull(field(dlg, f.getName()), dlg.getClass().getSimpleName() + "." + f.getName());
            }
        }
    }

    /** Pressure {0} and wind {3, 4} boxes, both ticked, as the application's parameter pane marks them. */
    static ParameterCheckBoxesPane parameters() {
        return new ParameterCheckBoxesPane(FxTestSupport.BUNDLE, CSS, null) {
            {
                pane = new GridPane();
                parameterCheckBoxes = new ArrayList<>();
                cbPressure = box(new int[] { 0 });
                cbWind = box(new int[] { 3, 4 });
            }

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
    void voyageReportSettingsDefaultToTheVoyageAndFeedInfoBoxAndTable() throws Exception {
        long departure = MeteogramTest.demoWeather().getTimes().get(0);
        FxTestSupport.init();
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(null), departure, 10.0);
        voyage.recalculate(FxTestSupport.BUNDLE, FxTestSupport.utcFormat());
        onFx(() -> {
            Stage owner = new Stage();
            owner.setScene(new Scene(new GridPane()));
            ReportConfigurationDlg settings = new ReportConfigurationDlg(FxTestSupport.BUNDLE, CSS, FxTestSupport.utcFormat(), ICON, ICON,
                    voyage, parameters(), owner);
            assertLoaded(settings);
            assertEquals(ReportConfigurationDlg.ReportTarget.TABLE, settings.getTarget());
            // Untouched, the settings span departure to ETA in the voyage's time step.
            JsonObject conf = settings.getReportConfiguration();
            assertNotNull(conf);
            assertEquals(departure, ((Number) conf.getValue(ReportGenerator.START_TIME_KEY)).longValue());
            assertEquals(voyage.getEndTimestamp(), ((Number) conf.getValue(ReportGenerator.END_TIME_KEY)).longValue());
            assertEquals(1.0, ((Number) conf.getValue(ReportGenerator.TIME_STEP_KEY)).doubleValue());
            assertTrue(((JsonArray) conf.getValue(ReportGenerator.PARAMETERS_KEY)).getValues().contains(0));
            assertEquals(ReportGenerator.OutputFormat.DEFAULT_TXT, conf.getValue(ReportGenerator.REPORT_FORMAT_KEY));

            InfoBox info = new InfoBox(FxTestSupport.BUNDLE, CSS, FxTestSupport.UNITS, ICON, ICON, voyage, conf, owner);
            assertLoaded(info);
            String text = ((TextArea) field(info, "infoArea")).getText();
            assertTrue(text.startsWith("Voyage report: Kiel Bay"), text);
            assertTrue(text.contains("\nETA waypoint 2 C | "), text);

            ReportDlg table = new ReportDlg(FxTestSupport.BUNDLE, CSS, FxTestSupport.UNITS, FxTestSupport.utcFormat(), null, ICON, ICON, ICON,
                    voyage, null, owner);
            assertLoaded(table);
            assertEquals(voyage.getName2(), ((Label) field(table, "name")).getText());
            assertEquals(FxTestSupport.utcFormat().format(departure), ((Label) field(table, "etd")).getText());
        });
    }
}
