/*
 * Exercises the voyage functions of a running program through its real window. The tests run in
 * the order of their Order values because each builds on what the previous one left: start opens
 * Main with demo data, later tests set an SP_WW licence, create, save, reload and close voyages,
 * and the last one quits and starts again. State is shared through the static main, stage, ac and
 * home fields. Most helpers look up controls or private controller fields by name, act on the FX
 * thread and then wait with recalculated or until for the program's reaction.
 */
package de.lorveria.viewer.application;

import static de.lorveria.viewer.application.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.application.tabs.VoyageTab;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.control.LicenseManager;
import de.lorveria.viewer.control.RoutePlanner;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/**
 * The voyage jobs run from the main window of the started program: first in demo mode, then with
 * a licensed product the test sets itself (test code only).
 */
@TestMethodOrder(OrderAnnotation.class)
class VoyageJobsTest {

    /**
     * Three map positions as longitude, latitude pairs; newVoyage clicks them in this order and
     * later tests find their pins by them.
     */
    static final double[][] ROUTE = { { 11.0, 54.6 }, { 12.5, 54.9 }, { 14.0, 55.2 } };
    /**
     * One robot for all tests; it moves the real mouse to screen points, so the window position
     * and size fixed in start matter.
     */
    static final FxRobot robot = new FxRobot();
    static Path home;
    static Main main;
    static Stage stage;
    static ApplicationController ac;

    @BeforeAll
    static void install() throws Exception {
        // The home folder is kept because the save paths and the imported files are resolved
        // against it.
        home = installedHome("voyages");
        start();
    }

    /** Starts the program as Main does and chooses Demo in the licence dialog. */
    static void start() throws Exception {
        detachPrograms();
        main = new Main();
        main.setParameters(Map.of(), List.of(), List.of());
        // runLater is used because start stays in the licence dialog; the dialog lookup on the
        // next line waits until it is shown.
        Platform.runLater(() -> main.start(stage = new Stage()));
        press(dialog("dlg.license.header.noLicense"), "dlg.license.demo");
        ac = (ApplicationController) get(main, "controller");
        // Waits both for the controller to finish starting and for the demo weather's time steps,
        // which newVoyage and the ship check read.
        until(() -> (Boolean) get(ac, "initialized") && !DataRegistry.getInstance().getTimes().isEmpty());
        fx(() -> {
            // A fixed position and size put the map points computed by screen and pin at the same
            // window places on each run; the sleep below lets the layout settle.
            stage.setX(0);
            stage.setY(0);
            stage.setWidth(1270);
            stage.setHeight(1000);
            return null;
        });
        Thread.sleep(1000);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        fx(() -> {
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            // Clearing the shared registry removes this class's weather, so later code sees no
            // loaded data.
            DataRegistry.getInstance().clear();
            return null;
        });
        detachPrograms();
    }

    @Test
    @Order(1)
    void newVoyageIsCalculatedThroughTheLoadedWeather() throws Exception {
        // No departure is given, so the dialog's default is kept; no northward shift.
        Voyage v = newVoyage("North", null, 0);
        assertEquals(List.of("Start", "", ""), v.getBaseRoute().getList().stream().map(Waypoint::getName).collect(Collectors.toList()));
        // The 0.05 degree tolerance allows for turning a clicked screen pixel back into a
        // position.
        assertEquals(ROUTE[2][1], v.getBaseRoute().getList().get(2).getCoordinate().getLatitude(), 0.05);
        assertTrue(v.getRoute().getList().size() > 3);
        for (Waypoint w : v.getRoute().getList()) {
            // Every calculated point must carry a time and a wind speed, proving the route was
            // calculated through the loaded weather.
            assertNotNull(((FeaturedWaypoint) w).getTimestamp());
            assertNotNull(((FeaturedWaypoint) w).getTWSRaw(), "wind along the track");
        }
        assertNotNull(tab(v));
        assertNotNull(chart(v));
    }

