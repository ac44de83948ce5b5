/*
 * Tests EditableCell and CoordinateEditCell inside a real TableView shown in a Stage, with every
 * step on the FX thread through onFx. show makes the table editable and lays it out so that cell
 * can find row 0's cell for a column. The cells' graphics are their editors, which type drives by
 * setting text and firing an ActionEvent, as Enter does. The first test checks commit, Escape,
 * refused timestamps and read-only columns. The others build a one-row waypoint table whose
 * longitude column commits through WaypointTableController's LongitudeEditHandler.
 */
package de.lorveria.viewer.fx.components.cells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lorveria.viewer.common.format.DecimalCoordinateFormat;
import de.lorveria.viewer.common.format.DegreeMinuteFormat;
import de.lorveria.viewer.common.format.HemisphereFormat;
import de.lorveria.viewer.common.format.StringFormat;
import de.lorveria.viewer.common.format.TimestampFormat;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.model.Waypoint;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Table cells as the waypoint and voyage tables use them, in a shown table on the FX thread. */
class CellsTest {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", Locale.ENGLISH);

    /** A row with a writable name and time, so the column's default commit writes them. */
    static class Row {
        /**
         * Starting values the test compares against: the name is old and the time is 0, the epoch.
         */
        final SimpleObjectProperty<String> name = new SimpleObjectProperty<>("old");
        final SimpleObjectProperty<Long> time = new SimpleObjectProperty<>(0L);
    }

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    static void onFx(Runnable job) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Failures inside job complete done exceptionally, so assertion errors reach the test
        // through get instead of staying on the FX thread.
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

    /**
     * Editing must be on at table level before a column's cells show editors. layout creates the
     * cells now, so cell can find them at once.
     */
    static <S> TableView<S> show(TableView<S> table) {
        table.setEditable(true);
        // Each call opens a new stage, and nothing here closes them.
        Stage stage = new Stage();
        stage.setScene(new Scene(table, 900, 200));
        stage.show();
        table.layout();
        return table;
    }

    static TableCell<?, ?> cell(TableView<?> table, TableColumn<?, ?> column) {
        // lookupAll searches the shown scene graph, so this works only after show. The cell is
        // matched by its column and by row index 0.
        for (Node n : table.lookupAll(".table-cell")) {
            TableCell<?, ?> c = (TableCell<?, ?>) n;
            if (c.getTableColumn() == column && c.getIndex() == 0) {
                return c;
            }
        }
        throw new AssertionError("no cell in row 0");
    }

    /**
     * Setting the text alone commits nothing; the ActionEvent stands for the Enter a user would
     * press.
     */
    static void type(TextField field, String text) {
        field.setText(text);
        field.fireEvent(new ActionEvent());
    }

