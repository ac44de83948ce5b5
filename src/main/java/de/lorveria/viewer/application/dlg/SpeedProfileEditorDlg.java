package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.format.IntegerFormat;
import de.lorveria.viewer.common.format.StringFormat;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.DataTable;
import de.lorveria.viewer.fx.components.cells.EditableCell;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * This dialog provides methods to edit a wind or wave profile. The data is shown in 2
 * tables: wind and wave. If the multi point profile is disabled the wave table is
 * hidden.
 */
public class SpeedProfileEditorDlg extends BaseDialog {
    /**
     * One decimal place with at least one integer digit, e.g. 12.345 is shown as "12.3", or "12,3"
     * when the bundle locale uses a comma.
     */
    private static final String RESULT_PATTERN = "#0.0";
    @FXML
    private TableView windTable;

    @FXML
    private TableView waveTable;

    @FXML
    private BorderPane paneWind;

    @FXML
    private BorderPane paneWave;

    @FXML
    private GridPane gridPane;

    @FXML
    private GridPane testPane;

    @FXML
    private TextField testBaseSpeed;

    @FXML
    private TextField testWindSpeed;

    @FXML
    private TextField testWindDir;

    @FXML
    private TextField testWaveHeight;

    @FXML
    private TextField testWaveDir;

    @FXML
    private TextField testResult;

    // Info labels:
    @FXML
    private Label headline;

    @FXML
    private Label labelTestBaseSpeed;

    @FXML
    private Label labelTestWindSpeed;

    @FXML
    private Label labelTestWaveHeight;

    @FXML
    private Label labelTestResult;

    @FXML
    private Label labelTestWaveDir;

    @FXML
    private Label labelTestWindDir;

    @FXML
    Button resultButton;

    private WindWaveSpeedProfile profile;

    private SpeedProfile windProfile;

    private SpeedProfile waveProfile;

    private DecimalFormat df;