    @Test
    @Order(2)
    void mapDialogAndTableEditsRecalculateTheVoyage() throws Exception {
        Voyage v = loaded();
        Waypoint mid = v.getBaseRoute().getList().get(1);
        recalculated(v, () -> {
            // The pin is clicked before it is dragged from the same spot; dropping at 12.8, 55.3
            // moves the middle waypoint there.
            robot.clickOn(pin(ROUTE[1]));
            robot.drag(pin(ROUTE[1]), MouseButton.PRIMARY).moveTo(screen(12.8, 55.3)).drop();
        });
        assertEquals(12.8, mid.getCoordinate().getLongitude(), 0.05);
        assertEquals(55.3, mid.getCoordinate().getLatitude(), 0.05);

        robot.rightClickOn(pin(12.8, 55.3)).clickOn(BUNDLE.getString("weathermap.context.menu.waypoint.edit"));
        DialogPane edit = dialog("dlg.waypoint.edit.header");
        List<Node> fields = fx(() -> List.copyOf(edit.lookupAll(".text-field")));
        // The six fields in order are name, latitude degrees and minutes, longitude degrees and
        // minutes, and idle time: 55°30' gives 55.5, 13°15' gives 13.25 and 02:30 gives 2.5 hours,
        // as the asserts below check.
        String[] values = { "Mid", "55", "30", "13", "15", "02:30" };
        for (int i = 0; i < values.length; i++) {
            type(fields.get(i), values[i]);
        }
        recalculated(v, () -> press(edit, "button.ok"));
        until(() -> mid.getIdleTime() == 2.5);
        assertEquals("Mid", mid.getName());
        assertEquals(55.5, mid.getCoordinate().getLatitude(), 1e-9);
        assertEquals(13.25, mid.getCoordinate().getLongitude(), 1e-9);

        // The end pin is clicked and then right-clicked to open its context menu; deleting it
        // leaves Start and Mid.
        recalculated(v, () -> robot.clickOn(pin(ROUTE[2])).rightClickOn(pin(ROUTE[2])).clickOn(BUNDLE.getString("weathermap.context.menu.waypoint.delete")));
        assertEquals(List.of("Start", "Mid"), names(v));

        // the waypoint table of the active voyage: each column writes its own value
        expandEditor();
        TableView<?> table = (TableView<?>) get(ac, "voyageEditorTableView");
        Waypoint start = v.getBaseRoute().getList().get(0);
        double lon = start.getCoordinate().getLongitude();
        // Each edit is its own recalculation: column 0 is the name, column 2 holds latitude
        // degrees and minutes (55 and 45 give 55.75), column 3 the longitude degrees, column 4 the
        // idle time, where 01:00 is 1.0 hour.
        recalculated(v, () -> type(field(table, 0, 0, 0), "Home"));
        recalculated(v, () -> type(field(table, 0, 2, 0), "55"));
        recalculated(v, () -> type(field(table, 0, 2, 1), "45"));
        assertEquals(55.75, start.getCoordinate().getLatitude(), 1e-9);
        // Changing the latitude must leave the longitude untouched; after that only the
        // longitude's degrees are replaced, so only its floor is checked.
        assertEquals(lon, start.getCoordinate().getLongitude(), 1e-9);
        recalculated(v, () -> type(field(table, 0, 3, 0), "12"));
        assertEquals(12.0, Math.floor(start.getCoordinate().getLongitude()));
        assertEquals(55.75, start.getCoordinate().getLatitude(), 1e-9);
        recalculated(v, () -> type(field(table, 0, 4, 0), "01:00"));
        assertEquals(1.0, start.getIdleTime());
        assertEquals("Home", start.getName());

        // Row 0, column 7 holds a button that inserts a waypoint after it, named Home-001; the
        // button in column 8 of that new row 1 removes it again.
        recalculated(v, () -> robot.clickOn(fx(() -> cell(table, 0, 7).lookup(".button"))));
        assertEquals(List.of("Home", "Home-001", "Mid"), names(v));
        recalculated(v, () -> robot.clickOn(fx(() -> cell(table, 1, 8).lookup(".button"))));
        assertEquals(List.of("Home", "Mid"), names(v));

        // the voyage settings dialog shows the voyage's settings and writes the changed ones
        long departure = v.getDepartureTime();
        menu("action.editVoyageSettings");
        DialogPane settings = dialog("dlg.voyage.finish.header");
        // Time spinners are left out, so only the two number spinners remain, showing base speed
        // 6.0 and calculation interval 3.0.
        List<Spinner<Double>> spinners = fx(() -> settings.lookupAll(".spinner").stream().filter(s -> !(s instanceof de.lorveria.viewer.fx.components.control.TimeSpinner))
                .map(s -> (Spinner<Double>) s).collect(Collectors.toList()));
        assertEquals(List.of(6.0, 3.0), fx(() -> List.of(spinners.get(0).getValue(), spinners.get(1).getValue())));
        type(spinners.get(0).getEditor(), "8.0");
        recalculated(v, () -> press(settings, "button.ok"));
        // Only the speed changes, to 8.0; interval and departure keep the values the dialog
        // showed.
        assertEquals(8.0, v.getBaseSpeed());
        assertEquals(3.0, v.getCalculationInterval());
        assertEquals(departure, v.getDepartureTime());
    }

