package de.lorveria.viewer.application.panes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voyage settings and summary panes, driven on the FX thread as the voyage tab and dialog use them. */
class VoyagePanesTest {

    static final long HOUR = 3600000L;
    /** 2026-12-01T06:00Z */
    static final long DEPARTURE = 1796104800000L;

    @BeforeAll
    static void setUp() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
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
        return done.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object pane, String name) throws Exception {
        Field f = pane.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(pane);
    }

    static SimpleDateFormat zone(String id) {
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
        return new VoyageSettingsPane(FxTestSupport.BUNDLE, sdf, null, null, null, null,
                FXCollections.<SpeedProfile>observableArrayList(), null, voyage, inDialog);
    }

    /** The settings dialog edits a stand-in voyage; after OK the edits go to the loaded one (setVoyage, updateVoyageData). */
    @Test
    void dialogEditsAreWrittenIntoTheTargetVoyageInTheDisplayedZone() throws Exception {
        Voyage target = voyage();
        onFx(() -> {
            SimpleDateFormat sdf = zone("GMT+2:00");
            VoyageSettingsPane pane = settings(sdf, voyage(), true);
            assertEquals("08:00", ((Spinner<LocalTime>) field(pane, "departureTime")).getEditor().getText(), "departure shown in the zone");
            ((TextField) field(pane, "name")).setText("Kiel run");
            ((DatePicker) field(pane, "departureDate")).setValue(LocalDate.of(2026, 12, 2));
            ((Spinner<LocalTime>) field(pane, "departureTime")).getValueFactory().setValue(LocalTime.of(9, 30));
            ((Spinner<Double>) field(pane, "baseSpeed")).getValueFactory().setValue(5.0);
            ((Spinner<Double>) field(pane, "interval")).getEditor().setText("2.0");
            assertEquals(10.0, target.getBaseSpeed(), "nothing is written before updateVoyageData");
            pane.setVoyage(target);
            pane.updateVoyageData();
            return null;
        });
        long departure = DEPARTURE + 24 * HOUR + (long) (1.5 * HOUR);
        assertEquals("Kiel run", target.getName2());
        assertEquals("Kiel run", target.getBaseRoute().getName());
        assertEquals(departure, target.getDepartureTime());
        assertEquals(5.0, target.getBaseSpeed());
        assertEquals(2.0, target.getCalculationInterval());
        assertEquals(target.getTotalDistance() / 5.0 * HOUR, target.getEndTimestamp() - departure, 1000, "recalculated at 5 kn");
        assertFalse(target.dirtyProperty().get(), "the voyage counts as modified");

        Voyage untouched = voyage();
        onFx(() -> {
            settings(zone("GMT+2:00"), untouched, true).updateVoyageData();
            return null;
        });
        assertTrue(untouched.dirtyProperty().get(), "unchanged fields leave the voyage unmodified");
    }

    /** In the voyage tab an edit applies at once, and the summary follows the recalculation. */
    @Test
    void tabEditRecalculatesAndSummaryShowsDistanceAndEta() throws Exception {
        Voyage voyage = voyage();
        SimpleDateFormat sdf = zone("UTC");
        String[] before = onFx(() -> {
            VoyageSummaryPane summary = new VoyageSummaryPane(FxTestSupport.BUNDLE, null, FxTestSupport.UNITS, sdf, null, null, null, voyage);
            VoyageSettingsPane pane = settings(sdf, voyage, false);
            String distance = ((Label) field(summary, "distance")).getText();
            String eta = ((Label) field(summary, "arrival")).getText();
            ((Spinner<Double>) field(pane, "baseSpeed")).getValueFactory().setValue(20.0);
            return new String[] { distance, eta, ((Label) field(summary, "arrival")).getText() };
        });
        assertEquals(new DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(voyage.getTotalDistance()) + " nm", before[0]);
        assertEquals(20.0, voyage.getBaseSpeed());
        assertEquals(voyage.getTotalDistance() / 20.0 * HOUR, voyage.getEndTimestamp() - DEPARTURE, 1000);
        assertNotEquals(before[1], before[2]);
        assertEquals(sdf.format(new Date(voyage.getEndTimestamp())), before[2], "ETA of the recalculated voyage");
    }
}
