package de.lorveria.viewer.application.panes;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.control.TimeSpinner;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Edits the settings of a voyage: name, departure date and time (in the time zone of the given
 * format), base speed, calculation interval, speed profile and the wind and wave limits. In a
 * dialog the edits are written by updateVoyageData; elsewhere each edit is written at once and
 * the fields follow every recalculation of the voyage.
 */
public class VoyageSettingsPane {

    @FXML private TextField name;
    @FXML private DatePicker departureDate;
    @FXML private TimeSpinner departureTime;
    @FXML private Spinner<Double> baseSpeed;
    @FXML private Spinner<Double> interval;
    @FXML private CheckBox speedProfileActive;
    @FXML private ComboBox<SpeedProfile> speedProfile;
    @FXML private Spinner<Double> windLimit;
    @FXML private Spinner<Double> waveLimit;

    private GridPane pane;
    private final ResourceBundle bundle;
    private final SimpleDateFormat dateFormat;
    private Voyage voyage;
    private DecimalFormat numberFormat;
    // Set while the fields are filled from the voyage, so that this is not taken for an edit.
    private boolean updating = false;

    /**
     * @param bundle the resource bundle
     * @param dateFormat the date format, whose time zone is the displayed one
     * @param url the style sheet
     * @param stage the owner stage
     * @param icon the dialog icon
     * @param helpIcon the help icon
     * @param speedProfiles the speed profiles to choose from
     * @param consumptionProfiles the consumption profiles (not used in this product)
     * @param voyage the voyage to edit
     * @param inDialog true if the edits wait for updateVoyageData
     */
    public VoyageSettingsPane(ResourceBundle bundle, SimpleDateFormat dateFormat, URL url, Stage stage, Image icon,
            Image helpIcon, ObservableList<SpeedProfile> speedProfiles, ObservableList<ConsumptionProfile> consumptionProfiles,
            Voyage voyage, boolean inDialog) {
        this.bundle = bundle;
        this.dateFormat = dateFormat;
        this.voyage = voyage;

        final FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("VoyageSettingsPane.fxml"));
        try {
            pane = (GridPane) fxmlLoader.load();
            if (url != null) {
                pane.getStylesheets().add(url.toExternalForm());
            }
            numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
            numberFormat.applyPattern(bundle.getString("others.kts.pattern"));

            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(bundle.getString("others.date.only.format"));
            departureDate.setConverter(new StringConverter<LocalDate>() {
                @Override
                public String toString(LocalDate date) {
                    return date == null ? "" : dateFormatter.format(date);
                }

                @Override
                public LocalDate fromString(String string) {
                    try {
                        return LocalDate.parse(string.trim(), dateFormatter);
                    } catch (Exception e) {
                        return departureDate.getValue();
                    }
                }
            });
            departureTime.set(DateTimeFormatter.ofPattern(bundle.getString("others.time.only.format")), LocalTime.MIDNIGHT);
            baseSpeed.setValueFactory(valueFactory(0.5, 50.0, 0.5));
            interval.setValueFactory(valueFactory(0.5, 24.0, 0.5));
            windLimit.setValueFactory(valueFactory(0.0, 150.0, 1.0));
            waveLimit.setValueFactory(valueFactory(0.0, 30.0, 0.5));
            speedProfile.setItems(speedProfiles);
            speedProfile.setConverter(new StringConverter<SpeedProfile>() {
                @Override
                public String toString(SpeedProfile profile) {
                    return profile == null ? "" : profile.getName();
                }

                @Override
                public SpeedProfile fromString(String string) {
                    return speedProfile.getValue();
                }
            });

            showVoyageData();
            updateDisabledProperties(voyage);

            if (!inDialog) {
                ChangeListener<Object> edited = (o, oldValue, newValue) -> {
                    if (!updating) {
                        updateVoyageData();
                    }
                };
                name.setOnAction(e -> updateVoyageData());
                name.focusedProperty().addListener(edited);
                departureDate.valueProperty().addListener(edited);
                departureTime.valueProperty().addListener(edited);
                baseSpeed.valueProperty().addListener(edited);
                interval.valueProperty().addListener(edited);
                speedProfileActive.selectedProperty().addListener(edited);
                speedProfile.valueProperty().addListener(edited);
                windLimit.valueProperty().addListener(edited);
                waveLimit.valueProperty().addListener(edited);
                voyage.updateCountProperty().addListener((o, oldValue, newValue) -> showVoyageData());
            }
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading voyage settings pane: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    public Node getPane() {
        return pane;
    }

    /**
     * Sets the voyage that updateVoyageData writes to. The fields keep their contents, so the
     * edits made for one voyage can be applied to another.
     */
    public void setVoyage(Voyage voyage) {
        this.voyage = voyage;
    }

    /**
     * Writes the edit fields into the voyage and recalculates it if anything changed. Unchanged
     * values are not set, so the voyage does not count as modified.
     */
    public void updateVoyageData() {
        // All fields are read before the first setter: a setter may recalculate the voyage, which
        // fills the fields of a non-dialog pane again.
        String newName = name.getText();
        Long departure = getDeparture();
        Double speed = valueOf(baseSpeed);
        Double step = valueOf(interval);
        boolean active = speedProfileActive.isSelected();
        SpeedProfile profile = speedProfile.getValue();
        Double wind = valueOf(windLimit);
        Double wave = valueOf(waveLimit);

        boolean changed = false;
        if (newName != null && !newName.trim().isEmpty() && !newName.equals(voyage.getName())) {
            voyage.nameProperty().set(newName);
            changed = true;
        }
        // The time field holds minutes, so a departure within the same minute is kept as it is.
        if (departure != null && (voyage.getDepartureTime() == null || voyage.getDepartureTime() / 60000 != departure / 60000)) {
            voyage.setDepartureTime(departure);
            changed = true;
        }
        if (speed != null && speed != voyage.getBaseSpeed()) {
            voyage.setBaseSpeed(speed);
            changed = true;
        }
        if (step != null && step != voyage.getCalculationInterval()) {
            voyage.setCalculationInterval(step);
            changed = true;
        }
        if (active != voyage.isActiveSpeedProfile()) {
            voyage.setActiveSpeedProfile(active);
            changed = true;
        }
        if (active && profile instanceof WindWaveSpeedProfile && (voyage.getWindWaveProfile() == null
                || !profile.getName().equals(voyage.getWindWaveProfile().getName()))) {
            voyage.setWindWaveProfile((WindWaveSpeedProfile) profile);
            changed = true;
        }
        if (wind != null && !wind.equals(voyage.getWindLimit())) {
            voyage.setWindLimit(wind);
            changed = true;
        }
        if (wave != null && !wave.equals(voyage.getWaveLimit())) {
            voyage.setWaveLimit(wave);
            changed = true;
        }
        if (changed) {
            voyage.refresh(bundle, dateFormat);
        }
    }

    /**
     * Shows the departure in the current time zone of the date format.
     */
    public void updateTimeZone() {
        updating = true;
        try {
            Long time = voyage.getDepartureTime();
            LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(time != null ? time : System.currentTimeMillis()), zone());
            departureDate.setValue(local.toLocalDate());
            departureTime.getValueFactory().setValue(local.toLocalTime().withSecond(0).withNano(0));
        } finally {
            updating = false;
        }
    }