    @Test
    @Order(3)
    void voyageReportAsTableWithPrinting() throws Exception {
        Voyage v = loaded();
        DialogPane table = report(v, "report.format.table", "dlg.tablebox.header.route");
        TableView<?> rows = fx(() -> (TableView<?>) ((ScrollPane) table.getContent()).getContent().lookup(".table-view"));
        // More than two rows: one row for each calculated point.
        assertTrue(rows.getItems().size() > 2, "one row per calculated point");
        assertNotNull(((FeaturedWaypoint) rows.getItems().get(1)).getTWSRaw());
        // The dialog's graphic must hold exactly two buttons.
        assertEquals(2, fx(() -> table.getGraphic().lookupAll(".button").size()), "print and help buttons");
        press(table, "button.done");
    }

    @Test
    @Order(4)
    void licensedSaveSaveAsRestoreLoadAndClose() throws Exception {
        // Setting the licensed product leaves no voyage open, so this test starts from an empty
        // list and loads the weather itself.
        licence(ProductType.SP_WW);
        assertTrue(voyages().isEmpty());
        loadWeather();
        Voyage v = newVoyage("baltic", DataRegistry.getInstance().getTimes().get(0), 0);
        TableView<?> table = (TableView<?>) get(ac, "voyageEditorTableView");
        expandEditor();
        // Row 1, column 4 sets the middle waypoint's idle time to 2 hours; the restore below
        // checks that this value comes back.
        recalculated(v, () -> type(field(table, 1, 4, 0), "02:00"));

        // The save dialog is answered with an empty name, so the voyage's own name gives
        // baltic.json in the app's voyages folder under the test home.
        Path saved = home.resolve(AppSettings.getInstance().getAppName()).resolve("voyages/baltic.json");
        fire("#saveVoyageButton");
        chooseFile(true, "", () -> Files.exists(saved), stage);
        press(dialog("application.saved.voyage.header"), "button.ok");
        until(() -> v.savedProperty().get());
        assertEquals(saved.toFile(), v.getFile());
        JsonObject json = new JsonObject(Files.readString(saved));
        // The saved file holds the three base waypoints under baseRoute.wps.
        assertEquals(3, ((de.lorveria.viewer.common.json.JsonArray) ((JsonObject) json.getValue("baseRoute")).getValue("wps")).getValues().size());

        Path copy = saved.resolveSibling("copy.json");
        menu("action.saveVoyageAs");
        chooseFile(true, "copy.json", () -> Files.exists(copy), stage);
        press(dialog("application.saved.voyage.header"), "button.ok");
        until(() -> copy.toFile().equals(v.getFile()));
        // The copy differs from the original only where the file name appears.
        assertEquals(Files.readString(saved).replace("baltic.json", "copy.json"), Files.readString(copy));

        // changes, then back to the last saved state
        recalculated(v, () -> robot.clickOn(fx(() -> cell(table, 1, 8).lookup(".button"))));
        VoyageTab tab = tab(v);
        Spinner<?> interval = fx(() -> (Spinner<?>) List.copyOf(pane(tab, "voyageSettingsPane").lookupAll(".spinner")).get(2));
        recalculated(v, () -> type(interval.getEditor(), "1.0"));
        assertEquals(2, v.getBaseRoute().getList().size());
        assertFalse(v.savedProperty().get());
        recalculated(v, () -> fire("#restoreVoyageButton"));
        assertEquals(3, v.getBaseRoute().getList().size());
        assertEquals(2.0, v.getBaseRoute().getList().get(1).getIdleTime());
        assertEquals(3.0, v.getCalculationInterval());

        menu("mainwindow.menu.loadVoyage");
        // Loading the same file again adds a second voyage instead of reusing the open one, and
        // the new one becomes the loaded voyage.
        chooseFile(false, "baltic.json", () -> ((RoutePlanner) get(ac, "newRoutingController")).getVoyageList().getVoyages().size() == 2, stage);
        Voyage loadedFromFile = voyages().get(1);
        assertEquals(saved.toFile(), loadedFromFile.getFile());
        assertEquals(loadedFromFile, loaded());
        // The voyage read from the file has four calculated points that keep an origin.
        assertEquals(3, loadedFromFile.getRoute().getList().stream().filter(w -> ((FeaturedWaypoint) w).getOrigin() != null).count() - 1);

        // a voyage whose file cannot be written stays open when closed with save
        Voyage unsaved = newVoyage("Unsaved", DataRegistry.getInstance().getTimes().get(0), 0.5);
        Path unwritable = saved.resolveSibling("Unsaved.json");
        fire("#saveVoyageButton");
        chooseFile(true, "", () -> Files.exists(unwritable), stage);
        press(dialog("application.saved.voyage.header"), "button.ok");
        until(() -> unsaved.savedProperty().get());
        // Replacing the saved file by a folder of the same name makes the next write to that path
        // fail.
        Files.delete(unwritable);
        Files.createDirectory(unwritable);
        Spinner<?> unsavedInterval = fx(() -> (Spinner<?>) List.copyOf(pane(tab(unsaved), "voyageSettingsPane").lookupAll(".spinner")).get(2));
        recalculated(unsaved, () -> type(unsavedInterval.getEditor(), "1.5"));
        menu("action.closeVoyage");
        // Closing with Save tries that write; after the failure alert is confirmed, the voyage
        // must still be open, unsaved and shown in its tab.
        press(dialog(MessageFormat.format(BUNDLE.getString("application.unsaved.voyage.alert.header"), "Unsaved")), "button.save");
        press(dialog("application.saved.voyage.alert.header"), "button.ok");
        until(() -> !unsaved.savedProperty().get() && voyages().contains(unsaved) && tab(unsaved) != null);

        // an unsaved voyage is closed only after asking
        menu("action.closeVoyage");
        // Discard closes it without saving, which leaves the two baltic voyages.
        press(dialog(MessageFormat.format(BUNDLE.getString("application.unsaved.voyage.alert.header"), "Unsaved")), "button.discard");
        until(() -> voyages().size() == 2 && tab(unsaved) == null);
    }

