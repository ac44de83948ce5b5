/*
 * Tests the voyage settings pane by building it on the JavaFX application thread and reading its
 * private controls through reflection. It checks how the pane converts the departure between a
 * displayed time zone and the voyage's epoch milliseconds. setUp starts the toolkit and clears the
 * shared data registry. onFx hands each job to the FX thread and blocks the test thread until the
 * job returns or throws. voyage() returns a recalculated voyage with a saved snapshot, so the
 * saved flag can show whether the pane changed it.
 */
package de.lorveria.viewer.application.panes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voyage settings pane, driven on the FX thread as the voyage settings dialog uses it. */
class VoyagePanesTest {

    /**
     * One hour in milliseconds, used to express expected departure shifts.
     */
    static final long HOUR = 3600000L;
    /** 2026-12-01T06:00Z */
    static final long DEPARTURE = 1796104800000L;

    @BeforeAll
    static void setUp() {
        try {
            // Platform.startup throws IllegalStateException once the FX runtime is already
            // initialised, so the catch lets setUp run whether or not the toolkit is up.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        // Keeps the FX runtime alive when no window is open, so runLater jobs posted later still
        // execute.
        Platform.setImplicitExit(false);
        FxTestSupport.init();
        DataRegistry.getInstance().clear();
    }

    static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(job.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // A job that never runs fails with a TimeoutException after 60 seconds instead of hanging,
        // and a job's own exception comes back wrapped in an ExecutionException.
        return done.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object pane, String name) throws Exception {
        // getDeclaredField searches only the pane's own class, so a field declared in a superclass
        // would not be found.
        Field f = pane.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(pane);
    }

    static SimpleDateFormat zone(String id) {
        // The pattern is day.month.year hour:minute, and the zone set here is the zone the pane
        // displays and parses in.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(id));
        return sdf;
    }

    static Voyage voyage() {
        Voyage voyage = FxTestSupport.voyage(FxTestSupport.route(null), DEPARTURE, 10.0);
        voyage.recalculate(FxTestSupport.BUNDLE, FxTestSupport.utcFormat());
        voyage.saveSnapshot();
        return voyage;
    }

    static VoyageSettingsPane settings(SimpleDateFormat sdf, Voyage voyage, boolean inDialog) {
        // Only the bundle, the format, an empty speed-profile list, the voyage and the dialog flag
        // are given; every other argument is null.
        return new VoyageSettingsPane(FxTestSupport.BUNDLE, sdf, null, null, null, null,
                FXCollections.<SpeedProfile>observableArrayList(), null, voyage, inDialog);
    }

    /** The settings dialog shows the departure in the displayed zone and writes it back from there (setVoyage, updateVoyageData). */
    @Test
    void dialogShowsAndWritesTheDepartureInTheDisplayedZone() throws Exception {
        Voyage target = voyage();
        onFx(() -> {
            VoyageSettingsPane pane = settings(zone("GMT+2:00"), voyage(), true);
            // DEPARTURE is 06:00 UTC, so with GMT+2 the time spinner must read 08:00.
            assertEquals("08:00", ((Spinner<LocalTime>) field(pane, "departureTime")).getEditor().getText(), "departure shown in the zone");
            ((DatePicker) field(pane, "departureDate")).setValue(LocalDate.of(2026, 12, 2));
            ((Spinner<LocalTime>) field(pane, "departureTime")).getValueFactory().setValue(LocalTime.of(9, 30));
            // The controls are edited first and the target voyage attached afterwards, so
            // updateVoyageData writes the edited values into target rather than into the voyage
            // the pane was built with.
            pane.setVoyage(target);
            pane.updateVoyageData();
            return null;
        });
        // 2 December 09:30 at GMT+2 is 07:30 UTC, which is 24 h plus 1.5 h after DEPARTURE at
        // 06:00 UTC on 1 December.
        assertEquals(DEPARTURE + 24 * HOUR + (long) (1.5 * HOUR), target.getDepartureTime());

        Voyage untouched = voyage();
        onFx(() -> {
            settings(zone("GMT+2:00"), untouched, true).updateVoyageData();
            return null;
        });
        // The saved flag stays true only if updateVoyageData left the voyage matching the snapshot
        // taken in voyage().
        assertTrue(untouched.savedProperty().get(), "unchanged fields leave the voyage unmodified");
    }
}
