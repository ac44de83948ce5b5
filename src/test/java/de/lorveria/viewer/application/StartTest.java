/*
 * Drives a full program start the way the launcher does and checks both answers to the licence
 * dialog. A one-time install step points user.home at a temporary folder and writes the
 * installation id there. Each test then builds a Main, gives it empty parameters, runs start on
 * the FX thread and presses one dialog button through the start helper. After each test all
 * windows are hidden and detachPrograms runs, so the next start has none of the previous program's
 * windows.
 */
package de.lorveria.viewer.application;

import static de.lorveria.viewer.application.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.application.tabs.VoyageTab;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.control.IdentifiedControl;
import de.lorveria.viewer.control.RoutePlanner;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.Voyage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

/**
 * The program's start as the launcher does it (application.Main: setParameters, then start on the FX thread), after the
 * install step wrote the installation id: Demo in the licence dialog opens the main window with the demo weather and
 * the calculated demo voyage; Exit leaves no product and closes the window without an exception.
 */
class StartTest {

    /**
     * Keeps only the text after the last slash of the demo weather path, e.g. "x/y/demo.zip" gives
     * "demo.zip"; with no slash lastIndexOf is -1 and the whole string is kept. The registry is
     * searched by this name.
     */
    private static final String DEMO_ZIP = FxTestSupport.DEMO_WEATHER.substring(FxTestSupport.DEMO_WEATHER.lastIndexOf('/') + 1);

    /**
     * The field is static, so JUnit creates one folder for the class and both tests share the same
     * home and installation id.
     */
    @TempDir
    static Path home;
    private static String userHome;
    private static Locale locale;

    @BeforeAll
    static void install() throws Exception {
        // The previous user.home and default locale are kept so that restore can put them back
        // after all tests.
        userHome = System.getProperty("user.home");
        locale = Locale.getDefault();
        System.setProperty("user.home", home.toString());
        // Registering the primary stage starts the JavaFX toolkit, which Platform calls and new
        // Stage objects need.
        FxToolkit.registerPrimaryStage();
        // Without this the toolkit ends when the last window is hidden after the first test, and
        // the second test could no longer run FX code.
        Platform.setImplicitExit(false);
        // the install step: what application.Main does with -uuid before it exits
        new IdentifiedControl((String) get(null, Main.class, "LOGFILE_NAME"), (String) get(null, Main.class, "PRODUCT_DIR")).exit();
        // The id file must hold one non-space token, a space, 36 hex digits or dashes, a space and
        // a newline; anything else fails the class before any test runs.
        assertTrue(Files.readString(home.resolve("ww.id")).matches("\\S+ [0-9a-f-]{36} \n"));
        detachPrograms();
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", userHome);
        Locale.setDefault(locale);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // The window list is copied first because hiding a window removes it from
            // Window.getWindows, which would change the list while forEach walks it.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        detachPrograms();
    }

    @Test
    void demoOpensMainWindowWithDemoWeatherAndCalculatedDemoVoyage() throws Exception {
        Main main = new Main();
        Stage stage = start(main, "dlg.license.demo");
        ApplicationController ac = (ApplicationController) get(main, Main.class, "controller");
        assertEquals(AppSettings.ProductType.SP_DEMO, AppSettings.getInstance().getProduct());
        assertTrue(fx(() -> stage.isShowing() && stage.isMaximized()));
        until(() -> (Boolean) get(ac, "initialized"), "start finished");
        Node splash = (Node) get(ac, "splashBorderPane");
        // Once start has finished, the splash pane must no longer be a child of the map stack.
        assertFalse(fx(() -> ((Pane) get(ac, "mapStack")).getChildren().contains(splash)), "the splash is gone");

        DataRegistry registry = DataRegistry.getInstance();
        // The first time step is read only after this wait, so times.get(0) below cannot fail on
        // an empty vector.
        until(() -> registry.findItem(DEMO_ZIP) != null && !registry.getTimes().isEmpty(), "demo weather loaded");
        Vector<Long> times = registry.getTimes();
        until(() -> fx(() -> ((LongProperty) get(ac, "timestampProperty")).get() == times.get(0)
                && ((ChoiceBox<?>) get(ac, "timeSteps")).getSelectionModel().getSelectedIndex() == 0), "first time step shown");

        RoutePlanner planner = (RoutePlanner) get(ac, "newRoutingController");
        Voyage voyage = fx(() -> ((ObjectProperty<Voyage>) get(ac, "loadedVoyageProperty")).get());
        assertNotNull(voyage, "the demo voyage is loaded");
        assertTrue(planner.getVoyageList().getVoyages().contains(voyage));
        // A calculated route has more points than its base route; the test waits for that instead
        // of a fixed time.
        until(() -> fx(() -> voyage.getRoute().getList().size() > voyage.getBaseRoute().getList().size()), "demo voyage calculated");
        assertTrue(fx(() -> ((TabPane) get(ac, "tabPane")).getTabs().stream()
                .anyMatch(t -> t instanceof VoyageTab && ((VoyageTab) t).getVoyage() == voyage)), "the voyage has its tab");

        // closing the main window: its close request goes to Main, then the toolkit calls stop
        fx(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertFalse(fx(stage::isShowing));
        fx(() -> {
            // The test built Main itself instead of launching it, so nothing else calls stop.
            main.stop();
            return null;
        });
    }

    @Test
    void exitClosesWithoutProductOrException() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is replaced by an in-memory stream so the test can check afterwards that
        // start and stop printed no exception; the finally block restores it even when start
        // fails.
        System.setErr(new PrintStream(printed, true));
        Main main = new Main();
        Stage stage;
        try {
            stage = start(main, "dlg.license.exit");
            fx(() -> {
                main.stop();
                return null;
            });
        } finally {
            System.setErr(err);
        }
        // Pressing Exit must leave no product set.
        assertNull(AppSettings.getInstance().getProduct());
        assertFalse(fx(stage::isShowing));
        assertFalse(printed.toString().contains("Exception"), printed.toString());
    }

    /** Starts the program as the launcher does and presses this button of the licence dialog. */
    private static Stage start(Main main, String button) throws Exception {
        // All three parameter collections are empty, as for a start without arguments.
        main.setParameters(Map.of(), List.of(), List.of());
        Stage stage = fx(Stage::new);
        CompletableFuture<Void> started = new CompletableFuture<>();
        // start runs through runLater, not fx, because it stays in the licence dialog until a
        // button is pressed; the future completes once start has returned.
        Platform.runLater(() -> {
            main.start(stage);
            started.complete(null);
        });
        DialogPane licence = null;
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, for a showing window whose
        // root holds a dialog pane with the no-licence header; other dialogs fail that header
        // check.
        for (int i = 0; i < 300 && licence == null; i++) {
            Thread.sleep(100);
            licence = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                    .filter(p -> BUNDLE.getString("dlg.license.header.noLicense").equals(p.getHeaderText())).findFirst().orElse(null));
        }
        assertNotNull(licence, "the licence dialog is shown");
        DialogPane pane = licence;
        fx(() -> {
            // Buttons are matched by their shown text against the bundle entry; a key that matches
            // no button presses nothing, and start then times out below.
            pane.getButtonTypes().stream().filter(b -> b.getText().equals(BUNDLE.getString(button)))
                    .forEach(b -> ((Button) pane.lookupButton(b)).fire());
            return null;
        });
        // get throws a TimeoutException if start has not returned within 60 seconds, which fails
        // the test.
        started.get(60, TimeUnit.SECONDS);
        return stage;
    }
}
