/*
 * Builds and runs a dialog that configures a report for either a Voyage or a list of
 * point-forecast waypoints. The constructor loads the FXML layout with this object as controller
 * and offers report formats based on the AppSettings multi-point flag and product type. It takes
 * the allowed time window minStart/maxEnd from the voyage or from the first and last waypoint, and
 * disables parameter check boxes for which no waypoint holds data. After the dialog closes, the
 * caller uses resultIsOk to see whether Create was chosen. getReportConfiguration then checks the
 * entered start and end against the window and returns a JsonObject of times, parameter indices,
 * time step and output format, or shows an error alert and returns null.
 */
package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.fx.components.control.TimeSpinner;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.report.ReportGenerator;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class ReportConfigurationDlg extends BaseDialog {

    @FXML
    GridPane configurationGrid;

    @FXML
    ChoiceBox<RequestEnum> choiceBoxFormat;

    @FXML
    DatePicker startDatePicker;

    @FXML
    DatePicker endDatePicker;

    @FXML
    TextField timeStep;

    @FXML
    TextField baseSpeed;

    @FXML
    Label etdLabel;

    @FXML
    Label startLabel;

    @FXML
    Label etd;

    @FXML
    Label endLabel;

    @FXML
    Label timeStepLabel;

    @FXML
    Label baseSpeedLabel;

    @FXML
    Label choiceBoxLabel;

    @FXML
    TimeSpinner startTimeSpinner;

    @FXML
    TimeSpinner endTimeSpinner;

    @FXML
    Spinner<Double> timeStepSpinner;

    /**
     * Built from a bundle pattern in the constructor; formats the spinner times and rebuilds the
     * start and end strings that getReportConfiguration parses.
     */
    private DateTimeFormatter timeFormatter;

    /**
     * Used by the date pickers' converter and by getReportConfiguration, so the pickers display
     * exactly the text that is later parsed.
     */
    private DateTimeFormatter dateFormatter;

    /**
     * Supplied by the caller; the constructor embeds its pane in the layout, disableParameters
     * switches off unused parameters, and getReportConfiguration reads the selections.
     */
    private ParameterCheckBoxesPane parameterCheckBoxesPane;

    /**
     * Report window bounds in epoch milliseconds, set by initVoyageReport or
     * initPointForecastReport. They stay null for an empty waypoint list, and the unboxing in the
     * constructor's date setup then throws, which the constructor's catch logs.
     */
    private Long minStart;
    private Long maxEnd;

    /**
     * callable is either a Voyage or an ObservableList of waypoints; for any other type neither
     * init method runs and minStart stays null.
     */
    public ReportConfigurationDlg(ResourceBundle bundle, URL resource, SimpleDateFormat timezoneDateFormat, Image primaryImage, Image secondaryImage, Object callable, ParameterCheckBoxesPane parameterCheckBoxesPane, Stage owner) {
        super(owner, bundle, resource, primaryImage, secondaryImage);
        this.parameterCheckBoxesPane = parameterCheckBoxesPane;
        // Set the button types.
        ButtonType buttonTypeOK = new ButtonType(bundle.getString("button.create"), ButtonBar.ButtonData.OK_DONE);
        ButtonType buttonTypeCANCEL = new ButtonType(bundle.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(buttonTypeOK, buttonTypeCANCEL);

        // Setting this object as controller lets the loader inject the @FXML fields, so load must
        // finish before any of them is touched below.
        FXMLLoader loader = new FXMLLoader();
        loader.setResources(bundle);
        loader.setController(this);

        loader.setLocation(getClass().getResource("ReportConfigurationDlg.fxml"));
        try {
            GridPane content  = loader.load();
            getDialogPane().setContent(content);

            final String defaultDatePattern = bundle.getString("others.date.only.format");
            dateFormatter = DateTimeFormatter.ofPattern(defaultDatePattern);
            // Null or empty text maps to a null date and a null date to an empty string; text that
            // does not match the pattern makes LocalDate.parse throw.
            StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
                @Override
                public String toString(LocalDate date) {
                    if (date != null) {
                        return dateFormatter.format(date);
                    } else {
                        return "";
                    }
                }

                @Override
                public LocalDate fromString(String string) {
                    if (string != null && !string.isEmpty()) {
                        return LocalDate.parse(string, dateFormatter);
                    } else {
                        return null;
                    }
                }
            };
            // Locale-aware number format, cast to DecimalFormat so the bundle's pattern can be
            // applied; used only to display the voyage base speed.
            DecimalFormat kts = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
            kts.applyPattern(bundle.getString("others.kts.pattern"));

            timeFormatter = DateTimeFormatter.ofPattern(bundle.getString("others.time.only.format"));

            startDatePicker.setConverter(converter);
            startDatePicker.setPromptText(defaultDatePattern.toLowerCase());

            endDatePicker.setConverter(converter);
            endDatePicker.setPromptText(defaultDatePattern.toLowerCase());

            startTimeSpinner.setEditable(true);
            startTimeSpinner.setPrefWidth(100);
            startTimeSpinner.setMinWidth(100);

            endTimeSpinner.setEditable(true);
            endTimeSpinner.setPrefWidth(100);
            endTimeSpinner.setMinWidth(100);

            // Places the shared parameter pane at column 0, row 1 of the loaded grid.
            content.add(parameterCheckBoxesPane.getPane(),0, 1);

            // Each entry stores a ReportTarget ordinal as its index, which getTarget maps back to
            // the enum.
            RequestEnum inFormatTable = new RequestEnum(ReportTarget.TABLE.ordinal(), bundle.getString("report.format.table"));
            RequestEnum inFormatInfoBox = new RequestEnum(ReportTarget.INFO_BOX.ordinal(), bundle.getString("report.format.infobox"));
            RequestEnum inFormatCsv = new RequestEnum(ReportTarget.CSV.ordinal(), bundle.getString("report.format.csv"));

            // Multi-point offers the table only for voyages, always the info box, and CSV for
            // voyages under MP_WW; single-point always offers the table and adds the info box for
            // voyages under SP_WW. For example, a multi-point point forecast lists only the info
            // box.
            List<RequestEnum> formatList = new ArrayList<>();
            if (AppSettings.getInstance().isMultiPoint()) {
                if (callable instanceof Voyage) {
                    formatList.add(inFormatTable);
                } // point forecasts offer no table
                formatList.add(inFormatInfoBox);
                if (callable instanceof Voyage && AppSettings.getInstance().getProduct() == AppSettings.ProductType.MP_WW) {
                    formatList.add(inFormatCsv);
                }
            } else {
                formatList.add(inFormatTable);
                if (callable instanceof Voyage && AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW) {
                    formatList.add(inFormatInfoBox);
                }
            }

            ObservableList<RequestEnum> observableList = FXCollections.observableArrayList(formatList);
            choiceBoxFormat.setItems(observableList);
            // The default choice is always present in the list: the info box is added in every
            // multi-point case and the table in every single-point case.
            if (AppSettings.getInstance().isMultiPoint()) {
                choiceBoxFormat.getSelectionModel().select(inFormatInfoBox);
            } else {
                choiceBoxFormat.getSelectionModel().select(inFormatTable);
            }

            // Each init method sets the dialog title, header and help, and fills minStart and
            // maxEnd, which the date setup below needs.
            if (callable instanceof Voyage) {
                initVoyageReport(bundle, kts, (Voyage) callable);
            } else if (callable instanceof ObservableList) {
                initPointForecastReport(bundle, (ObservableList<Waypoint>) callable);
            }

            // set up cell factory
            Callback<DatePicker, DateCell> cellFactory = getCellFactory();
            startDatePicker.setDayCellFactory(cellFactory);
            endDatePicker.setDayCellFactory(cellFactory);

            // Both bounds are split into date and time in zone UT, matching the UTC parsing in
            // getReportConfiguration; for example minStart 0 shows 1970-01-01 and 00:00 whatever
            // the local zone is.
            LocalDate startDate = new Date(minStart).toInstant().atZone(ZoneId.of("UT")).toLocalDate();
            startDatePicker.setValue(startDate);
            LocalTime startTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(minStart), ZoneId.of("UT")).toLocalTime();        startTimeSpinner.set(timeFormatter, startTime);

            LocalDate endDate = new Date(maxEnd).toInstant().atZone(ZoneId.of("UT")).toLocalDate();
            endDatePicker.setValue(endDate);
            LocalTime endTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(maxEnd), ZoneId.of("UT")).toLocalTime();
            endTimeSpinner.set(timeFormatter, endTime);

            // True in multi-point mode, or in single-point mode when the product is SP_WW;
            // otherwise only a fixed departure time label is shown instead of the start and end
            // fields.
            boolean timeRangeEnabled = AppSettings.getInstance().isMultiPoint() || (!AppSettings.getInstance().isMultiPoint() && AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW);
            etdLabel.setVisible(!timeRangeEnabled);
            etd.setVisible(!timeRangeEnabled);

            startLabel.setVisible(timeRangeEnabled);
            startDatePicker.setVisible(timeRangeEnabled);
            startTimeSpinner.setVisible(timeRangeEnabled);

            endLabel.setVisible(timeRangeEnabled);
            endDatePicker.setVisible(timeRangeEnabled);
            endTimeSpinner.setVisible(timeRangeEnabled);

            timeStep.setVisible(timeRangeEnabled);
            timeStepSpinner.setVisible(true);

            // In this branch the callable is cast to Voyage for its departure time. Base speed
            // label and field are removed before re-adding at row 1, because a GridPane may not
            // hold the same node twice.
            if (!timeRangeEnabled) {
                etd.setText(timezoneDateFormat.format(((Voyage) callable).getDepartureTime()));
                configurationGrid.getChildren().remove(baseSpeedLabel);
                configurationGrid.add(baseSpeedLabel, 0, 1);
                configurationGrid.getChildren().remove(baseSpeed);
                configurationGrid.add(baseSpeed, 1, 1);
                baseSpeed.setAlignment(Pos.CENTER_LEFT);
            }

            // The format chooser is shown only for voyages, and only under SP_WW or in multi-point
            // mode.
            if ((AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW || AppSettings.getInstance().isMultiPoint()) && callable instanceof Voyage) {
                choiceBoxLabel.setVisible(true);
                choiceBoxFormat.setVisible(true);
            } else {
                choiceBoxLabel.setVisible(false);
                choiceBoxFormat.setVisible(false);
            }

            // Single-point point forecasts hide the apparent wind parameter.
            if (!AppSettings.getInstance().isMultiPoint() && !(callable instanceof Voyage)) {
                parameterCheckBoxesPane.hideApparentWind();
            }

            // The pattern shows the time step without decimals; DecimalFormat's default half-even
            // rounding would show 2.5 as 2.
            DecimalFormat numberformat = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
            numberformat.applyPattern("#0");
            timeStepSpinner.setEditable(true);
            // Arrow steps move by whole units and are clamped to 1..12, so increment(3) from 11
            // gives 12 and decrement(1) from 1 stays at 1.
            SpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory<Double>() {
                double stepWidth = 1.0;

                @Override
                public void decrement(int i) {
                    setValue((getValue() - (i * stepWidth)), 1.0, 12.0);
                }

                @Override
                public void increment(int i) {
                    setValue((getValue() + (i * stepWidth)), 1.0, 12.0);
                }

                private void setValue(double proposed, double min, double max) {
                    // Math.max lifts the value to the minimum first, then Math.min caps it at the
                    // maximum.
                    setValue((Double) Math.min(Math.max(proposed, min), max));
                }
            };

            valueFactory.setConverter(new StringConverter<Double>() {
                @Override
                public String toString(Double value) {
                    return numberformat.format(value);
                }

                @Override
                public Double fromString(String string) {
                    // Unparsable text becomes 0.0; the 1..12 clamp applies only to increment and
                    // decrement, not to values coming through this converter.
                    try {
                        return numberformat.parse(string).doubleValue();
                    } catch (ParseException e) {
                        return 0.0;
                    }
                }
            });
            timeStepSpinner.setValueFactory(valueFactory);

            // A voyage starts with its own calculation interval and anything else with 3; the
            // editor text is set as well so the field shows the value at once.
            if (callable instanceof Voyage) {
                double calculationInt = ((Voyage)callable).getCalculationInterval();
                valueFactory.setValue(calculationInt);
                timeStepSpinner.getEditor().setText(numberformat.format(calculationInt));
            } else {
                valueFactory.setValue(3.0);
                timeStepSpinner.getEditor().setText(numberformat.format(3));
            }



        } catch (Exception e) {
            // Any failure while loading or setting up is only logged, so the dialog can still open
            // with part of its setup done.
            LogDispatcher.getInstance().log("Error loading report configuration dialog: " + e.getMessage(),
                    LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Hides the base speed and time step text fields. The window runs from the first to the last
     * waypoint's timestamp, so the list is taken in time order; both ends are cast to
     * FeaturedWaypoint.
     */
    private void initPointForecastReport(ResourceBundle bundle,
            ObservableList<Waypoint> waypoints) {
        setTitle(bundle.getString("dlg.pointForecast.report.title"));
        setHeaderText(bundle.getString("dlg.pointForecast.report.header"));
        setHelp(bundle.getString("dlg.pointForecast.report.help"));
        baseSpeed.setVisible(false);
        timeStep.setVisible(false);
        baseSpeedLabel.setVisible(false);

        if (waypoints.size() > 0 ) {
            minStart = ((FeaturedWaypoint) waypoints.get(0)).getTimestamp();
            maxEnd = ((FeaturedWaypoint) waypoints.get(waypoints.size() - 1)).getTimestamp();
            disableParameters(waypoints);
        }
    }

    /**
     * The window runs from departure to the voyage's end timestamp, and base speed is shown with
     * the knots pattern and the bundle's unit.
     */
    private void initVoyageReport(ResourceBundle bundle,
            DecimalFormat kts, Voyage voyage) {
        setTitle(bundle.getString("dlg.voyage.report.title"));
        setHeaderText(bundle.getString("dlg.voyage.report.header"));
        setHelp(bundle.getString("dlg.voyage.report.help"));
        minStart = voyage.getDepartureTime();
        maxEnd = voyage.getEndTimestamp();
        baseSpeed.setText(kts.format(voyage.getBaseSpeed()) + " " + bundle.getString("parameter.unit.knots"));
        disableParameters(voyage.getRoute().getList());
    }

    /**
     * Each day cell is compared with the window's UT dates: a day from minDate to maxDate
     * inclusive is highlighted and any other day is disabled. For a window from the 5th to the
     * 7th, the 5th, 6th and 7th stay selectable. The bounds are read on every update, so they must
     * be set before the picker shows its cells.
     */
    private Callback<DatePicker, DateCell> getCellFactory() {
        return new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(DatePicker datePicker) {
                // date cells outside the report range are disabled
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        super.updateItem(item, empty);
                        LocalDate minDate = new Date(minStart).toInstant().atZone(ZoneId.of("UT")).toLocalDate();
                        LocalDate maxDate = new Date(maxEnd).toInstant().atZone(ZoneId.of("UT")).toLocalDate();
                        if (item.isAfter(minDate.minusDays(1)) && item.isBefore(maxDate.plusDays(1))) {
                            // highlight style
                            getStyleClass().add("datepicker-highlight");
                        } else {
                            // disable the date
                            setDisable(true);
                        }
                    }
                };
            }
        };
    }

    /**
     * Keeps one flag per parameter index 0..30. A flag is set when any FeaturedWaypoint holds a
     * non-null value for it, with the wind and current speed/direction values setting the matching
     * U and V flags instead of their own. Waypoints of other types are skipped. Every index left
     * unset is disabled in the pane, so an empty list disables all 31.
     */
    private void disableParameters(ObservableList<Waypoint> waypoints) {
        List<SimpleBooleanProperty> usedList = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            usedList.add(new SimpleBooleanProperty(false));
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint instanceof FeaturedWaypoint) {
                FeaturedWaypoint featuredWaypoint = (FeaturedWaypoint) waypoint;
                for (int i = 0; i < 31; i++) {
                    // values 24/25 and 26/27 enable the parameters at 3/4 and 5/6
                    if (i == GridLocation.PARAM_WIND_SPEED || i == GridLocation.PARAM_WIND_DIRECTION) {
                        if ((featuredWaypoint.getValue(i) != null)) {
                            usedList.get(GridLocation.PARAM_WIND_U).set(true);
                            usedList.get(GridLocation.PARAM_WIND_V).set(true);
                        }
                    } else if ((i == GridLocation.PARAM_CURRENT_SPEED || i == GridLocation.PARAM_CURRENT_DIRECTION)) {
                        if ((featuredWaypoint.getValue(i) != null)) {
                            usedList.get(GridLocation.PARAM_CURRENT_U).set(true);
                            usedList.get(GridLocation.PARAM_CURRENT_V).set(true);
                        }
                    } else {
                        if ((featuredWaypoint.getValue(i) != null)) {
                            usedList.get(i).set(true);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 31; i++) {
            if (!(usedList.get(i).get())) {
                parameterCheckBoxesPane.disableParameter(i);
            }
        }
    }

    /**
     * True only when the Create button, the one with OK_DONE, was pressed; an empty Optional makes
     * get() throw.
     */
    @Override
    public boolean resultIsOk(Optional<ButtonType> result) {
        if (result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            return true;
        }

        return false;
    }

    /**
     * Ordinals are stored in the choice entries, so both sides follow any reordering of the
     * constants.
     */
    public enum ReportTarget {
        TABLE, INFO_BOX, CSV
    }

    /**
     * Any index other than INFO_BOX or CSV falls back to TABLE; a selection must exist or the call
     * fails.
     */
    public ReportTarget getTarget() {
        if (choiceBoxFormat.getSelectionModel().getSelectedItem().getIdx() == ReportTarget.INFO_BOX.ordinal()) {
            return ReportTarget.INFO_BOX;
        } else if (choiceBoxFormat.getSelectionModel().getSelectedItem().getIdx() == ReportTarget.CSV.ordinal()) {
            return ReportTarget.CSV;
        }
        return ReportTarget.TABLE;
    }

    /**
     * Joins each picker date and spinner time with a space and parses the result in UTC with the
     * bundle's datetime pattern, so that pattern must accept the date text, a space and the time
     * text.
     */
    public JsonObject getReportConfiguration() {
        boolean allOk = true;
        String datePattern = bundle.getString("others.datetime.format");
        SimpleDateFormat timeFormat = new SimpleDateFormat(datePattern, bundle.getLocale());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startTime = null;
        Date endTime = null;
        try {
            String time1 = dateFormatter.format(startDatePicker.getValue()) + " " + timeFormatter.format(startTimeSpinner.getValue());
            startTime = timeFormat.parse(time1);
            // Start must lie in [minStart, maxEnd). Any exception here, including a null date from
            // an emptied picker, sends both start fields to checkInput with ALWAYS_FALSE and folds
            // the result into allOk.
            if (startTime.getTime() < minStart) {
                throw new Exception();
            } else if (startTime.getTime() >= maxEnd) {
                throw new Exception();
            }
        } catch (Exception e) {
            allOk &= checkInput(startDatePicker, CheckMode.ALWAYS_FALSE);
            allOk &= checkInput(startTimeSpinner, CheckMode.ALWAYS_FALSE);
        }

        try {
            String time2 = dateFormatter.format(endDatePicker.getValue()) + " " + timeFormatter.format(endTimeSpinner.getValue());
            endTime = timeFormat.parse(time2);
            // The fields hold whole minutes, so an end in the minute of maxEnd stands for maxEnd
            // itself; otherwise the arrival at maxEnd would fall outside the report.
            if (endTime.getTime() == maxEnd / 60000 * 60000) {
                endTime = new Date(maxEnd);
            }
            // End must lie in (minStart, maxEnd]. For example, with maxEnd 90,030,000 the entered
            // minute 90,000,000 is first raised to 90,030,000 and then passes.
            if (endTime.getTime() <= minStart) {
                throw new Exception();
            } else if (endTime.getTime() > maxEnd) {
                throw new Exception();
            }
        } catch (Exception e) {
            allOk &= checkInput(endDatePicker, CheckMode.ALWAYS_FALSE);
            allOk &= checkInput(endTimeSpinner, CheckMode.ALWAYS_FALSE);
        }

        // The ordering check runs only when both earlier checks passed, since startTime or endTime
        // may still be null otherwise; on failure all four fields go through checkInput.
        try {
            if (allOk) {
                if (startTime.getTime() >= endTime.getTime()) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            allOk &= checkInput(startDatePicker, CheckMode.ALWAYS_FALSE);
            allOk &= checkInput(startTimeSpinner, CheckMode.ALWAYS_FALSE);
            allOk &= checkInput(endDatePicker, CheckMode.ALWAYS_FALSE);
            allOk &= checkInput(endTimeSpinner, CheckMode.ALWAYS_FALSE);
        }

        // The JSON holds startTime and endTime as epoch milliseconds, plus parameters, timeStep
        // and reportFormat.
        if (allOk) {
            JsonObject jsonObject = new JsonObject();
            // Start Time
            jsonObject.putValue("startTime", startTime.getTime());

            // End Time
            jsonObject.putValue("endTime", endTime.getTime());

            // Parameters
            JsonArray jsonArray = new JsonArray();
            jsonObject.putValue("parameters", jsonArray);
            // A check box adds indices only when it is both selected and enabled; its user data is
            // an int array, and every entry is appended, so user data {3, 4} adds 3 and then 4.
            for (CheckBox checkbox : parameterCheckBoxesPane.getParameterCheckBoxes()) {
                if (checkbox.isSelected()) {
                    if (!checkbox.isDisabled()) {
                        int[] indices = (int[]) checkbox.getUserData();
                        for (int i : indices) {
                            jsonArray.getValues().add(i);
                        }
                    }
                }
            }
            // Time Step
            jsonObject.putValue("timeStep", timeStepSpinner.getValue());
            // Format
            if (getTarget() == ReportTarget.CSV) {
                // CSV maps to DEFAULT_CSV, while both the table and info box targets use
                // DEFAULT_TXT.
                jsonObject.putValue("reportFormat", ReportGenerator.OutputFormat.DEFAULT_CSV);
            } else {
                jsonObject.putValue("reportFormat", ReportGenerator.OutputFormat.DEFAULT_TXT);
            }
            return jsonObject;
        }
        // On any failed check a modal error alert is shown and null is returned, so callers must
        // treat null as invalid input.
        AlertDlg alertDlg = new AlertDlg(Alert.AlertType.ERROR,
                bundle,
                stylesheets,
                icon,
                bundle.getString("dlg.report.configuration.alert.title"),
                bundle.getString("dlg.report.configuration.alert.header"),
                bundle.getString("dlg.report.configuration.alert.txt"),
                stage
        );
        alertDlg.showAndWait();

        return null;
    }
}