    /**
     * Shows the speed profile settings of the voyage, e.g. after the profiles were reloaded.
     */
    public void updateSpeedProfileSettings(Voyage voyage) {
        updating = true;
        try {
            speedProfileActive.setSelected(voyage.isActiveSpeedProfile());
            SpeedProfile selected = speedProfile.getItems().isEmpty() ? null : speedProfile.getItems().get(0);
            if (voyage.getWindWaveProfile() != null) {
                for (SpeedProfile profile : speedProfile.getItems()) {
                    if (profile.getName() != null && profile.getName().equals(voyage.getWindWaveProfile().getName())) {
                        selected = profile;
                    }
                }
            }
            speedProfile.setValue(selected);
        } finally {
            updating = false;
        }
    }

    /**
     * In demo mode the departure (the first weather time) and the speed profile are fixed. The
     * profile is chosen only while the speed profile is used.
     */
    public void updateDisabledProperties(Voyage voyage) {
        boolean demo = AppSettings.getInstance().isDemo();
        departureDate.setDisable(demo);
        departureTime.setDisable(demo);
        speedProfile.disableProperty().bind(demo ? new SimpleBooleanProperty(true) : speedProfileActive.selectedProperty().not());
    }

    private void showVoyageData() {
        updating = true;
        try {
            name.setText(voyage.getName());
            baseSpeed.getValueFactory().setValue(voyage.getBaseSpeed());
            interval.getValueFactory().setValue(voyage.getCalculationInterval());
            windLimit.getValueFactory().setValue(voyage.getWindLimit());
            waveLimit.getValueFactory().setValue(voyage.getWaveLimit());
        } finally {
            updating = false;
        }
        updateTimeZone();
        updateSpeedProfileSettings(voyage);
    }

    private ZoneId zone() {
        return dateFormat.getTimeZone().toZoneId();
    }

    private Long getDeparture() {
        LocalDate date = departureDate.getValue();
        LocalTime time = valueOf(departureTime);
        if (date == null || time == null) {
            return null;
        }
        return LocalDateTime.of(date, time).atZone(zone()).toInstant().toEpochMilli();
    }

    /**
     * The spinner's value, after taking over text typed but not yet committed.
     */
    private static <T> T valueOf(Spinner<T> spinner) {
        String shown = spinner.getValueFactory().getConverter().toString(spinner.getValue());
        if (spinner.isEditable() && !spinner.getEditor().getText().equals(shown)) {
            spinner.commitValue();
        }
        return spinner.getValue();
    }

    private SpinnerValueFactory<Double> valueFactory(double min, double max, double step) {
        SpinnerValueFactory.DoubleSpinnerValueFactory factory = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, min, step);
        factory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                return value == null ? "" : numberFormat.format(value);
            }

            @Override
            public Double fromString(String string) {
                try {
                    return numberFormat.parse(string.trim()).doubleValue();
                } catch (Exception e) {
                    return factory.getValue();
                }
            }
        });
        return factory;
    }
}