    @Test
    @Order(5)
    void voyageTabsChartsSelectionAndShipPosition() throws Exception {
        Voyage a = voyages().get(0);
        Voyage b = voyages().get(1);
        // For each voyage its tab is selected, and after a pause for the views to fill, the table,
        // each meteogram, the name field and the summary distance are compared with that voyage.
        for (Voyage v : voyages()) {
            VoyageTab tab = tab(v);
            fx(() -> {
                tab.getTabPane().getSelectionModel().select(tab);
                return null;
            });
            Thread.sleep(500);
            fx(() -> {
                assertEquals(v.getRoute().getList(), ((TableView<?>) get(tab, "voyageTableView")).getItems());
                for (String meteogram : List.of("weatherMeteogram", "windMeteogram", "wavesMeteogram")) {
                    // Each meteogram's first series has one point per calculated route point.
                    assertEquals(v.getRoute().getList().size(), ((XYChart<?, ?>) get(get(tab, meteogram), "chart")).getData().get(0).getData().size(), meteogram);
                }
                assertEquals(v.getName(), ((TextField) pane(tab, "voyageSettingsPane").lookup(".text-field")).getText());
                assertTrue(pane(tab, "voyageSummaryPane").lookupAll(".label").stream().anyMatch(l -> ((Label) l).getText().contains(" nm")));
                return null;
            });
        }
        fx(() -> {
            ((TabPane) get(ac, "tabPane")).getSelectionModel().select(0);
            return null;
        });

        // selecting a voyage in the accordion loads it; recalculating the other one keeps it
        fx(() -> {
            // Expanding a voyage's pane in the details accordion makes that voyage the loaded one.
            chart(a).setExpanded(true);
            return null;
        });
        until(() -> loaded() == a);
        recalculated(b, () -> fx(() -> {
            // Changing b's base speed and refreshing it forces b to be recalculated; a must stay
            // loaded and keep filling the editor table.
            b.setBaseSpeed(7.0);
            b.refresh(BUNDLE, (java.text.SimpleDateFormat) get(ac, "sdf"));
            return null;
        }));
        Thread.sleep(500);
        assertEquals(a, loaded());
        assertEquals(a.getBaseRoute().getList(), fx(() -> List.copyOf(((TableView<?>) get(ac, "voyageEditorTableView")).getItems())));

        // the ship of the loaded voyage at the chosen time step (its icon is placed 19 px up and left)
        long t = DataRegistry.getInstance().getTimes().get(1);
        fx(() -> {
            ChoiceBox<?> steps = (ChoiceBox<?>) get(ac, "timeSteps");
            steps.getSelectionModel().select(1);
            return null;
        });
        FeaturedWaypoint ship = a.interpolateWaypoint(t);
        Point2D expected = screen(ship.getCoordinate().getLongitude(), ship.getCoordinate().getLatitude());
        // The ship is the tool bar whose user data is that icon name; its layout position plus 19
        // px on each axis is the ship point, which must lie within 3 px of the expected screen
        // point.
        until(() -> stage.getScene().getRoot().lookupAll(".tool-bar").stream().anyMatch(n -> "schiff.png".equals(n.getUserData()) && n.isVisible()
                && n.getParent().localToScreen(n.getLayoutX() + 19, n.getLayoutY() + 19).distance(expected) < 3));

        // SP_WW also offers the report as an info box
        DialogPane info = report(b, "report.format.infobox", "dlg.infobox.header.route");
        String text = fx(() -> ((TextArea) info.lookup(".text-area")).getText());
        assertTrue(text.contains(b.getName()), text);
        press(info, "button.done");
    }

