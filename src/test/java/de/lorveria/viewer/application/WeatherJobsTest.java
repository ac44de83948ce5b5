/*
 * Runs the viewer's main window end to end in ten ordered tests that share one running program, so
 * each test starts from the weather, licence and settings the earlier ones leave behind. start
 * builds a home folder, copies the demo weather into it, clears the weather registry and starts
 * the program in Demo mode. The tests reach the controller's private fields and methods by
 * reflection through get and call. A job that opens a modal dialog is posted with later, and the
 * test thread then polls for that dialog with dialog or showing and presses its buttons. The last
 * test quits, restarts licensed, checks that the settings came back, and closes the program for
 * good.
 */
package de.lorveria.viewer.application;

import static de.lorveria.viewer.application.ProgramDriver.BUNDLE;
import static de.lorveria.viewer.application.ProgramDriver.chooseFile;
import static de.lorveria.viewer.application.ProgramDriver.detachPrograms;
import static de.lorveria.viewer.application.ProgramDriver.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.components.parametertable.AbstractTableParameter;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.map.MapView2;
import de.lorveria.viewer.request.StandIn;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.geometry.Point2D;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/**
 * The main window's weather and map jobs, run from the window as a user runs them: the program started as the launcher
 * starts it (install step, licence dialog, Demo); licensed jobs behind a licensed product the test sets itself; the
 * catalogue and weather on demand against the data-server stand-in; native file choosers answered from the keyboard.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WeatherJobsTest {

    /**
     * One robot for all tests; its moves and drags use real screen points, which screen computes
     * from the map's current state.
     */
    static final FxRobot robot = new FxRobot();
    /**
     * Home folder from ProgramDriver.installedHome for the "wxjobs" name; the product folder and
     * every file the tests write (demo zip, map.png, licence zips, WOD settings copy) lie under
     * it.
     */
    static Path home;
    /** The product folder in the user's home. */
    static Path dir;
    /**
     * Kept so that stop can put the property back after the run.
     */
    static String userHome = System.getProperty("user.home");
    /**
     * Kept for the same reason, since the settings test switches the program's language.
     */
    static Locale locale = Locale.getDefault();
    /**
     * The running program; set to null after the last test closes it, so that stop does not close
     * it a second time.
     */
    static Main main;
    /**
     * The controller, read from main's private field; almost every helper reads its fields by
     * name, so renaming a controller field breaks these tests only when they run.
     */
    static ApplicationController ac;
    /**
     * The demo weather copied out of the test resources, reused as the file that is imported,
     * pasted, dropped and loaded.
     */
    static File demoZip;

    @BeforeAll
    static void start() throws Exception {
        // The home folder must exist before dir and demoZip are resolved under it.
        home = ProgramDriver.installedHome("wxjobs");
        StandIn.url();
        dir = home.resolve(AppSettings.getInstance().getAppName());
        demoZip = home.resolve("weather_demo.zip").toFile();
        // Files.copy throws if the resource is missing (null stream) or if the demo zip already
        // exists in the home folder.
        try (InputStream in = WeatherJobsTest.class.getResourceAsStream(FxTestSupport.DEMO_WEATHER)) {
            Files.copy(in, demoZip.toPath());
        }
        // the program starts with an empty weather registry, as in its own JVM
        detachPrograms();
        // Cleared on the FX thread before the start, so that the wait in startProgram sees the
        // demo's time steps and not steps left over from another class.
        fx(() -> {
            DataRegistry.getInstance().clear();
            return null;
        });
        // Unlicensed first: the program answers its licence check with Demo.
        startProgram(false);
    }

    @AfterAll
    static void stop() throws Exception {
        // main is null when the last test has already closed the program.
        if (main != null) {
            closeProgram();
        }
        // Emptied so that later test classes in the same JVM start with no weather.
        fx(() -> {
            DataRegistry.getInstance().clear();
            return null;
        });
        System.setProperty("user.home", userHome);
        Locale.setDefault(locale);
    }

    /** Starts the program as the launcher does, with Demo in the licence dialog. */
    static void startProgram(boolean licensed) throws Exception {
        // The ordered steps below depend on each other: the check dialog has to show before the
        // controller is read, and the window has to be sized before any test computes a screen
        // point.
        detachPrograms();
        main = new Main();
        main.setParameters(Map.of(), List.of(), List.of());
        // Posted rather than awaited, because start shows the modal licence check; the test thread
        // then finds it by its header within 30 seconds.
        Platform.runLater(() -> main.start(new Stage()));
        DialogPane check = dialog(BUNDLE.getString("dlg.license.header.noLicense"));
        // Read after the check dialog shows rather than right after runLater, when start may not
        // have run yet.
        ac = (ApplicationController) get(main, "controller");
        if (licensed) {
            // a licence comes while the check asks, as after a request
            licensed();
            press(check, BUNDLE.getString("dlg.license.request"));
            press(dialog(BUNDLE.getString("dlg.license.request.header")), BUNDLE.getString("button.cancel"));
        } else {
            press(check, BUNDLE.getString("dlg.license.demo"));
        }
        // A fixed position and size keep the map extents, and with them every point from screen,
        // the same from run to run.
        fx(() -> {
            Stage stage = (Stage) get(ac, "stage");
            stage.setX(0);
            stage.setY(0);
            stage.setWidth(1270);
            stage.setHeight(990);
            return null;
        });
        // Waits up to 60 seconds for the initialized flag and the demo's time steps; the sleep
        // then lets the first drawing finish.
        waitFor(() -> (Boolean) get(ac, "initialized") && !DataRegistry.getInstance().getTimes().isEmpty(), "started with the demo weather");
        Thread.sleep(1500);
    }

    /** Quits as the program does on exit; it lets go of the weather registry as its JVM would end. */
    static void closeProgram() throws Exception {
        // Window.getWindows is copied first because hiding a window removes it from that live list
        // while forEach walks it.
        fx(() -> {
            main.stop();
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        detachPrograms();
    }

    @Test
    @Order(1)
    void map() throws Exception {
        // Zoom steps are checked on the map state's "scale" value. For example, a weather zoom
        // with scale 4.0 must give 8.0 ± 0.04 after zooming in, 4.0 again after zooming out, and
        // less than 0.8 for the world view.
        MapView mv = (MapView) get(ac, "weatherMapCalculator");
        menu("action.zoomToWeather");
        double scale = scale(mv);
        menu("mainwindow.menu.zoomIn");
        assertEquals(2 * scale, scale(mv), scale / 100, "zoom in");
        menu("mainwindow.menu.zoomOut");
        assertEquals(scale, scale(mv), scale / 100, "zoom out");
        menu("action.zoomToWorld");
        assertTrue(scale(mv) < scale / 5, "zoom to world");
        menu("action.zoomToVoyage");
        // The demo voyage's centre lies within one degree of 12.4° E.
        assertEquals(12.4, center(mv).getLongitude(), 1, "zoom to the demo voyage");
        menu("action.zoomToWeather");
        assertEquals(scale, scale(mv), scale / 10, "zoom to the weather");

        // screen(10, 55) is computed before the drag, so dragging that point to where 8° E lay
        // moves the view 2° east: the centre longitude grows by 2 ± 0.3.
        GeoPosition c = center(mv);
        robot.drag(screen(10, 55), MouseButton.PRIMARY).moveTo(screen(8, 56)).drop();
        assertEquals(c.getLongitude() + 2, center(mv).getLongitude(), 0.3, "dragging pans");
        robot.moveTo(screen(10, 55)).scroll(VerticalDirection.UP);
        assertNotEquals(scale, scale(mv), scale / 100, "the wheel zooms");
        double wheeled = scale(mv);
        // A secondary-button drag draws a rectangle over 8–12° E, 54–56° N, and the view zooms to
        // it, to at least 1.5 times the wheel-zoomed scale.
        robot.drag(screen(8, 56), MouseButton.SECONDARY).moveTo(screen(12, 54)).drop();
        assertTrue(scale(mv) > 1.5 * wheeled, "a rectangle zooms in");
        robot.moveTo(screen(10.5, 54.5));
        // At 10.5° E, 54.5° N the readout should be near 54°30' N 10°30' E; the pattern takes
        // minutes from 20 to 39 and either decimal separator, so the check holds in both German
        // and English formats.
        assertTrue(text(get(ac, "mousePosition")).matches("54°[23]\\d[.,]\\d' N 10°[23]\\d[.,]\\d' E"), text(get(ac, "mousePosition")));

        Pane eca = (Pane) get(ac, "ecaArea");
        List<Node> stack = fx(() -> ((Pane) get(ac, "mapStack")).getChildren());
        // A lower index in mapStack's children means the pane is drawn beneath, so the ECA fill
        // must come before the weather areas.
        assertTrue(stack.indexOf(eca) < stack.indexOf(get(ac, "areas")), "the ECA fill lies under the weather");
        // Each menu item toggles its layer, so picking both twice restores the start state.
        menu("mainwindow.menu.eca");
        menu("mainwindow.menu.hr");
        assertFalse(fx(() -> eca.isVisible() || ((Pane) get(ac, "hrArea")).isVisible()), "ECA and high-risk areas hidden");
        menu("mainwindow.menu.eca");
        menu("mainwindow.menu.hr");
        assertTrue(fx(() -> eca.isVisible() && ((Pane) get(ac, "hrArea")).isVisible()), "and shown again");

        File png = home.resolve("map.png").toFile();
        // The path ends in .png, so chooser passes true as chooseFile's first argument; the job is
        // done once the file exists.
        chooser(() -> menuItem("mainwindow.menu.snapshot").fire(), png.toString(), png::exists);
        assertNotNull(ImageIO.read(png), "map snapshot saved as PNG");
    }

    @Test
    @Order(2)
    void weatherDisplay() throws Exception {
        menu("action.zoomToWeather");
        MapView2 map = (MapView2) get(ac, "map");
        Pane colorBar = (Pane) get(ac, "colorBar");
        // Rows of the parameter table; column 1 holds the area boxes and column 2 the grid boxes,
        // as checkBox's Javadoc says.
        ArrayList<AbstractTableParameter> parameters = fx(() -> ((de.lorveria.viewer.application.parametertable.ParameterController) get(ac,
                "parameterController")).getParameterTableList());
        robot.clickOn(checkBox(0, 1));
        // Row 0's area box switches iso-area layer 24 on and leaves layer 8 off; the legend fills
        // the colour bar.
        assertTrue(fx(() -> map.getIsoAreaState(24) && !map.getIsoAreaState(8) && !colorBar.getChildren().isEmpty()), "wind areas and legend");
        robot.clickOn(checkBox(0, 1));
        assertTrue(fx(() -> !map.getIsoAreaState(24) && colorBar.getChildren().isEmpty()), "areas and legend off");
        // Every grid box that is selected and enabled is clicked off, so that the baseline picture
        // below shows no grid layer; rows without a rendered cell give null and are skipped.
        for (int row = 0; row < parameters.size(); row++) {
            CheckBox box = checkBox(row, 2);
            if (box != null && fx(() -> box.isSelected() && !box.isDisabled())) {
                robot.clickOn(box);
            }
        }
        assertFalse(fx(() -> map.getGridState(24) || map.getGridState(2) || map.getLinesState(0)), "grid boxes switch their layers off");
        Canvas canvas = fx(() -> ((de.lorveria.viewer.fx.components.panes.CanvasAnchorPane) get(ac, "weatherData")).getCanvas());
        // The baseline for the pixel comparison, taken after shot's 800 ms redraw wait.
        WritableImage base = shot(canvas);
        robot.clickOn(checkBox(0, 2));
        assertTrue(fx(() -> map.getGridState(24)), "wind barbs on (their images are blank placeholders)");
        robot.clickOn(checkBox(1, 2));
        assertTrue(fx(() -> map.getGridState(2)), "gust values on");
        // Drawing the gust values must change more than 2000 pixels of the canvas compared with
        // the baseline.
        assertTrue(changed(base, shot(canvas)) > 2000, "value labels drawn");

        Pane trajectory = (Pane) get(ac, "trajectory");
        // The streamlines button toggles the trajectory pane, so firing it twice leaves it shown.
        fire("streamLines");
        assertFalse(fx(trajectory::isVisible), "streamlines off");
        fire("streamLines");
        assertTrue(fx(trajectory::isVisible), "streamlines on");

        List<Long> times = DataRegistry.getInstance().getTimes();
        ChoiceBox<?> steps = (ChoiceBox<?>) get(ac, "timeSteps");
        // From the first step, next gives index 1; from the last, previous gives size − 2. With 13
        // steps, previous after last gives index 11.
        fire("first");
        fire("next");
        assertEquals(times.get(1), time());
        fire("last");
        assertEquals(times.get(times.size() - 1), time());
        fire("previous");
        assertEquals(times.get(times.size() - 2), time());
        fire("first");
        assertEquals(times.get(0), time());
        fx(() -> {
            // Selecting index 3 in the time-step list must move the controller's timestamp to that
            // step.
            steps.getSelectionModel().select(3);
            return null;
        });
        assertEquals(times.get(3), time(), "time-step list");
        String title = text(get(ac, "detailsPane"));
        // The title must end in " UTC" exactly once.
        assertTrue(title.endsWith(" UTC") && !title.contains("UTC UTC"), title);
        fire("animation");
        // The animation must move past step 3 within 60 seconds; firing again stops it, so later
        // tests see a fixed time.
        waitFor(() -> time() > times.get(3), "the animation steps on");
        fire("animation");

        Stage stage = (Stage) get(ac, "stage");
        // The window is narrowed and widened again with pauses for the layout; the canvas must
        // then follow the pane's width.
        fx(() -> {
            stage.setWidth(900);
            return null;
        });
        Thread.sleep(500);
        fx(() -> {
            stage.setWidth(1270);
            return null;
        });
        Thread.sleep(500);
        assertEquals(fx(() -> ((Pane) get(ac, "weatherData")).getWidth()), fx(canvas::getWidth), "weather redrawn at the new size");
    }

    @Test
    @Order(3)
    void pointForecastAndDivider() throws Exception {
        ObjectProperty<GeoPosition> fixed = (ObjectProperty<GeoPosition>) get(ac, "forecastPositionProperty");
        menu("action.zoomToWeather");
        // Hovering over 8° E, 55° N fills the readouts; "---" in the wind label would mean no
        // value was found there.
        robot.moveTo(screen(8, 55));
        for (String label : new String[] { "airTemperatureLabel", "windSpeedLabel", "pressureLabel", "h500hPaLabel", "sstLabel" }) {
            assertFalse(text(get(ac, label)).isEmpty(), label);
        }
        assertNotEquals("---", text(get(ac, "windSpeedLabel")));
        // The context menu item fixes the forecast position at the clicked point, which must lie
        // within 0.1° of 55° N.
        robot.rightClickOn(screen(8, 55)).clickOn(BUNDLE.getString("action.setForecastPosition"));
        waitFor(() -> fx(() -> fixed.get() != null), "fixed forecast position set");
        assertEquals(55, fx(() -> fixed.get().getLatitude()), 0.1);
        robot.moveTo(screen(12, 57));
        // Once the position is fixed, moving the mouse to 57° N leaves the details label on 55°.
        assertTrue(text(get(ac, "detailsPositionLabel")).contains("55°"), "the readouts stay at the fixed position");
        // The drag starts at a small pixel offset from the fixed position's screen point and ends
        // over 9° E, where the position must land within 0.2°.
        robot.drag(screen(8, 55).add(6, -11), MouseButton.PRIMARY).moveTo(screen(9, 56)).drop();
        assertEquals(9, fx(() -> fixed.get().getLongitude()), 0.2, "forecast position dragged");
        robot.clickOn((Node) get(ac, "chartPane"));
        Object meteogram = get(ac, "meteogram1");
        // Clicking the chart pane shows the meteogram; the wait ends when its first series has
        // data.
        waitFor(() -> fx(() -> !((List<javafx.scene.chart.XYChart.Series<?, ?>>) get(meteogram, "series")).get(0).getData().isEmpty()), "meteogram drawn");
        fire("detailsForecastPosition");
        assertNull(fx(fixed::get), "forecast position removed");

        // In divider mode, two clicks set the points A and B.
        fire("dividerMode");
        robot.clickOn(screen(6, 56)).clickOn(screen(10, 54));
        Voyage divider = fx(() -> ((ObjectProperty<Voyage>) get(ac, "dividerProperty")).get());
        waitFor(() -> divider.getTotalDistance() != null && divider.getTotalDistance() > 0, "distance between A and B");
        // great-circle distance 56N 6E - 54N 10E in nautical miles
        double a = Math.toRadians(56), b = Math.toRadians(54), dl = Math.toRadians(4);
        double nm = Math.toDegrees(Math.acos(Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(dl))) * 60;
        assertEquals(nm, divider.getTotalDistance(), nm / 100);
        // Removing the divider from the context menu also releases the divider toggle.
        robot.rightClickOn(screen(8, 57)).clickOn(BUNDLE.getString("action.removeDivider"));
        assertNull(fx(() -> ((ObjectProperty<Voyage>) get(ac, "dividerProperty")).get()), "divider removed");
        assertFalse(fx(() -> ((ToggleButton) get(ac, "dividerMode")).isSelected()), "divider mode released");
    }

    @Test
    @Order(4)
    void weatherDataLicensed() throws Exception {
        // Licensed first, since the import jobs checked here are the licensed ones.
        licensed();
        DataRegistry registry = DataRegistry.getInstance();
        File weatherDir = dir.resolve("weather").toFile();
        // The file is first put into the weather folder and then named in the chooser without a
        // folder.
        Files.copy(demoZip.toPath(), new File(weatherDir, "demo.zip").toPath());
        chooser(() -> button("wxButton").fire(), "demo.zip", () -> registry.findItem("demo.zip") != null);
        ok("appcontroller.importer.alert3.header");
        // The demo weather has 13 time steps.
        assertEquals(13, fx(() -> ((ChoiceBox<?>) get(ac, "timeSteps")).getItems().size()), "loaded file's time steps");

        // The clipboard and the paste item are used on the FX thread; the pasted file must be
        // copied into the weather folder, and that copy is the one loaded.
        fx(() -> {
            ClipboardContent files = new ClipboardContent();
            files.putFiles(List.of(demoZip));
            Clipboard.getSystemClipboard().setContent(files);
            ((MenuItem) get(ac, "menuItemPasteWeatherData")).fire();
            return null;
        });
        ok("appcontroller.importer.alert3.header");
        assertEquals(new File(weatherDir, demoZip.getName()).toURI().toURL(), registry.getItems().get(0).getUrl(), "pasted file copied and loaded");

        Path wod = home.resolve("WOD-Settings.json");
        // A copy of the program's own WOD settings with one newline added, so that equal contents
        // after the drop show the dropped file replaced the program's.
        Files.writeString(wod, Files.readString(dir.resolve("WOD-Settings.json")) + "\n");
        later(() -> call(ac, "onDragDropped", wod.toFile()));
        ok("appcontroller.importer.alert.header");
        assertEquals(Files.readString(wod), Files.readString(dir.resolve("WOD-Settings.json")), "dropped WOD settings");
        // A dropped ww.id file is answered with the alert8 header.
        later(() -> call(ac, "onDragDropped", home.resolve("ww.id").toFile()));
        ok("appcontroller.importer.alert8.header");

        // The area box is switched on first so that the legend has content, which makes the later
        // check that removal emptied it meaningful.
        robot.clickOn(checkBox(0, 1));
        fx(() -> {
            ((MenuItem) get(ac, "mainMenuItemRemoveWeatherData")).fire();
            return null;
        });
        assertTrue(registry.getItems().isEmpty(), "weather data removed");
        assertTrue(fx(() -> ((Pane) get(ac, "colorBar")).getChildren().isEmpty()), "with its legend");
        // Dropping a weather file copies it into the weather folder and registers it under its
        // name.
        later(() -> call(ac, "onDragDropped", demoZip));
        ok("appcontroller.importer.alert3.header");
        assertTrue(new File(weatherDir, demoZip.getName()).exists() && registry.findItem(demoZip.getName()) != null, "dropped weather file");
    }

    @Test
    @Order(5)
    void catalogueAndWeatherOnDemand() throws Exception {
        DataRegistry registry = DataRegistry.getInstance();
        later(() -> button("catalogButton").fire());
        DialogPane catalogue = dialog(BUNDLE.getString("dlg.catalog.header"));
        // Catalogue entries are found as labeled nodes carrying a JsonObject as user data; the
        // first visible one is used.
        Node cell = waitForNode(catalogue, n -> n instanceof Labeled && n.getUserData() instanceof JsonObject);
        robot.moveTo(cell);
        // Hovering sets enteredFile on the dialog object, which is reached through the pane's
        // "dialog" field.
        assertNotNull(fx(() -> ((Property<?>) get(get(catalogue, "dialog"), "enteredFile")).getValue()), "hovered catalogue file");
        robot.clickOn(cell);
        // A null path makes the chooser keep its own proposal; the download is done once the
        // registry holds exactly one item whose name starts with catalogue_.
        chooser(() -> fire(catalogue, BUNDLE.getString("button.downloadAndShow")), null, () -> registry.getItems().size() == 1 && registry.getItems().get(0).getName().startsWith("catalogue_"));
        ok("appcontroller.importer.alert3.header");

        // Taken before the subscription, so that the later StandIn.recorded check is asked about
        // requests from this point on.
        long mark = StandIn.mark();
        later(() -> button("catalogButton").fire());
        DialogPane again = dialog(BUNDLE.getString("dlg.catalog.header"));
        robot.clickOn(waitForNode(again, n -> n instanceof Labeled && n.getUserData() instanceof JsonObject));
        press(again, BUNDLE.getString("button.subscribe"));
        DialogPane subscription = dialog(BUNDLE.getString("dlg.subscription.header"));
        List<Node> fields = fx(() -> List.copyOf(subscription.lookupAll(".text-field")));
        // The dialog's first text field takes the count and the second the e-mail address, in
        // lookup order.
        fx(() -> {
            ((TextField) fields.get(0)).setText("3");
            ((TextField) fields.get(1)).setText("captain@ship.example");
            return null;
        });
        press(subscription, BUNDLE.getString("button.submit"));
        assertNotNull(StandIn.recorded(mark, "catalogue subscription"), "subscription reached the stand-in");
        // Any dialog that is not the main window is confirmed, whatever its header.
        ok(null);

        menu("action.zoomToWeather");
        fire("wod");
        // In WOD mode a secondary-button drag over 4–9° E, 55–58° N opens the request dialog for
        // that area.
        robot.drag(screen(4, 58), MouseButton.SECONDARY).moveTo(screen(9, 55)).drop();
        DialogPane wod = dialog(BUNDLE.getString("dlg.wod.header"));
        for (String box : new String[] { "parameter.cb.wind", "parameter.cb.pressure" }) {
            robot.clickOn(waitForNode(wod, n -> n instanceof CheckBox && BUNDLE.getString(box).equals(((CheckBox) n).getText())));
        }
        // reduce keeps the second of each pair, so it yields the last enabled check box in lookup
        // order.
        CheckBox broadband = fx(() -> wod.lookupAll(".check-box").stream().map(CheckBox.class::cast).filter(b -> !b.isDisabled())
                .reduce((first, second) -> second).get());
        robot.clickOn(broadband);
        press(wod, BUNDLE.getString("button.continue"));
        DialogPane request = dialog(BUNDLE.getString("dlg.subscription.header"));
        // The requested file is saved through the chooser with its proposal kept; it arrives as
        // one registry item named wod_….
        chooser(() -> fire(request, BUNDLE.getString("button.submit")), null, () -> registry.getItems().size() == 1 && registry.getItems().get(0).getName().startsWith("wod_"));
        ok("appcontroller.importer.alert3.header");
        // Indices 24 and 0 must both be in the loaded data after asking for wind and pressure.
        assertTrue(registry.hasIndex(24) && registry.hasIndex(0), "requested wind and pressure");
        assertFalse(fx(() -> ((ToggleButton) get(ac, "wod")).isSelected()), "WOD toggle released");
    }

    @Test
    @Order(6)
    void pointForecastReportLicensed() throws Exception {
        // loadFile is called by reflection through later, because it opens a modal result dialog.
        later(() -> call(ac, "loadFile", demoZip));
        ok("appcontroller.importer.alert3.header");
        menu("action.zoomToWeather");
        robot.rightClickOn(screen(4, 56)).clickOn(BUNDLE.getString("action.setForecastPosition"));
        // The report button is the first button inside the chart pane's title graphic.
        Node report = fx(() -> ((Parent) ((javafx.scene.control.TitledPane) get(ac, "chartPane")).getGraphic()).lookup(".button"));
        robot.clickOn(report);
        // The report settings dialog is found by header null, meaning any dialog outside the main
        // window.
        DialogPane settings = dialog(null);
        robot.clickOn(waitForNode(settings, n -> n instanceof CheckBox && !((CheckBox) n).isDisabled()));
        // a period a day shorter at each end than the loaded times
        Object config = get(settings, "dialog");
        // The start date moves one day later and the end date one day earlier.
        fx(() -> {
            for (String[] picker : new String[][] { { "startDatePicker", "1" }, { "endDatePicker", "-1" } }) {
                DatePicker date = (DatePicker) get(config, picker[0]);
                date.setValue(date.getValue().plusDays(Long.parseLong(picker[1])));
            }
            return null;
        });
        List<Long> times = new ArrayList<>(DataRegistry.getInstance().getTimes());
        // The expected period keeps the steps at least one day (86400000 ms) after the first
        // loaded time and one day before the last; for steps from day 1 00:00 to day 4 00:00 it
        // keeps day 2 00:00 to day 3 00:00.
        List<Long> period = times.stream().sorted().filter(t -> t >= times.get(0) + 86400000L && t <= times.get(times.size() - 1) - 86400000L)
                .collect(java.util.stream.Collectors.toList());
        press(settings, BUNDLE.getString("button.create"));
        DialogPane table = dialog(BUNDLE.getString("dlg.tablebox.header.point"));
        List<?> rows = fx(() -> List.copyOf(((TableView<?>) table.lookup(".table-view")).getItems()));
        // Only the first and last rows are compared, against the first and last steps of the
        // period.
        assertEquals(List.of(period.get(0), period.get(period.size() - 1)), List.of(((FeaturedWaypoint) rows.get(0)).getTimestamp(),
                ((FeaturedWaypoint) rows.get(rows.size() - 1)).getTimestamp()), "one row per time step in the chosen period");
        press(table, BUNDLE.getString("button.done"));
    }

    @Test
    @Order(7)
    void settingsLicensed() throws Exception {
        licensed();
        // The demo weather is loaded again only if the registry is empty.
        if (DataRegistry.getInstance().getItems().isEmpty()) {
            later(() -> call(ac, "loadFile", demoZip));
            ok("appcontroller.importer.alert3.header");
        }
        // Going to the first step makes the timestamp equal to times.get(0), which the local-time
        // checks format.
        fire("first");
        long first = DataRegistry.getInstance().getTimes().get(0);
        later(() -> menuItem("mainwindow.menu.settings").fire());
        DialogPane pane = dialog(BUNDLE.getString("dlg.configuration.title"));
        Object dlg = get(pane, "dialog");
        // German and knots are selected when the dialog opens.
        assertTrue(fx(() -> ((ToggleButton) get(dlg, "rbDe")).isSelected() && ((ToggleButton) get(dlg, "rbKn")).isSelected()), "the language and unit in use");
        fx(() -> {
            // Pairs of controller field name and text, stepped two at a time; the port comes from
            // StandIn.SMTP_PORT.
            String[] email = { "smptHost", "localhost", "smtpPort", "" + StandIn.SMTP_PORT, "user", "captain@ship.example", "passw", "secret" };
            for (int i = 0; i < email.length; i += 2) {
                ((TextField) get(dlg, email[i])).setText(email[i + 1]);
            }
            ((javafx.scene.control.Spinner<?>) get(dlg, "ltSpinner")).increment(2);
            // The save buttons and the choices of m/s and English are fired in this order, so each
            // save sees the choices set before it.
            for (String control : new String[] { "saveEmailButton", "rbMs", "rbEn", "saveOthersButton" }) {
                ((ButtonBase) get(dlg, control)).fire();
            }
            return null;
        });
        press(pane, BUNDLE.getString("button.done"));
        // Time steps are now shown in local time at GMT+2; a first step at 12:00 UTC, for example,
        // is listed as "… 14:00 LT".
        java.text.SimpleDateFormat local = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm 'LT'");
        local.setTimeZone(java.util.TimeZone.getTimeZone("GMT+2"));
        assertEquals(local.format(first), fx(() -> ((ChoiceBox<?>) get(ac, "timeSteps")).getItems().get(0).toString()), "time steps in local time");
        assertTrue(text(get(ac, "detailsPane")).endsWith(local.format(first)), text(get(ac, "detailsPane")));
        robot.moveTo(screen(8, 55));
        assertTrue(text(get(ac, "windSpeedLabel")).endsWith(BUNDLE.getString("parameter.unit.ms")), text(get(ac, "windSpeedLabel")));
        // The locale property holds English while the window text stays as it was.
        assertEquals(Locale.ENGLISH, fx(() -> ((Property<?>) get(ac, "localeProperty")).getValue()), "language set for the next start");
    }

    @Test
    @Order(8)
    void helpManualAboutAndVideo() throws Exception {
        menu("mainwindow.menu.helpPage");
        // The help page counts as shown once its load worker has succeeded and the page has a
        // title.
        javafx.scene.web.WebEngine engine = fx(() -> ((javafx.scene.web.WebView) get(de.lorveria.viewer.fx.help.HelpBrowser.getInstance(), "webView")).getEngine());
        waitFor(() -> fx(() -> engine.getLoadWorker().getState() == javafx.concurrent.Worker.State.SUCCEEDED && engine.getTitle() != null), "help page shown");
        Stage help = fx(() -> (Stage) get(de.lorveria.viewer.fx.help.HelpBrowser.getInstance(), "helpStage"));
        assertTrue(fx(help::isShowing), "in the help window");
        // Closed through later so that the test thread does not wait on it.
        later(help::close);

        // The manual's file name takes the controller's locale, so the language in use picks the
        // copy.
        File manual = dir.resolve("manuals/SEAMANPRO_manual_" + fx(() -> get(ac, "locale").toString()) + ".pdf").toFile();
        menu("mainwindow.menu.manual");
        waitFor(manual::exists, "manual copied");
        // no PDF viewer under xvfb: the program says so
        ok("appcontroller.manual.alert.header");

        long mark = StandIn.mark();
        later(() -> menuItem("mainwindow.menu.about").fire());
        DialogPane about = dialog(null);
        Object dlg = get(about, "dialog");
        // The JRE field shows the specification version followed by the runtime version in
        // brackets.
        assertEquals(System.getProperty("java.specification.version") + " (" + System.getProperty("java.runtime.version") + ")", text(get(dlg, "jreVersion")));
        // Mode, customer id 42 and maximum file size 5000 come from the licence that licensed
        // sets.
        assertEquals(BUNDLE.getString("application.mode.name.SP_WW") + " 42 5000", fx(() -> ((TextField) get(dlg, "mode")).getText() + " "
                + ((TextField) get(dlg, "customerId")).getText() + " " + ((TextField) get(dlg, "maxFileSize")).getText()), "licence details");
        assertTrue(fx(() -> ((TableView<?>) get(dlg, "tableLicenses")).getColumns().size() > 5), "licence table");
        assertTrue(fx(() -> ((javafx.scene.control.TreeView<?>) get(dlg, "gribSettingsTreeView")).getRoot().getChildren().size() > 0
                && ((javafx.scene.control.TreeView<?>) get(dlg, "wodSettingsTreeView")).getRoot().getChildren().size() > 0), "settings trees");
        assertNotNull(fx(() -> ((javafx.scene.control.ComboBox<?>) get(dlg, "comboVia")).getValue()), "a channel is chosen");
        // The first channel is chosen before sending, so the send goes through a known channel.
        fx(() -> {
            ((javafx.scene.control.ComboBox<?>) get(dlg, "comboVia")).getSelectionModel().select(0);
            return null;
        });
        // sendCustomerData is called through later, because it ends in a modal result dialog.
        later(() -> call(dlg, "sendCustomerData"));
        assertNotNull(StandIn.recorded(mark, "status request attachment customer"), "customer status sent to the stand-in");
        ok("application.request.email.header");
        press(about, BUNDLE.getString("button.done"));

        later(() -> menuItem("mainwindow.menu.videos").fire());
        // no browser command under xvfb: the program names the link instead
        DialogPane video = dialog(BUNDLE.getString("dlg.common.shop.action.alert.header"));
        // The dialog text must carry the video link.
        assertTrue(text(video.getContent()).contains("https://video."), text(video.getContent()));
        ok(null);
    }

    @Test
    @Order(9)
    void licenceFromMenuAndDrop() throws Exception {
        long mark = StandIn.mark();
        later(() -> menuItem("mainwindow.menu.requestLicense").fire());
        // Name and password are written straight into the request dialog's private fields.
        DialogPane request = dialog(BUNDLE.getString("dlg.license.request.header"));
        fx(() -> {
            ((TextField) get(get(request, "dialog"), "name")).setText("Captain Test");
            ((TextField) get(get(request, "dialog"), "passw")).setText("secret");
            return null;
        });
        press(request, BUNDLE.getString("button.submit"));
        // The request is refused, so after the 403 message the request dialog shows again and is
        // cancelled.
        assertNotNull(StandIn.recorded(mark, "licence request (refused)"), "licence requested from the stand-in");
        ok("msg.request.license.403.header");
        press(dialog(BUNDLE.getString("dlg.license.request.header")), BUNDLE.getString("button.cancel"));

        Path zip = home.resolve("license-test.zip");
        // Each of the three entries holds the same small JSON text.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            for (String entry : new String[] { ".license", ".signature", ".public" }) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                out.write("{\"licenseId\": 1}".getBytes());
            }
        }
        String header = BUNDLE.getString("request.license.alert.header");
        // The chooser is done once the import's alert shows; shown is used because the native
        // chooser can hold the FX thread, and fx would then wait.
        chooser(() -> menuItem("mainwindow.menu.importLicense").fire(), zip.toString(), () -> shown(header));
        ok("request.license.alert.header");
        later(() -> call(ac, "onDragDropped", zip.toFile()));
        // Dropping the same zip is answered with the alert8 header.
        ok("appcontroller.importer.alert8.header");
        LicenseRequestHandler licences = (LicenseRequestHandler) get(ac, "licenseController");
        // The licence list stays empty, and the current licence is still the "test" product from
        // licensed.
        assertTrue(fx(() -> licences.getLicenses().isEmpty() && licences.licenseProperty().get().getProductId().equals("test")), "nothing imported");
        // The dropped zip is not copied into the product folder.
        assertFalse(dir.resolve(zip.getFileName()).toFile().exists());
    }

    @Test
    @Order(10)
    void userSettingsComeBackAfterRestart() throws Exception {
        DataRegistry registry = DataRegistry.getInstance();
        // The loaded file's URL, the zoomed map state and the area switch are recorded before
        // quitting and compared after the restart.
        java.net.URL loaded = registry.getItems().get(0).getUrl();
        menu("action.zoomToWeather");
        menu("mainwindow.menu.zoomIn");
        JsonObject map = fx(() -> ((MapView) get(ac, "weatherMapCalculator")).getState());
        robot.clickOn(checkBox(0, 1));
        boolean areas = fx(() -> ((MapView2) get(ac, "map")).getIsoAreaState(24));
        // Quit is fired on the FX thread, as the menu would be picked.
        fx(() -> {
            menuItem("mainwindow.menu.quit").fire();
            return null;
        });
        assertFalse(fx(() -> ((Stage) get(ac, "stage")).isShowing()), "quit");
        closeProgram();
        // Restarts licensed, which keeps the program out of Demo mode.
        startProgram(true);
        waitFor(() -> !registry.getItems().isEmpty(), "weather reloaded");
        assertEquals(loaded, registry.getItems().get(0).getUrl());
        JsonObject restored = fx(() -> ((MapView) get(ac, "weatherMapCalculator")).getState());
        for (String key : new String[] { "centerX", "centerY", "scale" }) {
            // Each map value must come back within 1e-6.
            assertEquals((Double) map.getValue(key), (Double) restored.getValue(key), 1e-6, key);
        }
        assertEquals(areas, fx(() -> ((MapView2) get(ac, "map")).getIsoAreaState(24)), "wind areas as before");
        // The offset is the two spinner steps from the settings test.
        assertEquals(2.0, fx(() -> ((Property<?>) get(ac, "localTimeOffsetProperty")).getValue()));
        assertEquals("ms", fx(() -> de.lorveria.viewer.common.format2.WeatherFormatter.getUnitProperty().get()));
        // "enen" is the locale property's language followed by the controller's locale text, both
        // "en" after the switch to English.
        assertEquals("enen", fx(() -> ((Locale) ((Property<?>) get(ac, "localeProperty")).getValue()).getLanguage() + get(ac, "locale")));

        // in demo mode nothing is saved
        Path settings = dir.resolve("SP-Settings.json");
        // Read before the licence is removed; after that the program is in Demo mode, and a zoom
        // plus a close must leave the file unchanged.
        String saved = Files.readString(settings);
        fx(() -> {
            ((LicenseRequestHandler) get(ac, "licenseController")).licenseProperty().set(null);
            return null;
        });
        menu("mainwindow.menu.zoomIn");
        closeProgram();
        // Null so that stop does not close the program again.
        main = null;
        assertEquals(saved, Files.readString(settings), "nothing saved in demo mode");
    }

    /** A licensed single-point product, set as a licence check would set it. */
    static void licensed() throws Exception {
        // The licence's file lies in the home folder; customer id 42 and file size 5000 are what
        // the about dialog test expects.
        License licence = new License(home.resolve("licence.zip").toFile());
        licence.setProductType(ProductType.SP_WW.ordinal());
        licence.setProductId("test");
        licence.setCustomerId(42);
        licence.setId(1);
        licence.setMaxWODFileSize(5000);
        licence.setMaxRequestsNumber(0);
        licence.setMaxSubscriptionsNumber(0);
        // Set on the FX thread, since the window reacts to the licence property.
        fx(() -> {
            ((LicenseRequestHandler) get(ac, "licenseController")).licenseProperty().set(licence);
            return null;
        });
    }

    static double scale(MapView mv) throws Exception {
        // Read from the map's state JSON on the FX thread.
        return fx(() -> (Double) mv.getState().getValue("scale"));
    }

    static GeoPosition center(MapView mv) throws Exception {
        // centerX becomes the longitude and centerY the latitude, matching the order used in
        // screen.
        return fx(() -> new GeoPosition((Double) mv.getState().getValue("centerX"), (Double) mv.getState().getValue("centerY"),
                GeoPosition.CoordinateType.LATLON));
    }

    static long time() throws Exception {
        // The controller's current time step in milliseconds.
        return fx(() -> ((javafx.beans.property.LongProperty) get(ac, "timestampProperty")).get());
    }

    /** Where a position lies on the screen. */
    static Point2D screen(double lon, double lat) throws Exception {
        return fx(() -> {
            // In the VIEWPART result the longitude and latitude fields carry the x and y inside
            // guiPane. The point depends on the map's current zoom and pan, so it must be computed
            // again after each change.
            GeoPosition p = ((MapView) get(ac, "weatherMapCalculator")).convert(new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON),
                    GeoPosition.CoordinateType.VIEWPART);
            return ((Node) get(ac, "guiPane")).localToScreen(p.getLongitude(), p.getLatitude());
        });
    }

    /** The parameter table's check box in this row and column (1 areas, 2 grid), or null. */
    static CheckBox checkBox(int row, int column) throws Exception {
        // Only rendered cells are searched, so a row the table has not drawn gives null; a cell
        // matches only if its column is the same object as the table's column at that index.
        TableView<?> table = (TableView<?>) get(ac, "parameterTable");
        return fx(() -> table.lookupAll(".table-cell").stream().map(TableCell.class::cast)
                .filter(c -> c.getIndex() == row && c.getTableColumn() == table.getColumns().get(column) && c.getGraphic() instanceof CheckBox)
                .map(c -> (CheckBox) c.getGraphic()).findFirst().orElse(null));
    }

    static WritableImage shot(Canvas canvas) throws Exception {
        // Waits for the redraw before taking the picture; snapshot must run on the FX thread.
        Thread.sleep(800);
        return fx(() -> canvas.snapshot(null, null));
    }

    /** Pixels that differ between two pictures of the same size. */
    static int changed(WritableImage a, WritableImage b) {
        // Both pictures must have a's size; a 100 × 100 canvas gives at most 10000.
        PixelReader pa = a.getPixelReader(), pb = b.getPixelReader();
        int n = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                n += pa.getArgb(x, y) != pb.getArgb(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    static String text(Object labeled) throws Exception {
        // A TextField gives its text and any other Labeled gives its label; any other type throws
        // ClassCastException.
        return fx(() -> labeled instanceof TextField ? ((TextField) labeled).getText() : ((Labeled) labeled).getText());
    }

    static void fire(String field) throws Exception {
        // Fires the controller's button of that field name on the FX thread and waits for it.
        fx(() -> {
            button(field).fire();
            return null;
        });
    }

    static ButtonBase button(String field) {
        // Only reads the field; callers run fire on the FX thread.
        return (ButtonBase) get(ac, field);
    }

    /** Picks the main menu's item with this bundle text, as a user does. */
    static void menu(String key) throws Exception {
        fx(() -> {
            menuItem(key).fire();
            return null;
        });
        // Gives the map time to redraw before the next state read.
        Thread.sleep(600);
    }

    static MenuItem menuItem(String key) {
        // Only the items directly under each top menu are searched; get throws
        // NoSuchElementException if no item's text matches the bundle text.
        return ((MenuBar) get(ac, "mainMenuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> BUNDLE.getString(key).equals(i.getText())).findFirst().get();
    }

    /** Opens the native file chooser and answers it as a user does (the path pasted, or its proposal kept). */
    static void chooser(Runnable open, String path, Callable<Boolean> done) throws Exception {
        // The opening job is posted, because a native chooser blocks the thread that opens it; an
        // empty path keeps the chooser's proposal.
        later(open);
        chooseFile(path != null && path.endsWith(".png"), path == null ? "" : path, done, (Stage) get(ac, "stage"));
    }

    /** Presses OK in the shown dialog with this header (any for null). */
    static void ok(String headerKey) throws Exception {
        // A null key means any dialog outside the main window; the short sleep lets the dialog
        // close.
        press(dialog(headerKey == null ? null : BUNDLE.getString(headerKey)), BUNDLE.getString("button.ok"));
        Thread.sleep(300);
    }

    static DialogPane dialog(String header) throws Exception {
        // Polls up to 300 times at 100 ms, that is 30 seconds, and then fails with the header in
        // the message.
        for (int i = 0; i < 300; i++) {
            DialogPane pane = fx(() -> showing(header));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog: " + header);
    }

    static DialogPane showing(String header) {
        // Looks for a dialog pane in each showing window; with a header it matches the header text
        // exactly, without one it takes the first dialog not in the main window.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                .filter(p -> header == null ? p.getScene().getWindow() != get(ac, "stage") : header.equals(p.getHeaderText()))
                .findFirst().orElse(null);
    }

    /** Whether this dialog shows, asked without waiting on a native file chooser that holds the FX thread. */
    static boolean shown(String header) throws Exception {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        // If the FX thread is held, the future is finished with false after one second, so the
        // caller's polling tries again.
        Platform.runLater(() -> f.complete(showing(header) != null));
        return f.completeOnTimeout(false, 1, TimeUnit.SECONDS).get();
    }

    static Node waitForNode(Parent parent, java.util.function.Predicate<Node> what) throws Exception {
        for (int i = 0; i < 300; i++) {
            // lookupAll("*") includes the parent itself; only visible nodes count, and the wait is
            // 30 seconds at most.
            Node node = fx(() -> parent.lookupAll("*").stream().filter(n -> n.isVisible() && what.test(n)).findFirst().orElse(null));
            if (node != null) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown");
    }

    static void press(DialogPane pane, String text) throws Exception {
        // Posted, because the pressed button may open a further modal dialog that would block the
        // caller.
        later(() -> fire(pane, text));
        Thread.sleep(300);
    }

    static void fire(DialogPane pane, String text) {
        // Fires the first button whose text matches; if none matches, nothing happens.
        pane.getButtonTypes().stream().filter(b -> b.getText().equals(text)).limit(1).forEach(b -> ((ButtonBase) pane.lookupButton(b)).fire());
    }

    static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // Up to 600 tries at 100 ms, that is 60 seconds; the condition runs on the test thread, so
        // conditions that read nodes wrap themselves in fx.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // The condition is asked once more, so the failure message reflects its last state.
        assertTrue(condition.call(), what);
    }

    /** Runs on the FX thread without waiting, for jobs that open a modal dialog. */
    static void later(Runnable job) {
        Platform.runLater(job);
    }

    static Object get(Object o, String name) {
        // Searches from the object's class upward, so a field in a subclass hides one of the same
        // name higher up; IllegalArgumentException if none is found.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void call(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Takes the first method with this name and argument count, regardless of
                // parameter types; the return value is dropped and it runs on the calling thread.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(o, args);
                        return;
                    } catch (ReflectiveOperationException e) {
                        // Exceptions thrown inside the method also end up here, wrapped as well.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