    /**
     * Create the dialog for editing/testing wind / wave characteristics tables
     * 
     * @param bundle Resource bundle
     * @param styleSheet Effective style sheet
     * @param dialogIcon Dialog icon
     * @param headerGraphic Graphic displayed in the header in the dialog
     * @param profile The profile to edit
     * @param canSaveAs If true we allow here a "Save as ..." functionality
     */
    public SpeedProfileEditorDlg(ResourceBundle bundle, URL styleSheet, Image dialogIcon, Image headerGraphic,
            WindWaveSpeedProfile profile, boolean canSaveAs, Stage stage) {
        // Only the superclass call may come before this; the remaining setup depends on the bundle
        // it stores.
        super(stage, bundle, styleSheet, dialogIcon, headerGraphic);
        this.profile = profile;
        Locale locale = bundle.getLocale();
        String degree = bundle.getString("parameter.unit.degree");

        // Ensure proper formatting:
        df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        // Applying the pattern to a locale instance keeps that locale's separators, so the test
        // result follows the bundle locale.
        df.applyPattern(RESULT_PATTERN);
        final ButtonType buttonTypeSave = new ButtonType(bundle.getString("button.save"),
                ButtonBar.ButtonData.OK_DONE);
        final String saveAsText = bundle.getString("button.saveAs");
        final ButtonType buttonTypeSaveAs = new ButtonType(saveAsText,
                ButtonBar.ButtonData.FINISH);
        final ButtonType buttonTypeCancel = new ButtonType(bundle.getString("button.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        if (canSaveAs) {
            this.getDialogPane().getButtonTypes().addAll(buttonTypeSave, buttonTypeSaveAs, buttonTypeCancel);
        } else {
            this.getDialogPane().getButtonTypes().addAll(buttonTypeSave, buttonTypeCancel);
        }
        setTitle(bundle.getString("dlg.speedprofile.edit.title"));
        // A missing name fills the header placeholder with an empty string, so the header never
        // shows the word "null".
        if (profile.getName() != null) {
            setHeaderText(MessageFormat.format(bundle.getString("dlg.speedprofile.edit.header"), profile.getName()));
        } else {
            setHeaderText(MessageFormat.format(bundle.getString("dlg.speedprofile.edit.header"), ""));
        }
        setHelp(bundle.getString("dlg.speedprofile.edit.help"));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        // With this dialog as controller, load() injects the @FXML fields. Until then they are
        // null, so all label and table setup below must follow the load call.
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(this.getClass().getResource("SpeedProfileEditorDlg.fxml"));

        try {
            BorderPane pane = fxmlLoader.load();
            getDialogPane().setContent(pane);
            String formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.base.speed"),
                    bundle.getString("parameter.unit.knots"));
            labelTestBaseSpeed.setText(formatted);
            formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.wind.speed"),
                    bundle.getString("parameter.unit.knots.beaufort"));
            labelTestWindSpeed.setText(formatted);
            formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.wind.dir"),
                    bundle.getString("parameter.unit.degree"));
            labelTestWindDir.setText(formatted);
            formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.wave.height"),
                    bundle.getString("parameter.unit.meter"));
            labelTestWaveHeight.setText(formatted);
            formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.wave.dir"),
                    bundle.getString("parameter.unit.degree"));
            labelTestWaveDir.setText(formatted);
            formatted = MessageFormat.format(bundle.getString("dlg.speedprofile.test.result"),
                    bundle.getString("parameter.unit.knots"));
            labelTestResult.setText(formatted);

            // The first column shows the row name:
            ((TableColumn) windTable.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory("name"));
            ((TableColumn) waveTable.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory("name"));

            // Both sub-profiles are looked up by these fixed names. If either is absent, the next
            // lines throw, and the catch below only logs it.
            windProfile = profile.findProfile("wind");
            waveProfile = profile.findProfile("wave");

            // Because we need the profile data with the name of the rows we create for
            // each a special class instance:
            int maxRows = Math.max(windProfile.getRows().length, waveProfile.getRows().length);
            windTable.setPrefHeight(maxRows * 30);
            waveTable.setPrefHeight(maxRows * 30);
            TableColumn column = (TableColumn) windTable.getColumns().get(0);
            String title = MessageFormat.format(bundle.getString("dlg.speedprofile.wind.table.axis"),
                    bundle.getString("parameter.unit.knots.beaufort"));
            column.setGraphic(new Label(title));
            column.setMinWidth(70);
            // The row-name column uses a string cell, while the data columns below use integer
            // cells.
            column.setCellFactory(tc -> new EditableCell<>(new StringFormat(), Pos.CENTER_LEFT));
            Tooltip.install(windTable, new Tooltip(bundle.getString("tooltip.speedprofileeditor.table.column")));
            column = (TableColumn) waveTable.getColumns().get(0);
            title = MessageFormat.format(bundle.getString("dlg.speedprofile.wave.table.axis"),
                    bundle.getString("parameter.unit.meter"));
            column.setGraphic(new Label(title));
            column.setMinWidth(70);
            column.setCellFactory(tc -> new EditableCell<>(new StringFormat(), Pos.CENTER_LEFT));
            Tooltip.install(waveTable, new Tooltip(bundle.getString("tooltip.speedprofileeditor.table.column")));

            // Data column col is shown in table column col + 1 because column 0 holds the row
            // name. The FXML must declare at least that many columns.
            for (int col = 0; col < windProfile.getColumns().length; col++) {
                setColumn(windProfile, windTable, col, tc -> new EditableCell<>(new IntegerFormat()));
            }
            for (int col = 0; col < waveProfile.getColumns().length; col++) {
                setColumn(waveProfile, waveTable, col, tc -> new EditableCell<>(new IntegerFormat()));
            }
            ArrayList<ProfileData> windData = new ArrayList<>(5);
            for (int row = 0; row < windProfile.getRows().length; row++) {
                // Row axis values are cut to whole numbers, e.g. 12.7 becomes "12". Direction rows
                // get the degree unit appended.
                int rowvalue = ((Double) windProfile.getRow(row)).intValue();
                String rowstr = new Integer(rowvalue).toString();
                if (windProfile.getRowIsDirection()) {
                    rowstr += degree;
                }
                ProfileData profelem = new ProfileData(rowstr);
                for (int col = 0; col < windProfile.getColumns().length; col++) {
                    // The profile is indexed (col, row). Each cell is cut to an int, so a
                    // fractional entry comes back as a whole number when the profile is rebuilt.
                    profelem.add(((Double) windProfile.get(col, row)).intValue());
                }
                windData.add(profelem);
            }
            ObservableList<ProfileData> wind = FXCollections.observableArrayList(windData);
            windTable.setItems(wind);
            ArrayList<ProfileData> waveData = new ArrayList<>(5);
            for (int row = 0; row < waveProfile.getRows().length; row++) {
                int rowvalue = ((Double) waveProfile.getRow(row)).intValue();
                String rowstr = new Integer(rowvalue).toString();
                if (waveProfile.getRowIsDirection()) {
                    rowstr += degree;
                }
                ProfileData profelem = new ProfileData(rowstr);
                for (int col = 0; col < waveProfile.getColumns().length; col++) {
                    profelem.add(((Double) waveProfile.get(col, row)).intValue());
                }
                waveData.add(profelem);
            }
            ObservableList<ProfileData> wave = FXCollections.observableArrayList(waveData);
            waveTable.setItems(wave);
            // In single-point mode the wave table is only hidden. Its data is still loaded and is
            // still written back by getNewProfile.
            if (!AppSettings.getInstance().isMultiPoint()) {
                paneWave.setVisible(false);
                paneWave.setMaxWidth(0);
                paneWind.setMaxWidth(400);
                // A max width of 0 collapses the grid column, so the wind pane can take the freed
                // space.
                gridPane.getColumnConstraints().get(1).setMaxWidth(0.0); // Wave column
                                                                         // invisible
                GridPane.setConstraints(headline, 0, 0, 1, 1);

                labelTestWaveDir.setVisible(false);
                labelTestWaveHeight.setVisible(false);
                testWaveDir.setVisible(false);
                testWaveHeight.setVisible(false);
                // The result button, field and label move left into the space freed by the hidden
                // wave inputs.
                GridPane.setConstraints(resultButton, 3, 2, 1, 1);
                GridPane.setConstraints(testResult, 3, 3, 1, 1);
                GridPane.setConstraints(labelTestResult, 1, 3, 2, 1);
                // Test grid columns 4 to 6 held the wave inputs and are collapsed.
                testPane.getColumnConstraints().get(6).setMaxWidth(0.0); // Wave column
                                                                         // invisible
                testPane.getColumnConstraints().get(5).setMaxWidth(0.0); // Wave column
                                                                         // invisible
                testPane.getColumnConstraints().get(4).setMaxWidth(0.0); // Wave column
                                                                         // invisible
            }
            // The demo product keeps "Save as" visible but disabled. The button is found by its
            // text.
            if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_DEMO) {
                bindButtonDisableProperty(saveAsText, new SimpleBooleanProperty(true));
            }
        } catch (Exception exception) {
            LogDispatcher.getInstance().log("While opening speed profile editing dialog: " + exception.getMessage(),
                    LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Set the data for a given column
     * 
     * @param profile A profile
     * @param table Table to modify
     * @param col Column index to modify
     * @param editableCell The editable cell for this column
     */
    @SuppressWarnings("unchecked")
    private void setColumn(DataTable profile, TableView table, int col,
            Callback<TableColumn<ProfileData, Integer>, TableCell<ProfileData, Integer>> editableCell) {
        // The unchecked cast is needed because the FXML-injected table is a raw type.
        TableColumn column = (TableColumn<ProfileData, Integer>) table.getColumns().get(col + 1);
        int intValue = ((Double) profile.getColumns()[col]).intValue();
        String value = new Integer(intValue).toString();
        column.setText(value);
        column.setCellFactory(editableCell);
        // Resolves getValue0 ... getValue5 on ProfileData by reflection. A seventh data column has
        // no matching getter.
        column.setCellValueFactory(new PropertyValueFactory<ProfileData, Integer>("value" + col));
        // Each column gets its own handler, bound to its data index.
        column.setOnEditCommit(new CommitHandler(col));
    }

    /**
     * Test a new speed based on the wave and wind characteristics and the information
     * from the given speed profile. This method must use the information as provided in
     * the interface.
     * 
     * @param actionEvent Test event
     */
    @FXML
    void testSpeed(ActionEvent actionEvent) {
        try {
            // Inputs are parsed with Java's own number syntax (dot as decimal separator), whatever
            // the bundle locale. An empty or non-numeric field throws and leads to the alert
            // below.
            Double baseSpeed = new Double(testBaseSpeed.getText());
            // The test uses the current, unsaved table contents rather than the profile passed in.
            WindWaveSpeedProfile profile = getNewProfile();
            if (AppSettings.getInstance().isMultiPoint()) {
                Double speed = new Double(
                        profile.combinedSpeedDownFactor(new Float(testWindDir.getText()),
                                new Double(testWindSpeed.getText()), new Float(testWaveDir.getText()),
                                new Float(testWaveHeight.getText()), null, null).doubleValue());
                // The returned factor scales the base speed, e.g. base 12 kn with factor 0.85
                // gives 10.2.
                speed = baseSpeed * speed.doubleValue();
                testResult.setText(df.format(speed));
            } else {
                // In single-point mode the hidden wave fields are never read; wave direction and
                // height are passed as 0.
                Double speed = new Double(profile.combinedSpeedDownFactor(new Float(testWindDir.getText()),
                        new Double(testWindSpeed.getText()), Float.valueOf(0.0f), Float.valueOf(0.0f), null, null)
                        .doubleValue());
                speed = baseSpeed * speed.doubleValue();
                testResult.setText(df.format(speed));
            }
        } catch (Exception except) {
            String message = MessageFormat.format(bundle.getString("dlg.speedprofile.edit.test.alert.content"),
                    except.getMessage());
            new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon,
                    bundle.getString("dlg.speedprofile.edit.title"),
                    bundle.getString("dlg.speedprofile.edit.test.alert.header"), message, stage).showAndWait();
        }
    }

    /**
     * Return the edited profile, so we need to collect the information from the profile
     * table information.
     * 
     * @return a new profile instance
     */
    public WindWaveSpeedProfile getNewProfile() {
        ArrayList<SpeedProfile> sp = new ArrayList<>();
        // Wind first, then wave, as the combined profile is built from this list.
        sp.add(getNewProfile(windProfile, windTable));
        sp.add(getNewProfile(waveProfile, waveTable));
        WindWaveSpeedProfile newProfile = new WindWaveSpeedProfile(sp);
        // Only the name comes from the original profile; everything else is rebuilt from the
        // tables.
        newProfile.setName(profile.getName());
        return newProfile;
    }

    /**
     * Collect the changed data from the tables and construct a new profile instance.
     * 
     * @param baseProfile The base profile
     * @param table The table with the modified data
     * @return a new profile instance based on the modified data
     */
    private SpeedProfile getNewProfile(SpeedProfile baseProfile, TableView table) {
        // The row and column axes are reused from the base profile; only the cell values come from
        // the table. The table needs one item per base row, each holding at least one value per
        // base column.
        SpeedProfile newProfile = new SpeedProfile(baseProfile.getColumns().length, baseProfile.getRows().length, 100,
                baseProfile.getRows(), baseProfile.getColumns(), baseProfile.getRowIsDirection());
        newProfile.setName(baseProfile.getName());
        newProfile.setDeletable(baseProfile.isDeletable());
        newProfile.setEditable(baseProfile.isEditable());
        Object[][] data = newProfile.getData();
        for (int row = 0; row < baseProfile.getRows().length; row++) {
            ObservableList<ProfileData> colData = table.getItems();
            ProfileData combined = colData.get(row);
            for (int col = 0; col < baseProfile.getColumns().length; col++) {
                // data is indexed [row][col]; the integer edits are stored back as doubles.
                data[row][col] = combined.getValue(col).doubleValue();
            }
        }
        return newProfile;
    }

    /**
     * Internal representation of the information of one row in the profile editing table.
     * The number of entries depends on the column count of the matrix.
     */
    public static class ProfileData {
        /**
         * Parameter values
         */
        private final ArrayList<SimpleIntegerProperty> values = new ArrayList<>();

        private SimpleStringProperty name;

        /**
         * Private, so rows are created only by the enclosing dialog.
         */
        private ProfileData(String name) {
            this.name = new SimpleStringProperty(name);
        }

        /**
         * Called once per column in order, so the list index matches the data column index.
         */
        public void add(Integer value) {
            values.add(new SimpleIntegerProperty(value.intValue()));
        }

        /**
         * Return the name of the row
         * 
         * @return value
         */
        public String getName() {
            return name.get();
        }

        /**
         * Set the name of the row
         * 
         * @param name
         */
        public void setName(String name) {
            this.name.set(name);
        }

        /**
         * Return the value of element in column 0.
         * 
         * @return value
         */
        public Integer getValue0() {
            // The fixed getters exist for PropertyValueFactory lookups. They throw
            // IndexOutOfBoundsException if the row has fewer values.
            return values.get(0).get();
        }

        /**
         * Return the value of element in column 1.
         * 
         * @return value
         */
        public Integer getValue1() {
            return values.get(1).get();
        }

        /**
         * Return the value of element in column 2.
         * 
         * @return value
         */
        public Integer getValue2() {
            return values.get(2).get();
        }

        /**
         * Return the value of element in column 3.
         * 
         * @return value
         */
        public Integer getValue3() {
            return values.get(3).get();
        }

        /**
         * Return the value of element in column 4.
         * 
         * @return value
         */
        public Integer getValue4() {
            return values.get(4).get();
        }

        /**
         * Return the value of element in column 5.
         * 
         * @return value
         */
        public Integer getValue5() {
            return values.get(5).get();
        }

        /**
         * Return the value of element in given column
         * 
         * @param col Column index
         * @return value
         */
        public Integer getValue(int col) {
            // Generic access used when rebuilding the profile.
            return values.get(col).get();
        }

        /**
         * Set the value in column 0.
         * 
         * @param value
         */
        public void setValue0(Integer value) {
            // The fixed setters mirror the getters, one per data column.
            values.get(0).set(value);
        }

        /**
         * Set the value in column 1.
         * 
         * @param value
         */
        public void setValue1(Integer value) {
            values.get(1).set(value);
        }

        /**
         * Set the value in column 2.
         * 
         * @param value
         */
        public void setValue2(Integer value) {
            values.get(2).set(value);
        }

        /**
         * Set the value in column 3.
         * 
         * @param value
         */
        public void setValue3(Integer value) {
            values.get(3).set(value);
        }

        /**
         * Set the value in column 4.
         * 
         * @param value
         */
        public void setValue4(Integer value) {
            values.get(4).set(value);
        }

        /**
         * Set the value in column 5.
         * 
         * @param value
         */
        public void setValue5(Integer value) {
            values.get(5).set(value);
        }

        /**
         * Set the value for the given column
         * 
         * @param col Column index
         * @param value
         */
        public void setValue(int col, Integer value) {
            // Updates the property in place; getNewProfile reads it later.
            values.get(col).set(value);
        }
    }

    /**
     * Handler for column "edit" commit actions
     */
    private class CommitHandler implements EventHandler {
        /**
         * The index of the data column, which is the table column index minus one.
         */
        private int idx = 0;

        public CommitHandler(int idx) {
            this.idx = idx;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javafx.event.EventHandler#handle(javafx.event.Event)
         */
        @Override
        public void handle(Event t) {
            @SuppressWarnings("unchecked")
            TableColumn.CellEditEvent<ProfileData, Integer> cee = (TableColumn.CellEditEvent<ProfileData, Integer>) t;
            // The edit position's row indexes the table's items list directly.
            ProfileData row = cee.getTableView().getItems().get(cee.getTablePosition().getRow());
            // Writes the committed integer into the row model. Without this, edits would be lost
            // when getNewProfile rebuilds the profile.
            row.setValue(idx, cee.getNewValue());
        }
    }
}