    @Test
    @Order(6)
    void speedProfileEditorTestImportAndRecalculation() throws Exception {
        Voyage v = loaded();
        Node settings = pane(tab(v), "voyageSettingsPane");
        recalculated(v, () -> fx(() -> {
            ((javafx.scene.control.CheckBox) settings.lookup(".check-box")).fire();
            return null;
        }));
        assertTrue(v.isActiveSpeedProfile());
        double hours = v.getDuration();

        List<de.lorveria.viewer.fx.model.SpeedProfile> profiles = (List<de.lorveria.viewer.fx.model.SpeedProfile>) get(ac, "speedProfilesList");
        de.lorveria.viewer.fx.model.WindWaveSpeedProfile profile = (de.lorveria.viewer.fx.model.WindWaveSpeedProfile) profiles.get(0);
        menu("action.editSpeedProfile");
        DialogPane editor = dialog(MessageFormat.format(BUNDLE.getString("dlg.speedprofile.edit.header"), ""));
        // The editor's test fields take base speed 10 and wind 40 from direction 0; the result is
        // read with a comma turned into a dot and must be below 10.
        fx(() -> {
            ((TextField) editor.lookup("#testBaseSpeed")).setText("10");
            ((TextField) editor.lookup("#testWindSpeed")).setText("40");
            ((TextField) editor.lookup("#testWindDir")).setText("0");
            ((Button) editor.lookup("#resultButton")).fire();
            return null;
        });
        assertTrue(Double.parseDouble(fx(() -> ((TextField) editor.lookup("#testResult")).getText()).replace(',', '.')) < 10, "strong head wind slows the ship");
        // every speed in the profile halved: the voyage takes longer
        recalculated(v, () -> fx(() -> {
            // Every value in every row of the wind table is halved, then the editor's first button
            // type is fired to apply it; with the lower speeds the voyage must take more than 1.5
            // times as long.
            for (Object row : ((TableView<?>) editor.lookup("#windTable")).getItems()) {
                for (int col = 0; col < profile.findProfile("wind").getColumns().length; col++) {
                    var data = (de.lorveria.viewer.application.dlg.SpeedProfileEditorDlg.ProfileData) row;
                    data.setValue(col, data.getValue(col) / 2);
                }
            }
            ((Button) editor.lookupButton(editor.getButtonTypes().get(0))).fire();
            return null;
        }));
        assertTrue(v.getDuration() > 1.5 * hours, v.getDuration() + " h");


        // an imported profile replaces the list, recalculates the voyages and is saved on exit
        JsonObject json = fx(() -> profiles.get(0).asJSONObject());
        // The built-in profile's JSON is written out again as a user file named Imported;
        // importing it must replace the list with this single profile.
        json.putValue("name", "Imported");
        // a user's profile file: deletable, unlike the built-in profile
        json.putValue("deletable", Boolean.TRUE);
        Path file = home.resolve("Profile.json");
        Files.writeString(file, json.toJsonString());
        menu("mainwindow.menu.importSpeedProfile");
        // chooseFile gets the full path as the file to pick.
        recalculated(v, () -> chooseFile(false, file.toString(), () -> profiles.size() == 1 && "Imported".equals(profiles.get(0).getName()), stage));
        press(dialog("Profile successfully imported."), "button.ok");
    }

