/*
 * Configuration dialog that loads a tabbed FXML form with itself as controller. It fills the
 * fields from two JSON settings objects and three bindable properties handed in by the caller, and
 * writes edits back into those same objects and properties when a tab's save button is pressed.
 * Every field change runs a check method that compares the field with the stored value and sets
 * that tab's saved flag; the tab's save button is disabled when nothing differs, and its title
 * gets a prefix when something does. In multi-point mode the others tab is removed, otherwise the
 * wod tab is removed, and the removed tab's flag is forced true. saveAllData lets the caller store
 * every open edit in one call.
 */
package de.lorveria.viewer.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.SaveDialog;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class ConfigurationDlg extends BaseDialog implements SaveDialog
{
    /**
     * Key under which the size limit is kept in wodSettings; its value is stored as a Double, so
     * text "25" is saved as 25.0.
     */
    public static final String WOD_MAX_ALLOWED_SIZE = "wod.maxallowedsize";
    
    /**
     * Upper bound in hours for the local time offset spinner; stepping past it is clamped back to
     * 13.
     */
    private static final double MAX_LOCALTIME_OFFSET = 13;
    
    /**
     * Lower bound in hours for the same spinner; stepping below it is clamped back to -13.
     */
    private static final double MIN_LOCALTIME_OFFSET = -13;
    
    @FXML
    private TextField smptHost;
    
    @FXML
    private TextField smtpPort;
    
    @FXML
    private TextField user;
    
    @FXML
    private TextField maxAllowedSize;
    
    @FXML
    private PasswordField passw;
    
    @FXML
    private Spinner<Double> ltSpinner;
    
    @FXML
    private RadioButton rbKn;
    
    @FXML
    private RadioButton rbMs;
    
    @FXML
    private RadioButton rbDe;
    
    @FXML
    private RadioButton rbEn;
    
    @FXML
    private Button saveEmailButton;
    
    @FXML
    private Button saveWodButton;
    
    @FXML
    private Button saveOthersButton;
    
    @FXML
    private Button editSpeedProfile;
    
    @FXML
    private Tab tabWod;
    
    @FXML
    private Tab tabEmail;
    
    @FXML
    private Tab tabOthers;
    
    /**
     * Both settings objects are shared with the caller and changed in place by saveEmail and
     * saveWod, so the check methods always compare against the latest saved state.
     */
    private JsonObject emailSettings;
    
    private JsonObject wodSettings;
    
    /**
     * Per-tab flags, true when the tab's fields match the stored values; recomputed by the
     * matching check method after every change and after each save.
     */
    private boolean emailDataSaved;
    
    private boolean wodDataSaved;
    
    private boolean othersDataSaved;
    
    /**
     * Caller-owned properties, written only by saveOthers; checkOthersSavedState reads them as the
     * saved reference.
     */
    private DoubleProperty localTimeOffsetProperty;
    
    private ObjectProperty<Locale> localeProperty;
    
    private StringProperty speedUnitProperty;
    
    private ViewerController controllerUtil;
    
    public ConfigurationDlg(ResourceBundle bundle, URL resource, DoubleProperty localTimeOffsetProperty,
            ObjectProperty<Locale> localeProperty, StringProperty speedUnitProperty, ViewerController controllerUtil,
            JsonObject emailSettings, JsonObject wodSettings, final String btbCancel, SimpleDateFormat dateTimeFormat,
            Image icon, Image title, Stage stage)
    {
        super(stage, bundle, resource, icon, title);
        this.localTimeOffsetProperty = localTimeOffsetProperty;
        this.localeProperty = localeProperty;
        this.speedUnitProperty = speedUnitProperty;
        this.emailSettings = emailSettings;
        this.wodSettings = wodSettings;
        this.controllerUtil = controllerUtil;
        ButtonType done = new ButtonType(bundle.getString("button.done"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(done);
        setTitle(bundle.getString("dlg.configuration.title"));
        setHeaderText(bundle.getString("dlg.configuration.title"));
        setHelp(bundle.getString("dlg.configuration.help"));
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("ConfigurationDlg.fxml"));
        try
        {
            // The loader injects the @FXML fields only during load, so every field access below
            // must follow this call; any failure here or below is caught and logged, leaving the
            // dialog without its content.
            TabPane pane = (TabPane) fxmlLoader.load();
            getDialogPane().setContent(pane);
            tabWod.textProperty().set(bundle.getString("dlg.configuration.tab.wod"));
            tabEmail.textProperty().set(bundle.getString("dlg.configuration.tab.email"));
            tabOthers.textProperty().set(bundle.getString("dlg.configuration.tab.others"));
            Image iconSpeedProfile = new Image(
                    getClass().getResource("/de/lorveria/viewer/resources/images/gui/Icons_editb.png").toString());
            ImageView imgProfile = new ImageView(iconSpeedProfile);
            imgProfile.setFitHeight(24);
            imgProfile.setFitWidth(24);
            editSpeedProfile.setGraphic(imgProfile);
            // Each listener is registered before the initial value is set, so the set itself
            // already runs the check; when the stored value is absent the text stays empty, no
            // change fires, and the explicit check calls at the end cover that case.
            smptHost.textProperty()
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> checkEmailSavedState());
            smptHost.textProperty()
                    .set(emailSettings.getValue("smtp.host") != null
                            ? (String) emailSettings.getValue("smtp.host") : "");
            smtpPort.textProperty()
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> checkEmailSavedState());
            // JSON numbers arrive as Double, so a stored port of 587.0 is shown as "587"; a value
            // of another type throws here and ends in the catch below.
            smtpPort.textProperty()
                    .set(emailSettings.getValue("smtp.port") != null
                            ? new Integer(((Double) emailSettings.getValue("smtp.port")).intValue()).toString()
                            : "");
            user.textProperty()
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> checkEmailSavedState());
            user.textProperty().set(
                    emailSettings.getValue("user") != null ? (String) emailSettings.getValue("user") : "");
            passw.textProperty()
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> checkEmailSavedState());
            passw.textProperty().set(
                    emailSettings.getValue("passw") != null ? (String) emailSettings.getValue("passw") : "");
            maxAllowedSize.textProperty()
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> checkWodSavedState());
            maxAllowedSize.textProperty()
                    .set(wodSettings.getValue(WOD_MAX_ALLOWED_SIZE) != null
                            ? new Integer(((Double) wodSettings.getValue(WOD_MAX_ALLOWED_SIZE)).intValue()).toString() : "");
            // Locale-aware formatter whose pattern "#0" shows whole hours without a fraction, e.g.
            // 2.0 as "2" and -5.0 as "-5".
            final DecimalFormat dfHours = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
            dfHours.applyPattern("#0");
            ltSpinner.setEditable(false);
            // steps the local time offset in whole hours, clamped to the allowed range
            SpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory<Double>()
            {
                double stepWidth = 1;
                
                @Override
                public void decrement(int steps)
                {
                    // Moves down by whole hours and clamps; from -12, two steps give -14, which is
                    // raised to -13.
                    setValue(getValue().doubleValue() - steps * stepWidth, MIN_LOCALTIME_OFFSET, MAX_LOCALTIME_OFFSET);
                }
                
                @Override
                public void increment(int steps)
                {
                    // Moves up by whole hours and clamps; from 12, three steps give 15, which is
                    // lowered to 13.
                    setValue(getValue().doubleValue() + steps * stepWidth, MIN_LOCALTIME_OFFSET, MAX_LOCALTIME_OFFSET);
                }
                
                // Clamps the candidate into the range from min to max before storing it as the new
                // value.
                private void setValue(double currentValue, double min, double max)
                {
                    setValue(Double.valueOf(Math.min(Math.max(currentValue, min), max)));
                }
            };
            valueFactory.setConverter(new StringConverter<Double>()
            {
                
                @Override
                public String toString(Double object)
                {
                    return dfHours.format(object);
                }
                
                @Override
                public Double fromString(String string)
                {
                    try
                    {
                        // Parses with the same locale formatter used for display; text that cannot
                        // be parsed becomes 0 hours instead of an error.
                        return Double.valueOf(dfHours.parse(string).doubleValue());
                    }
                    catch (ParseException e)
                    {
                        return 0D;
                    }
                }
            });
            // A missing property or an unset offset leaves the factory value null, which
            // checkIntegerState treats as matching only an unset property.
            valueFactory.setValue(
                    localTimeOffsetProperty != null && localTimeOffsetProperty.getValue() != null ? localTimeOffsetProperty.getValue()
                            : null);
            if (valueFactory.getValue() != null)
            {
                // Shows the starting offset in the editor; skipped when null so the editor text is
                // not set from a null value.
                ltSpinner.getEditor().setText(valueFactory.getValue().toString());
            }
            // The listener is attached after the initial setValue and before the factory reaches
            // the spinner, so no check runs while ltSpinner still has no factory and would report
            // a null value.
            ChangeListener<Double> valueListener = (observable, oldValue, newValue) -> checkOthersSavedState();
            valueFactory.valueProperty().addListener(valueListener);
            ltSpinner.setValueFactory(valueFactory);
            // Pressing Enter in the editor converts its text through the factory's converter and
            // makes it the spinner value, which then triggers the others check through the value
            // listener.
            ltSpinner.getEditor()
                    .setOnAction(event -> ltSpinner.getValueFactory().setValue(
                            ltSpinner.getValueFactory().getConverter().fromString(ltSpinner.getEditor().getText())));
            // The language and speed unit radio buttons are only initialised and watched when the
            // others tab stays visible; in multi-point mode that tab is removed below.
            if (!AppSettings.getInstance().isMultiPoint())
            {
                // A button starts selected only when the current locale's language is German or
                // English; for any other language neither is selected.
                rbDe.setSelected(localeProperty.get().getLanguage() == Locale.GERMAN.getLanguage());
                rbEn.setSelected(localeProperty.get().getLanguage() == Locale.ENGLISH.getLanguage());
                rbDe.selectedProperty()
                        .addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> checkOthersSavedState());
                rbEn.selectedProperty()
                        .addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> checkOthersSavedState());
                // Likewise a stored speed unit other than "kn" or "ms" leaves both unit buttons
                // unselected.
                rbKn.setSelected("kn".equals(speedUnitProperty.get()));
                rbKn.selectedProperty()
                        .addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> checkOthersSavedState());
                rbMs.setSelected("ms".equals(speedUnitProperty.get()));
                rbMs.selectedProperty()
                        .addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> checkOthersSavedState());
            }
            // The email tab exists in both modes, so its check always runs here to set the flag
            // and title even when no listener fired during initialisation.
            checkEmailSavedState();
            // Only one of the wod and others tabs is shown; the hidden tab's flag is set to true
            // so it never blocks allSaved, and the visible tab gets its initial check.
            if (AppSettings.getInstance().isMultiPoint())
            {
                pane.getTabs().remove(tabOthers);
                othersDataSaved = true;
                checkWodSavedState();
            }
            else
            {
                maxAllowedSize.setEditable(true);
                pane.getTabs().remove(tabWod);
                wodDataSaved = true;
                checkOthersSavedState();
            }
        }
        catch (Exception e)
        {
            LogDispatcher.getInstance().log("Error loading email tab in configuration dialog: " + e.getMessage(),
                    LogDispatcher.LogLevel.ERROR);
        }
    }
    
    /**
     * Saved only if the spinner matches the stored offset and each radio button's state equals
     * what the stored speed unit and locale imply; with a stored unit "kn", rbKn must be selected
     * and rbMs not.
     */
    private void checkOthersSavedState()
    {
        othersDataSaved = checkIntegerState(localTimeOffsetProperty.getValue(), ltSpinner.getValue())
                && rbKn.isSelected() == "kn".equals(speedUnitProperty.get()) && rbMs.isSelected() == "ms".equals(speedUnitProperty.get())
                && rbDe.isSelected() == (localeProperty.get().getLanguage() == Locale.GERMAN.getLanguage())
                && rbEn.isSelected() == (localeProperty.get().getLanguage() == Locale.ENGLISH.getLanguage());
        String tabTitle = bundle.getString("dlg.configuration.tab.others");
        markUnsaved(othersDataSaved, tabOthers, tabTitle, saveOthersButton);
    }
    
    private void checkWodSavedState()
    {
        wodDataSaved = checkDoubleState(wodSettings, WOD_MAX_ALLOWED_SIZE, maxAllowedSize);
        String tabTitle = bundle.getString("dlg.configuration.tab.wod");
        markUnsaved(wodDataSaved, tabWod, tabTitle, saveWodButton);
    }
    
    /**
     * The email tab counts as saved only when all four fields match, the port compared numerically
     * and the other three as trimmed text.
     */
    private void checkEmailSavedState()
    {
        emailDataSaved = checkStringState(emailSettings, "smtp.host", smptHost)
                && checkDoubleState(emailSettings, "smtp.port", smtpPort)
                && checkStringState(emailSettings, "user", user)
                && checkStringState(emailSettings, "passw", passw);
        String tabTitle = bundle.getString("dlg.configuration.tab.email");
        markUnsaved(emailDataSaved, tabEmail, tabTitle, saveEmailButton);
    }
    
    /**
     * Compares the spinner's whole-hour value with the stored offset: a stored 2.0 and a spinner
     * value of 2.0 give 2 against 2.0 and match. A null spinner value makes intValue throw, the
     * exception is swallowed, and the result is true only if the stored offset is null as well.
     */
    private boolean checkIntegerState(Double value1, Double spinnerVal)
    {
        Integer value2 = null;
        try
        {
            value2 = new Integer(spinnerVal.intValue());
        }
        catch (Exception e)
        {
        }
        return (value1 != null && value2 != null && value2.doubleValue() == value1.doubleValue())
                || (value1 == null && spinnerVal == null);
    }
    
    /**
     * Parses the trimmed field text as a Double and reads the stored value as a Double, turning
     * parse and cast failures into null. Text "25" matches a stored 25.0, text "abc" never matches
     * a stored value, and a missing key matches only blank text, so "0" against a missing key
     * counts as unsaved.
     */
    private boolean checkDoubleState(JsonObject jsonObject, final String valueKey, TextField valueTextField)
    {
        Double value2 = null;
        try
        {
            value2 = new Double(valueTextField.textProperty().get().trim());
        }
        catch (Exception e)
        {
        }
        Double value1 = null;
        try
        {
            value1 = (Double) jsonObject.getValue(valueKey);
        }
        catch (Exception e)
        {
        }
        return (jsonObject.getValue(valueKey) != null && value2 != null && value1 != null && value2.doubleValue() == value1.doubleValue())
                || (jsonObject.getValue(valueKey) == null && valueTextField.textProperty().get().trim().length() == 0);
    }
    
    /**
     * A missing key matches only blank text; a present value is compared through its toString.
     */
    private boolean checkStringState(JsonObject jsonObject, final String valueKey, TextField valueTextField)
    {
        // Comparison trims and is case-sensitive, so changing only the letter case of host, user or
        // password marks the tab unsaved.
        return (jsonObject.getValue(valueKey) != null && valueTextField.textProperty().get().trim().equals(jsonObject.getValue(valueKey)
                .toString().trim()))
                || (jsonObject.getValue(valueKey) == null && valueTextField.textProperty().get().trim().length() == 0);
    }
    
    /**
     * Disables the save button while the tab is saved and prefixes the localized unsaved marker to
     * the title otherwise; the base title is passed in each time, so repeated calls never stack
     * the prefix.
     */
    private void markUnsaved(boolean dataState, Tab tab, String tabTitle, Button button)
    {
        String tabTitleUnsaved = bundle.getString("others.unsaved.prefix");
        button.disableProperty().set(dataState);
        tab.textProperty().set(dataState ? tabTitle : tabTitleUnsaved + tabTitle);
    }
    
    /**
     * Stores the size limit only if checkInput accepts the field as an integer; otherwise it shows
     * an error alert and leaves wodSettings unchanged.
     */
    @FXML
    void saveWod()
    {
        int messageNum = 0;
        if (checkInput(maxAllowedSize, CheckMode.IS_INTEGER))
        {
            // Blank text removes the key instead of storing a value, which is the state
            // checkDoubleState treats as matching an empty field.
            if (maxAllowedSize.textProperty().get().trim().length() > 0)
            {
                wodSettings.putValue(WOD_MAX_ALLOWED_SIZE, new Double(maxAllowedSize.textProperty().get().trim()));
            }
            else
            {
                wodSettings.removeValue(WOD_MAX_ALLOWED_SIZE);
            }
            // Re-runs the check after writing so the tab title and save button reflect the new
            // stored value.
            checkWodSavedState();
        }
        else
        {
            new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.configuration.wod.alert.title"),
                    bundle.getString("dlg.configuration.wod.alert.header"), bundle.getString("dlg.configuration.wod.alert.txt"), stage)
                            .showAndWait();
        }
    }
    
    /**
     * Writes the spinner and radio choices into the caller's properties, each one only when that
     * property was supplied.
     */
    @FXML
    void saveOthers()
    {
        if (localTimeOffsetProperty != null)
        {
            localTimeOffsetProperty.setValue(ltSpinner.getValue());
        }
        if (speedUnitProperty != null)
        {
            // Any state other than kn selected is saved as "ms".
            if (rbKn.isSelected())
            {
                speedUnitProperty.setValue("kn");
            }
            else
            {
                speedUnitProperty.setValue("ms");
            }
        }
        if (localeProperty != null)
        {
            // Any state other than German selected is saved as English.
            if (rbDe.isSelected())
            {
                localeProperty.setValue(Locale.GERMAN);
            }
            else
            {
                localeProperty.setValue(Locale.ENGLISH);
            }
        }
        checkOthersSavedState();
    }
    
    /**
     * All four email fields are written together only when the port passes the integer check; a
     * rejected port leaves every email setting untouched and shows an error.
     */
    @FXML
    void saveEmail()
    {
        int messageNum = 0;
        if (checkInput(smtpPort, CheckMode.IS_INTEGER))
        {
            if (smptHost.textProperty().get().trim().length() > 0)
            {
                // Values are stored trimmed, matching the trimmed comparison in checkStringState,
                // so the tab reads as saved right after this method.
                emailSettings.putValue("smtp.host", smptHost.textProperty().get().trim());
            }
            else
            {
                emailSettings.removeValue("smtp.host");
            }
            if (smtpPort.textProperty().get().trim().length() > 0)
            {
                // The port is stored as a Double, the same type the constructor casts to when
                // filling the field.
                emailSettings.putValue("smtp.port", new Double(smtpPort.textProperty().get().trim()));
            }
            else
            {
                emailSettings.removeValue("smtp.port");
            }
            if (user.textProperty().get().trim().length() > 0)
            {
                emailSettings.putValue("user", user.textProperty().get().trim());
            }
            else
            {
                emailSettings.removeValue("user");
            }
            if (passw.textProperty().get().trim().length() > 0)
            {
                emailSettings.putValue("passw", passw.textProperty().get().trim());
            }
            else
            {
                emailSettings.removeValue("passw");
            }
            checkEmailSavedState();
        }
        else
        {
            new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.configuration.email.alert.title"),
                    bundle.getString("dlg.configuration.email.alert.header"), bundle.getString("dlg.configuration.email.alert.txt"),
                    stage).showAndWait();
        }
    }
    
    @FXML
    void actionEditSpeedProfiles()
    {
        // Delegates the speed profile editing to the controller, passing this dialog's stage.
        controllerUtil.editSpeedProfiles(stage);
    }
    
    /**
     * The hidden tab's flag was forced true in the constructor, so only the visible tabs decide
     * the result.
     */
    @Override
    public boolean allSaved()
    {
        return emailDataSaved && wodDataSaved && othersDataSaved;
    }
    
    /**
     * Runs the email and wod saves in every mode, each still subject to its own input check and
     * alert, and runs the others save only when the others tab exists.
     */
    @Override
    public void saveAllData()
    {
        saveEmail();
        saveWod();
        if (!AppSettings.getInstance().isMultiPoint())
        {
            saveOthers();
        }
    }
}