    @Test
    void editableCellCommitsOnEnterRevertsOnEscapeAndRejectsBadTimestamps() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Row row = new Row();
        onFx(() -> {
            TableView<Row> table = new TableView<>(FXCollections.observableArrayList(row));
            TableColumn<Row, String> name = new TableColumn<>("name");
            name.setCellValueFactory(f -> f.getValue().name);
            name.setCellFactory(c -> new EditableCell<>(new StringFormat()));
            TableColumn<Row, Long> time = new TableColumn<>("time");
            time.setCellValueFactory(f -> f.getValue().time);
            time.setCellFactory(c -> new EditableCell<>(new TimestampFormat(sdf)));
            TableColumn<Row, String> fixed = new TableColumn<>("fixed");
            // In a non-editable column, EditableCell shows plain text and no TextField.
            fixed.setEditable(false);
            // fixed reads the same name property, so after the edit below it shows the committed
            // name.
            fixed.setCellValueFactory(f -> f.getValue().name);
            fixed.setCellFactory(c -> new EditableCell<>(new StringFormat()));
            table.getColumns().addAll(name, time, fixed);
            show(table);

            // In an editable column the TextField is already the cell's graphic, without any
            // startEdit call.
            TextField editor = (TextField) cell(table, name).getGraphic();
            type(editor, "Kiel");
            assertEquals("Kiel", row.name.get());
            editor.setText("typo");
            // Escape comes as a KEY_PRESSED event and puts back the last committed value, Kiel,
            // not the original old.
            editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            assertEquals("Kiel", editor.getText());
            assertEquals("Kiel", row.name.get());

            TextField timeEditor = (TextField) cell(table, time).getGraphic();
            // An unparsable time leaves the row at 0 and puts that value, formatted with sdf, back
            // into the editor.
            type(timeEditor, "tomorrow");
            assertEquals(0L, row.time.get());
            assertEquals(sdf.format(0L), timeEditor.getText());
            // Parsed with sdf in UTC, so the stored milliseconds do not depend on the machine's
            // time zone.
            type(timeEditor, "2026-12-01 06:00");
            assertEquals(1796104800000L, row.time.get());

            // After refresh the read-only cell is built again and shows the committed name as its
            // text, with no graphic.
            table.refresh();
            table.layout();
            TableCell<?, ?> readOnly = cell(table, fixed);
            assertNull(readOnly.getGraphic());
            assertEquals("Kiel", readOnly.getText());
        });
    }

    /** The longitude editor of a shown one-row waypoint table, as the voyage editor builds its column. */
    static HBox longitudeEditor(Waypoint wp) {
        TableView<Waypoint> table = new TableView<>(FXCollections.observableArrayList(wp));
        // The controller gets only the bundle, the table and its items. LongitudeEditHandler is an
        // inner class, so it is created through this controller instance.
        WaypointTableController controller = new WaypointTableController(null, BUNDLE, null, null, null, table, table.getItems());
        AlertDlg alert = new AlertDlg(Alert.AlertType.ERROR, BUNDLE, CellsTest.class.getResource("/de/lorveria/viewer/application/sp.css"),
                new WritableImage(16, 16), "t", "h", "c", null);
        TableColumn<Waypoint, Double> lon = new TableColumn<>("lon");
        lon.setCellValueFactory(new PropertyValueFactory<>("lon"));
        // Whole degrees, minutes with one decimal and a hemisphere choice, with the alert dialog
        // passed to the cell as well.
        lon.setCellFactory(c -> new CoordinateEditCell<>(new DecimalCoordinateFormat("0", Locale.ENGLISH, BUNDLE, false),
                new DegreeMinuteFormat("0.0", Locale.ENGLISH, BUNDLE, false), new HemisphereFormat(Locale.ENGLISH, BUNDLE, false), false, BUNDLE, Locale.ENGLISH, alert));
        lon.setOnEditCommit(controller.new LongitudeEditHandler());
        table.getColumns().add(lon);
        show(table);
        // The tests address the editor HBox's children by index: 0 is the degrees field, 2 the
        // minutes field and 4 the hemisphere choice.
        return (HBox) cell(table, lon).getGraphic();
    }

    @Test
    void hemisphereChoiceSetsTheSignOfTheCoordinate() throws Exception {
        Waypoint wp = new Waypoint("B", new GeoPosition(10.25, 54.5, GeoPosition.CoordinateType.LATLON));
        onFx(() -> {
            // The hemisphere sets the sign; degrees, minutes and the latitude stay.
            HBox lonBox = longitudeEditor(wp);
            ((ChoiceBox<String>) lonBox.getChildren().get(4)).getSelectionModel().select(BUNDLE.getString("others.west"));
            // 10.25 becomes -10.25: the size is kept and only the sign follows the hemisphere,
            // committed to the waypoint through LongitudeEditHandler.
            assertEquals(-10.25, wp.getCoordinate().getLongitude(), 1e-9);
            assertEquals(54.5, wp.getCoordinate().getLatitude(), 1e-9);
        });
    }

    @Test
    void minutesJustBelowAWholeDegreeStayInThatDegree() throws Exception {
        // 10.99999 degrees is 10 degrees and 59.9994 minutes. The minutes show as 59.9, not
        // rounded up to 60.0 and not carried into 11 degrees.
        Waypoint wp = new Waypoint("B", new GeoPosition(10.99999, 54.5, GeoPosition.CoordinateType.LATLON));
        onFx(() -> {
            HBox lonBox = longitudeEditor(wp);
            TextField degrees = (TextField) lonBox.getChildren().get(0);
            assertEquals("10 59.9", degrees.getText() + " " + ((TextField) lonBox.getChildren().get(2)).getText());
            // Committing the unchanged degrees must keep the exact 10.99999. Rebuilding it from
            // the shown 10 degrees 59.9 minutes would give 10.998333.
            type(degrees, degrees.getText());
            assertEquals(10.99999, wp.getCoordinate().getLongitude(), 1e-9);
        });
    }
}