    @Test
    @Order(7)
    void openVoyagesComeBackAfterARestart() throws Exception {
        // The voyage files in list order and the unsaved voyages are recorded before quitting, to
        // compare them after the restart.
        List<File> files = voyages().stream().map(Voyage::getFile).collect(Collectors.toList());
        List<Voyage> unsaved = voyages().stream().filter(v -> !v.savedProperty().get()).collect(Collectors.toList());
        // the voyage calculated with the imported profile, saved on quitting
        File imported = loaded().getFile();
        Long duration = fx(loaded()::getDuration);
        Platform.runLater(() -> {
            // The close request and stop run later without waiting, because each unsaved voyage
            // then asks in a dialog that the loop below answers.
            main.handle(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            main.stop();
        });
        for (Voyage v : unsaved) {
            DialogPane prompt = dialog(MessageFormat.format(BUNDLE.getString("application.unsaved.voyage.alert.header"), v.getName()));
            // Only the voyage calculated with the imported profile is saved; the others are
            // discarded, so their changes do not come back.
            if (v.getFile().equals(imported)) {
                press(prompt, "button.save");
                press(dialog("application.saved.voyage.header"), "button.ok");
            } else {
                press(prompt, "button.discard");
            }
        }
        until(() -> !stage.isShowing());
        // The restart runs the same start as the class setup, which chooses Demo, so the licence
        // is set again afterwards.
        start();
        licence(ProductType.SP_WW);
        // The reopened voyages must have the same files in the same order as before quitting.
        until(() -> voyages().stream().map(Voyage::getFile).collect(Collectors.toList()).equals(files));
        assertEquals("Imported", fx(() -> ((List<de.lorveria.viewer.fx.model.SpeedProfile>) get(ac, "speedProfilesList")).get(0).getName()));
        // An equal duration shows that the voyage was calculated with the profile saved on exit.
        until(() -> voyages().stream().anyMatch(v -> v.getFile().equals(imported) && duration.equals(v.getDuration())),
                "the voyage takes as long as before the restart, calculated with the saved profile");
    }

    /** New voyage: the settings dialog (departure set when not null), then three clicks on the map (moved north) and the end button. */
    static Voyage newVoyage(String name, Long departure, double north) throws Exception {
        // fire does not wait, because the button opens the settings dialog that the next line
        // looks for.
        fire("#newVoyage");
        DialogPane settings = dialog("dlg.voyage.finish.header");
        type(fx(() -> settings.lookup(".text-field")), name);
        if (departure != null) {
            fx(() -> {
                ((DatePicker) settings.lookup(".date-picker")).setValue(Instant.ofEpochMilli(departure).atZone(ZoneOffset.UTC).toLocalDate());
                return null;
            });
            type(fx(() -> ((Spinner<?>) settings.lookup(".spinner")).getEditor()), "00:00");
        }
        press(settings, "button.ok");
        // A further alert follows the settings dialog and is confirmed.
        press(dialog("appcontroller.importer.alert7.header"), "button.ok");
        Voyage v = loaded();
        for (double[] p : ROUTE) {
            // Each click adds a waypoint and starts a recalculation, which is awaited before the
            // next click.
            recalculated(v, () -> robot.clickOn(screen(p[0], p[1] + north)));
        }
        // The waypoint mode button ends the input; only then does the first waypoint get the name
        // Start.
        fire("#wpMode");
        until(() -> "Start".equals(v.getBaseRoute().getList().get(0).getName()));
        assertEquals(name, v.getName());
        return v;
    }

    /** The voyage report from the voyage's chart pane, as the given target. */
    static DialogPane report(Voyage v, String target, String header) throws Exception {
        TitledPane chart = chart(v);
        // runLater returns at once, because the report button opens a dialog that the test thread
        // must then find and fill in.
        Platform.runLater(() -> ((Button) chart.getGraphic().lookup(".button")).fire());
        DialogPane config = dialog("dlg.voyage.report.header");
        fx(() -> {
            ChoiceBox<Object> format = (ChoiceBox<Object>) config.lookup(".choice-box");
            // The format is chosen by its shown text; findFirst().get() throws if no item shows
            // the bundle text for target.
            format.getSelectionModel().select(format.getItems().stream().filter(i -> i.toString().equals(BUNDLE.getString(target))).findFirst().get());
            return null;
        });
        robot.clickOn(BUNDLE.getString("parameter.cb.wind"));
        press(config, "button.create");
        return dialog(header);
    }

    static void licence(ProductType product) throws Exception {
        License licence = new License(new File("test-licence.zip"));
        // The product type is set from the enum's ordinal, so the licence carries the ProductType
        // passed in.
        licence.setProductType(product.ordinal());
        fx(() -> {
            ((LicenseManager) get(ac, "licenseController")).licenseProperty().set(licence);
            return null;
        });
    }

    /** The demo weather file loaded as a user loads a weather file. */
    static void loadWeather() throws Exception {
        Path file = home.resolve("weather.zip");
        try (InputStream in = VoyageJobsTest.class.getResourceAsStream("support/weather_demo_SEAMAN_PRO.zip")) {
            // Files.copy throws if weather.zip already exists, so this can run only once per home.
            Files.copy(in, file);
        }
        Platform.runLater(() -> {
            try {
                // loadFile is private and declared on the controller's superclass, so it is looked
                // up there and opened by reflection; any failure is rethrown on the FX thread.
                Method load = ac.getClass().getSuperclass().getDeclaredMethod("loadFile", File.class);
                load.setAccessible(true);
                load.invoke(ac, file.toFile());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        press(dialog("appcontroller.importer.alert3.header"), "button.ok");
    }

    static Voyage loaded() throws Exception {
        return fx(() -> ((ObjectProperty<Voyage>) get(ac, "loadedVoyageProperty")).get());
    }

    static List<Voyage> voyages() throws Exception {
        // A copy, so callers can keep it while the program changes its list.
        return fx(() -> List.copyOf(((RoutePlanner) get(ac, "newRoutingController")).getVoyageList().getVoyages()));
    }

    static List<String> names(Voyage v) {
        return v.getBaseRoute().getList().stream().map(Waypoint::getName).collect(Collectors.toList());
    }

    static VoyageTab tab(Voyage v) throws Exception {
        // The tab is matched by the identity of its voyage; the result is null when the voyage has
        // no tab, which the close checks rely on.
        return fx(() -> ((TabPane) get(ac, "tabPane")).getTabs().stream().filter(t -> t instanceof VoyageTab && ((VoyageTab) t).getVoyage() == v)
                .map(VoyageTab.class::cast).findFirst().orElse(null));
    }

    static void expandEditor() throws Exception {
        fx(() -> {
            ((TitledPane) get(ac, "activeVoyageEditor")).setExpanded(true);
            return null;
        });
        // The pause lets the editor table lay out its cells before cell looks them up.
        Thread.sleep(500);
    }

    /** A pane of the voyage tab. */
    static Node pane(VoyageTab tab, String name) throws Exception {
        Object pane = get(tab, name);
        // The field holds an object whose getPane, called by reflection, returns the node.
        return (Node) pane.getClass().getMethod("getPane").invoke(pane);
    }

    static TitledPane chart(Voyage v) throws Exception {
        // Detail panes are matched by their user data being this very voyage.
        return fx(() -> ((Accordion) get(ac, "detailsAccordion")).getPanes().stream().filter(p -> p.getUserData() == v).findFirst().orElse(null));
    }

    /** Runs the step and waits until the voyage was calculated again. */
    static void recalculated(Voyage v, Step step) throws Exception {
        // The counter is read before the step, so a recalculation started by the step counts even
        // if it ends before the wait begins; the short pause after it lets the views update.
        int count = v.updateCountProperty().get();
        step.run();
        until(() -> v.updateCountProperty().get() > count);
        Thread.sleep(300);
    }

    interface Step {
        void run() throws Exception;
    }

    static void fire(String id) {
        // Runs later and does not wait; the node is found by its CSS id, and a missing id makes
        // the cast or fire throw on the FX thread.
        Platform.runLater(() -> ((ButtonBase) stage.getScene().lookup(id)).fire());
    }

    /** A main menu item, chosen by its text. */
    static void menu(String key) {
        Platform.runLater(() -> {
            try {
                ((MenuBar) get(ac, "mainMenuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                        .filter(i -> BUNDLE.getString(key).equals(i.getText())).findFirst().get().fire();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The screen point of a position on the map. */
    static Point2D screen(double... lonLat) throws Exception {
        return fx(() -> {
            // toViewPart returns a GeoPosition whose longitude and latitude hold the view x and y,
            // which guiPane then turns into a screen point.
            GeoPosition v = ((MapView) get(ac, "weatherMapCalculator")).toViewPart(new GeoPosition(lonLat[0], lonLat[1], GeoPosition.CoordinateType.LATLON));
            return ((Node) get(ac, "guiPane")).localToScreen(v.getLongitude(), v.getLatitude());
        });
    }

    /** The head of the waypoint pin at this position. */
    static Point2D pin(double... lonLat) throws Exception {
        // The pin's head lies 4 px right of and 9 px above the position's point.
        return screen(lonLat).add(4, -9);
    }

    static Node cell(TableView<?> table, int row, int column) {
        // Only cells the table has rendered are found; get throws when that row or column is not
        // on screen, hence the pause in expandEditor.
        return table.lookupAll(".table-cell").stream().filter(n -> ((TableCell<?, ?>) n).getIndex() == row
                && ((TableCell<?, ?>) n).getTableColumn() == table.getColumns().get(column)).findFirst().get();
    }

    static Node field(TableView<?> table, int row, int column, int index) throws Exception {
        // index chooses among several text fields in one cell, e.g. 0 for degrees and 1 for
        // minutes in the latitude column.
        return fx(() -> List.copyOf(cell(table, row, column).lookupAll(".text-field")).get(index));
    }

    /** Text typed into a field and committed with Enter. */
    static void type(Node field, String text) throws Exception {
        fx(() -> {
            field.requestFocus();
            ((TextField) field).setText(text);
            // The ActionEvent commits the text the way Enter does, through the field's action
            // handler.
            field.fireEvent(new ActionEvent());
            return null;
        });
    }
}
