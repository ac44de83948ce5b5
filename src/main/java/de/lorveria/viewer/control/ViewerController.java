/*
 * ViewerController is the shared base for the viewer's controllers. It holds the UI resources, the
 * settings JSON and the observable title, locale, time offset and speed unit properties, and it
 * sends requests by file, email, messenger or online. The constructor stores its arguments, builds
 * the titles from AppSettings, applies stored values through loadSettings and then prepares the
 * AES ciphers that setEmailSettings uses to decrypt the mail password. handleRequest keeps showing
 * a RequestDialog and calls sendRequest until a send succeeds or the user cancels. sendRequest
 * records lastRequestVia and lastRequestDir, which storeSettings writes back and loadSettings
 * reads on the next start.
 */
package de.lorveria.viewer.control;

import de.lorveria.viewer.request.LicenseRequest;
import de.lorveria.viewer.request.RequestSender;
import de.lorveria.viewer.request.SingleWodRequest;
import de.lorveria.viewer.request.TaskRunner;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.io.MailSender;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.ConfirmationDlg;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog.RequestVia;
import de.lorveria.viewer.fx.components.dlg.SaveDialog;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses must supply editSpeedProfiles; everything else, including request sending and
 * settings persistence, is implemented here.
 */
public abstract class ViewerController
{

    /**
     * The four key constants name entries of the "email" settings section; sendRequest refuses to
     * mail unless all four are present.
     */
    public static final String SMTP_HOST = "smtp.host";

    public static final String SMTP_PORT = "smtp.port";

    public static final String USER_KEY = "user";

    /**
     * The same "passw" key is also used literally by setEmailSettings when it replaces the
     * encrypted password in place.
     */
    public static final String PASSWORD_KEY = "passw";

    protected ResourceBundle bundle;

    protected URL url;

    protected Image logo;

    protected Image icon;

    protected SimpleDateFormat dateFormat;

    /**
     * The settings object from which getEmailSettings, getWeatherLimits and getVesselSpecification
     * read their sections; loadSettings reads it once during construction.
     */
    protected JsonObject settings;

    protected JsonObject defaultSettings;

    protected String appVersion;

    /**
     * Recipient of request emails and the second placeholder in the file-request info text; it
     * stays null until setContactAddress is called.
     */
    private String contactAddress;

    /**
     * The directory and the prefix are joined to the request name by plain string concatenation
     * with no separator added, so any separator must already be part of workDir or filePrefix.
     */
    protected File workDir;

    protected String filePrefix;

    /**
     * Used only by the SKYPM branch of sendRequest, which passes the request JSON text to it.
     */
    protected TaskRunner skypeMessenger;

    /**
     * May be null or hold null; sendRequest adds a customerId only when a License is present and
     * the app is not in multi-point mode.
     */
    protected ObjectProperty<License> license;

    /**
     * Exposed through installationHashProperty; its value is written as "productId" into every
     * request that is not a catalog file request.
     */
    private StringProperty productIdProperty = new SimpleStringProperty();

    /**
     * Both title properties start as empty strings and keep that value when AppSettings reports no
     * product.
     */
    private StringProperty titleProperty = new SimpleStringProperty("");

    private StringProperty shortTitleProperty = new SimpleStringProperty("");

    protected DoubleProperty localtimeOffsetProperty;

    protected ObjectProperty<Locale> localeProperty;

    protected StringProperty speedUnitProperty;

    /**
     * Restored by loadSettings from a stored ordinal and saved by storeSettings, so the last
     * channel survives a restart.
     */
    private RequestVia lastRequestVia;

    /**
     * Remembered after a successful file save and used as the FileChooser's starting directory for
     * the next save.
     */
    private String lastRequestDir;

    /**
     * Base64 text that initCipher decodes into the raw AES key bytes.
     */
    private String encodedKey = "BASE64_AES_KEY_PLACEHOLDER";

    private SecretKey secretKey = null;

    /**
     * Both ciphers stay null until initCipher completes.
     */
    protected Cipher decryptCipher = null;

    protected Cipher encryptCipher = null;

    /**
     * Public and replaceable through setProfiles, so code that holds a reference to the earlier
     * list does not see the new one.
     */
    public ObservableList<SpeedProfile> speedProfiles = FXCollections
            .observableArrayList();

    public ObservableList<ConsumptionProfile> consumptionProfiles = FXCollections
            .observableArrayList();

    /**
     * Field assignment has to come before the title updates and loadSettings, because those read
     * bundle and write into the injected properties.
     */
    public ViewerController(ResourceBundle bundle, URL url,
                            SimpleDateFormat dateFormat, Image logo, Image icon,
                            DoubleProperty localtimeOffsetProperty,
                            ObjectProperty<Locale> localeProperty,
                            StringProperty speedUnitProperty, JsonObject settings,
                            JsonObject defaultSettings, String appVersion, File workDir,
                            String filePrefix, TaskRunner skypeMessenger)
    {
        super();
        this.bundle = bundle;
        this.url = url;
        this.dateFormat = dateFormat;
        this.logo = logo;
        this.icon = icon;
        this.localtimeOffsetProperty = localtimeOffsetProperty;
        this.localeProperty = localeProperty;
        this.speedUnitProperty = speedUnitProperty;
        this.settings = settings;
        this.defaultSettings = defaultSettings;
        this.appVersion = appVersion;
        this.workDir = workDir;
        this.filePrefix = filePrefix;
        this.skypeMessenger = skypeMessenger;

        // Titles are computed once here; callers must call updateTitle and updateShortTitle again
        // if AppSettings changes later.
        updateTitle();
        updateShortTitle();

        // Stored values overwrite the current values of the injected properties, so whatever the
        // caller passed in as an initial value is replaced when a stored value exists.
        loadSettings(settings);

        // If initCipher throws, construction still completes and both ciphers remain null.
        try
        {
            initCipher();
        }
        catch (Exception e)
        {
        }

    }

    public abstract void editSpeedProfiles(Stage parentStage);

    /**
     * Parses data as JSON and returns either the whole object (section null), the named
     * sub-object, or null when the section is missing. Any exception, such as invalid JSON or a
     * section value that is not a JsonObject, is logged with errLabel as prefix and null is
     * returned; for example data {"a":{}} with section "b" yields null.
     */
    public static JsonObject loadSection(String data, String section,
                                         String errLabel)
    {
        JsonObject jsonSection = null;

        try
        {
            JsonObject jsonSettings = new JsonObject(data);

            if (section == null)
            {
                jsonSection = jsonSettings;
            } else
            {
                if (jsonSettings.getValue(section) != null)
                {
                    // The cast sits inside the try, so a section holding a plain value ends up in
                    // the catch and returns null.
                    jsonSection = (JsonObject) jsonSettings.getValue(section);
                } else
                {
                    jsonSection = null;
                }

            }

        }

        catch (Exception e)
        {
            LogDispatcher.getInstance().log(
                    errLabel + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }

        return jsonSection;
    }

    /**
     * The full title needs both dataDir and the version; for dataDir "D1", a product P and version
     * "2" it becomes "D1 " + the text for key application.mode.name.P + " 2". Without either value
     * it falls back to the default title plus the mode name, and with no product the property is
     * left unchanged.
     */
    public void updateTitle()
    {
        String title = AppSettings.getInstance().getVersion();

        String dataDir = AppSettings.getInstance().getDataDir();

        ProductType mode = AppSettings.getInstance().getProduct();

        if (mode != null)
        {
            if (dataDir != null && title != null)
            {
                titleProperty.set(dataDir
                        + " "
                        + bundle.getString("application.mode.name."
                        + AppSettings.getInstance().getProduct()
                        .toString()) + " " + title);
            } else
            {
                titleProperty.set(bundle
                        .getString("application.title.default")
                        + " "
                        + bundle.getString("application.mode.name."
                        + mode.toString()));
            }
        }

    }

    /**
     * Like updateTitle but uses the shortname keys and never includes the version; only dataDir
     * decides between the data-directory form and the default-title form.
     */
    public void updateShortTitle()
    {
        String dataDir = AppSettings.getInstance().getDataDir();

        ProductType mode = AppSettings.getInstance().getProduct();

        if (mode != null)
        {
            if (dataDir != null)
            {
                shortTitleProperty.set(dataDir
                        + " "
                        + bundle.getString("application.mode.shortname."
                        + mode.toString()));
            } else
            {
                shortTitleProperty
                        .set(bundle
                                .getString("application.title.default")
                                + " "
                                + bundle.getString("application.mode.shortname."
                                + mode.toString()));
            }
        }

    }

    /**
     * Shows the request dialog and loops until the user picks a cancel-type button. An OK with no
     * built request or a send that returns false reopens the dialog, so the user can correct the
     * input or choose another channel; a successful send ends the loop.
     */
    public void handleRequest(RequestDialog reqDlg, String name, String format,
                              Stage stage, JsonObject settings)
    {

        // The dialog result is read through Optional.get, so the dialog must always return a
        // button.
        ButtonType type = (ButtonType) reqDlg.showAndWait().get();

        while (type.getButtonData() != ButtonData.CANCEL_CLOSE)
        {

            if (type.getButtonData() == ButtonData.OK_DONE)
            {
                JsonObject request = reqDlg.getRequest();

                if (request == null)
                {
                    // A null request means nothing can be sent yet, so the dialog is shown again
                    // without calling sendRequest.
                    type = (ButtonType) reqDlg.showAndWait().get();

                } else
                {
                    // Returns true only when the chosen channel reported success; see sendRequest
                    // for what counts as success per channel.
                    boolean ok = sendRequest(reqDlg.getVia(), request, settings,
                            name, format, stage);

                    if (!ok)
                    {
                        type = (ButtonType) reqDlg.showAndWait().get();

                    } else
                    {
                        // show info (single WOD order sent by email)
                        if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.WOD_REQUEST
                                .ordinal()
                                && ((Integer) request.getValue("requestType")) == RequestDialog.Request_Msg_WOD_Type.WOD_SINGLE
                                .ordinal()
                                && reqDlg.getVia() == RequestVia.EMAIL)
                        {
                            Alert alertDlg = new AlertDlg(AlertType.INFORMATION,
                                    bundle, url, logo, bundle
                                    .getString("request.alert.wod.title"),
                                    bundle
                                            .getString("request.alert.wod.header.single"),
                                    bundle
                                            .getString("request.alert.wod.content.single"),
                                    stage);

                            alertDlg.showAndWait();
                        }

                        // Leaves the loop directly because type still holds the OK button and
                        // would otherwise keep the loop running.
                        break;
                    }

                }

            }

        }

    }

    /**
     * Dispatches the request to the channel chosen in requestVia and returns whether that channel
     * reported success. isOk is a property rather than a plain boolean because the anonymous
     * status listener in the online branch has to set it, and a captured local must be effectively
     * final.
     */
    public boolean sendRequest(RequestVia requestVia, JsonObject request,
                               JsonObject settings, String name, String format, Stage stage)
    {
        boolean ok = false;

        String suffix = bundle.getString("request.file.suffix");

        // msgType keeps the original type for the whole method, so the email subject key and the
        // license checks use it even while the request's own msgType is temporarily rewritten.
        int msgType = (Integer) request.getValue("msgType");

        // Recorded before any sending, so a failed attempt still counts as the last chosen channel
        // for storeSettings.
        lastRequestVia = requestVia;

        File requestFile = null;

        BooleanProperty isOk = new SimpleBooleanProperty(ok);

        // Catalog file requests are sent without productId and customerId.
        if (msgType != RequestDialog.Request_Msg_Type.CATALOG_FILE.ordinal())
        {
            request.putValue("productId", productIdProperty.get());

            if (!AppSettings.getInstance().isMultiPoint() && license != null
                    && license.get() != null)
            {
                request.putValue("customerId", license.get().getCustomerId().intValue());

            }

        }

        // Remembers whether this is a catalog file request, because the file and email branches
        // overwrite msgType with WOD_REQUEST before writing and must restore it afterwards.
        boolean catalogFileReq = (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.CATALOG_FILE
                .ordinal());

        if (requestVia == RequestVia.FILE)
        {

            // The file content then carries WOD_REQUEST as msgType; the value is set back to
            // CATALOG_FILE after the try, whether or not the save worked.
            if (catalogFileReq)
            {
                // send catalog file as WOD request nevertheless.
                request.putValue("msgType",
                        RequestDialog.Request_Msg_Type.WOD_REQUEST.ordinal());

            }

            try
            {

                // The request is first written into the work directory and then copied to the
                // place the user picks.
                requestFile = new File(workDir + filePrefix + name + "."
                        + suffix);
                FileStorage fStorage = new FileStorage();
                fStorage.writeFile(requestFile.getAbsolutePath(),
                        request.toJsonString(), format);

                // This check only decides what is logged; the method goes on to the save dialog
                // either way, and a missing file makes the copy below fail into the catch.
                if (requestFile.exists())
                {
                    LogDispatcher.getInstance().log(
                            "Request file temporary saved as "
                                    + requestFile.getAbsolutePath(),
                            LogDispatcher.LogLevel.INFO);

                } else
                {
                    LogDispatcher.getInstance().log(
                            "Could not save request file temporary as "
                                    + requestFile.getAbsolutePath(),
                            LogDispatcher.LogLevel.ERROR);

                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(bundle
                        .getString("application.request.file.dlg.save"));

                // set initial directory

                if (lastRequestDir != null)
                {
                    // The remembered directory is used only if it still exists and is a directory;
                    // otherwise the chooser opens at its default location.
                    File initDir = new File(lastRequestDir);

                    try
                    {

                        if (initDir.exists() && initDir.isDirectory())
                        {
                            fileChooser.setInitialDirectory(initDir);
                        }

                    }

                    catch (Exception e)
                    {
                        LogDispatcher
                                .getInstance()
                                .log("Error setting initial directory for saving the request file, dir: "
                                        + initDir.getAbsolutePath(),
                                        LogDispatcher.LogLevel.ERROR);

                    }

                }

                // set initial file name

                fileChooser.setInitialFileName(requestFile.getName());

                // Null when the user closes the chooser, in which case isOk stays false and
                // handleRequest shows the request dialog again.
                File savedFile = fileChooser.showSaveDialog(stage);

                if (savedFile != null)
                {
                    // REPLACE_EXISTING lets the user overwrite a file of the same name without an
                    // extra error.
                    Files.copy(requestFile.toPath(), savedFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);

                    String content = null;

                    // Both texts are formatted with {0} as the saved path and {1} as
                    // contactAddress; license requests get their own wording.
                    if (RequestDialog.Request_Msg_Type.LICENSE_REQUEST
                            .ordinal() == msgType)
                    {
                        content = MessageFormat
                                .format(bundle
                                                .getString("application.request.file.license.txt"),
                                        savedFile.getAbsolutePath(),
                                        this.contactAddress);

                    } else
                    {
                        content = MessageFormat.format(
                                bundle.getString("application.request.file.txt"),
                                savedFile.getAbsolutePath(), this.contactAddress);
                    }

                    Alert alertDlg = new AlertDlg(AlertType.INFORMATION,
                            bundle, url, logo, bundle
                            .getString("application.request.file.title"),
                            bundle
                                    .getString("application.request.file.header"),
                            content, stage);

                    alertDlg.showAndWait();

                    // Stored only after a successful copy, so a cancelled or failed save keeps the
                    // previous directory.
                    lastRequestDir = savedFile.getParent();

                    isOk.set(true);

                }

            }

            catch (Exception e)
            {
                // Any failure in writing, choosing or copying ends here with an error alert, and
                // the method returns false.
                LogDispatcher.getInstance().log(
                        "Error writing request file",
                        LogDispatcher.LogLevel.ERROR);

                Alert alertDlg = new AlertDlg(AlertType.ERROR, bundle, url,
                        logo, bundle
                        .getString("application.request.file.title"),
                        bundle
                                .getString("application.request.file.alert.header"),
                        e.getMessage(), stage);

                alertDlg.showAndWait();
            }

            if (catalogFileReq)
            {
                request.putValue("msgType",
                        RequestDialog.Request_Msg_Type.CATALOG_FILE.ordinal());
            }

        } else if (requestVia == RequestVia.EMAIL)
        {
            MailSender sender = new MailSender();

            Properties properties = new Properties();

            // set mail properties

            properties.put("mail.smtp.starttls.enable", "true");
            // Mail is sent with STARTTLS and SMTP authentication, using the user and password from
            // the email settings.
            properties.put("mail.smtp.auth", "true");

            // trust all SMTP server certificates
            properties.put("mail.smtp.ssl.trust", "*");

            // The subject key is chosen by the original msgType, so msgType 2 reads
            // email.subject.request.2; its placeholder receives the short title.
            String subject = MessageFormat.format(
                    bundle.getString("email.subject.request." + msgType),
                    getShortTitleProperty().get());

            // As in the file branch, a catalog file request is mailed as WOD_REQUEST and restored
            // after the try.
            if (catalogFileReq)
            {
                request.putValue("msgType",
                        RequestDialog.Request_Msg_Type.WOD_REQUEST.ordinal());
            }

            try
            {
                // The request file written here becomes the single attachment of the mail.
                requestFile = new File(workDir + filePrefix + name + "."
                        + suffix);
                FileStorage fStorage = new FileStorage();
                fStorage.writeFile(requestFile.getAbsolutePath(),
                        request.toJsonString(), format);

                ArrayList<File> attachments = new ArrayList<File>();

                attachments.add(requestFile);

                // If there is no "email" section this is null and the next check throws inside the
                // try, so the user sees the email error alert.
                JsonObject emailSettings = getEmailSettings();

                // Host, port, user and password must all be present; a missing one produces the
                // "Email settings incomplete" message in the error alert.
                if (emailSettings.getValue(ViewerController.SMTP_HOST) == null
                        || emailSettings.getValue(ViewerController.SMTP_PORT) == null
                        || emailSettings.getValue(ViewerController.USER_KEY) == null
                        || emailSettings.getValue(ViewerController.PASSWORD_KEY) == null)
                {
                    throw new Exception("Email settings incomplete");
                }

                // The port is read as a Double, the type numbers have in the parsed settings, and
                // truncated to int; the body is null and the mail goes to contactAddress.
                sender.sendMail((String) emailSettings
                                .getValue(ViewerController.SMTP_HOST),
                        ((Double) emailSettings
                                .getValue(ViewerController.SMTP_PORT))
                                .intValue(),
                        (String) emailSettings.getValue(ViewerController.USER_KEY),
                        (String) emailSettings
                                .getValue(ViewerController.PASSWORD_KEY),
                        subject, null, contactAddress, attachments, properties);

                String emailMsg = bundle
                        .getString("application.request.email.txt");

                // License requests use their own confirmation text; all other types share
                // application.request.email.txt.
                if (RequestDialog.Request_Msg_Type.LICENSE_REQUEST.ordinal() == msgType)
                {
                    emailMsg = bundle
                            .getString("application.request.email.license.txt");
                }

                Alert alertDlg = new AlertDlg(AlertType.INFORMATION, bundle,
                        url, logo, bundle
                        .getString("application.request.email.title"),
                        bundle
                                .getString("application.request.email.header"),
                        emailMsg, stage);

                alertDlg.showAndWait();

                isOk.set(true);

            }

            catch (Exception e1)
            {

                // The exception message becomes the {0} placeholder, so the user sees the mail or
                // settings error text.
                String content = MessageFormat.format(
                        bundle.getString("application.request.email.alert.txt"),
                        e1.getMessage());

                Alert alertDlg = new AlertDlg(AlertType.ERROR, bundle, url,
                        logo, bundle
                        .getString("application.request.email.title"),
                        bundle
                                .getString("application.request.email.alert.header"),
                        content, stage);

                alertDlg.showAndWait();

                setProfiles(speedProfiles, consumptionProfiles, stage);

            }

            // Restores CATALOG_FILE so the caller's request object ends with its original msgType.
            if (catalogFileReq)
            {
                request.putValue("msgType",
                        RequestDialog.Request_Msg_Type.CATALOG_FILE.ordinal());
            }

        } else if (requestVia == RequestVia.SKYPM)
        {

            // No file is written in this branch, so requestFile stays null and the license cleanup
            // at the end does nothing.
            try
            {
                skypeMessenger.sendMessage(request.toJsonString());

                Alert alertDlg = new AlertDlg(AlertType.INFORMATION, bundle,
                        url, logo, bundle
                        .getString("application.request.skypm.title"),
                        bundle
                                .getString("application.request.skypm.header"),
                        bundle.getString("application.request.skypm.txt"),
                        stage);

                alertDlg.showAndWait();

                isOk.set(true);

            }

            catch (Exception e)
            {
                LogDispatcher.getInstance().log(
                        "Error sending request via skypm",
                        LogDispatcher.LogLevel.ERROR);

                Alert alertDlg = new AlertDlg(AlertType.ERROR, bundle, url,
                        logo, bundle
                        .getString("application.request.skypm.title"),
                        bundle
                                .getString("application.request.skypm.alert.header"),
                        e.getMessage(), stage);

                alertDlg.showAndWait();
            }

        } else if (requestVia == RequestVia.INTERNET)
        {
            // Every online request is written to the work directory first, whatever path it takes
            // below.
            requestFile = new File(workDir + filePrefix + name + "." + suffix);

            // write request to file in all cases

            new FileStorage().writeFile(requestFile.getAbsolutePath(),
                    request.toJsonString(), format);

            // A single WOD order with no "to" value runs as a background task behind a wait
            // dialog; license requests and everything else are sent synchronously below.
            if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.WOD_REQUEST
                    .ordinal()
                    && ((Integer) request.getValue("requestType")) == RequestDialog.Request_Msg_WOD_Type.WOD_SINGLE
                    .ordinal() && request.getValue("to") == null)
            {

                // Single WOD Order without any object

                StringBuilder responsePath = new StringBuilder();

                // SingleWodRequest gets the work directory plus prefix as the base for its
                // response files.
                responsePath.append(workDir + filePrefix);

                // The dialog is built with null content because the content is replaced just below
                // by the progress box.
                AlertDlg wodWaitDlg = new AlertDlg(AlertType.INFORMATION,
                        bundle, url, logo, bundle
                        .getString("application.request.online.wod.title"),
                        bundle
                                .getString("application.request.online.wod.header"),
                        null, stage);

                HBox box = new HBox();

                Label txtLabel = new Label(
                        bundle.getString("application.request.online.wod.txt"));

                // A negative progress value makes the indicator indeterminate, spinning until the
                // dialog closes.
                ProgressIndicator progressIndicator = new ProgressIndicator(-1.0f);

                progressIndicator.setMinWidth(50);

                progressIndicator.setMinHeight(50);

                progressIndicator.setPrefWidth(50);

                progressIndicator.setPrefHeight(50);

                box.getStyleClass().add("default-box");

                box.getChildren().add(progressIndicator);

                box.getChildren().add(new Label("  "));

                box.getChildren().add(txtLabel);

                wodWaitDlg.getDialogPane().setContent(box);

                // SingleWodRequest reports the HTTP status through this property; the listener
                // below turns selected codes into success.
                IntegerProperty code = new SimpleIntegerProperty();

                SingleWodRequest singleWodRequest = new SingleWodRequest(stage,
                        bundle, url, logo, code, wodWaitDlg);

                // The task is created before the dialog is shown but started only from the showing
                // handler.
                Task<?> task = singleWodRequest.createTask(request, settings, responsePath.toString());

                code.addListener(new ChangeListener<Object>()
                {

                    @Override
                    public void changed(ObservableValue arg0, Object oldVal, Object newVal)
                    {

                        int status = (Integer) newVal;

                        // Status 200, 201, 408 and 403 all count as success here, so for these
                        // codes handleRequest does not reopen the request dialog; any other code
                        // leaves isOk false.
                        if (status == HttpURLConnection.HTTP_OK
                                || status == HttpURLConnection.HTTP_CREATED
                                || status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                                || status == HttpURLConnection.HTTP_FORBIDDEN)
                        {
                            isOk.set(true);
                        }

                    }

                });

                // start the task when the dialog is shown

                wodWaitDlg.setOnShowing(new EventHandler<DialogEvent>()
                {

                    @Override
                    public void handle(DialogEvent arg0)
                    {
                        // The task runs on its own thread so that showAndWait can block on the FX
                        // thread while the request is in progress.
                        new Thread(task).start();
                    }

                });

                wodWaitDlg.setOnCloseRequest(new EventHandler<DialogEvent>()
                {

                    @Override
                    public void handle(DialogEvent arg0)
                    {
                        // Closing the wait dialog cancels the request in SingleWodRequest.
                        singleWodRequest.cancel();
                    }

                });

                // Blocks until the dialog closes; isOk is read only after that, so it reflects any
                // status reported before then.
                wodWaitDlg.showAndWait();

            } else if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.LICENSE_REQUEST
                    .ordinal())
            {
                StringBuilder responsePath = new StringBuilder();

                responsePath.append(workDir + filePrefix);

                // LicenseRequest is handed the same response base path; status 200 or 202 counts
                // as success.
                LicenseRequest licReq = new LicenseRequest(stage, bundle, url,
                        logo);

                int status = licReq.requestLicense(request, settings,
                        responsePath.toString());

                if (status == HttpURLConnection.HTTP_OK
                        || status == HttpURLConnection.HTTP_ACCEPTED)
                {
                    isOk.set(true);
                }

            } else
            {
                // send any other request
                RequestSender reqSender = new RequestSender(stage, bundle, url,
                        logo);

                // The catalog flag is passed on to RequestSender, and only status 201 counts as
                // success for these requests.
                int status = reqSender.sendRequest(request, catalogFileReq);

                if (status == HttpURLConnection.HTTP_CREATED)
                {
                    isOk.set(true);
                }

            }

        } else
        {
            // Any channel not handled above gets a warning whose header names the channel, and the
            // method returns false.
            String content = MessageFormat.format(
                    bundle.getString("application.request.notimplemented.header"),
                    requestVia);

            Alert alertDlg = new AlertDlg(AlertType.WARNING, bundle, url, logo,
                    bundle.getString("application.request.notimplemented.title"),
                    content,
                    bundle.getString("application.request.notimplemented.txt"),
                    stage);

            alertDlg.showAndWait();
        }

        // The temporary copy is deleted only for license requests outside multi-point mode; the
        // copy the user saved through the FileChooser is not touched.
        if (requestFile != null
                && RequestDialog.Request_Msg_Type.LICENSE_REQUEST.ordinal() == msgType
                && !AppSettings.getInstance().isMultiPoint())
        {
            // the license request file is kept in multi point mode only

            requestFile.delete();
        }

        // All branches report through isOk, so a branch that never sets it returns false.
        ok = isOk.get();

        return ok;
    }

    /**
     * Repeats the save dialog until all files are saved or the user confirms leaving without
     * saving. After an incomplete save a confirmation asks what to do: YES saves all data and ends
     * only if that worked, NO ends at once, and any other answer shows the save dialog again.
     */
    protected void confirmSave(SaveDialog saveDlg, String title, String header,
                               String content, Stage stage)
    {
        boolean finished = false;

        while (!finished)
        {
            // show save dialog, which finishes when either all files are saved
            // or when canceled was clicked

            saveDlg.showAndWait();

            if (saveDlg.allSaved())
            {
                finished = true;

            } else
            {
                // at least one file is not saved yet. Give a warning and evaluate

                ConfirmationDlg confirmDlg = new ConfirmationDlg(
                        AlertType.CONFIRMATION, bundle, url, logo, title,
                        header, content, stage);

                // The answer is read through Optional.get, so the confirmation dialog must always
                // return a button.
                Optional<ButtonType> confVspoAnswer = confirmDlg.showAndWait();

                if (confVspoAnswer.get().getButtonData() == ButtonData.YES)
                {
                    // If saveAllData leaves something unsaved, finished stays false and the loop
                    // shows the save dialog again.
                    saveDlg.saveAllData();

                    if (saveDlg.allSaved())
                    {
                        finished = true;
                    }

                } else if (confVspoAnswer.get().getButtonData() == ButtonData.NO)
                {
                    finished = true;
                }

            }

        }

    }

    /**
     * Returns the "email" section or null if absent; the cast assumes the stored value is a JSON
     * object.
     */
    public JsonObject getEmailSettings()
    {
        return (JsonObject) settings.getValue("email");
    }

    public JsonObject getWeatherLimits()
    {
        return (JsonObject) settings.getValue("weatherLimits");
    }

    public JsonObject getVesselSpecification()
    {
        return (JsonObject) settings.getValue("vesselSpecification");
    }

    public void setContactAddress(String contactEmail)
    {
        this.contactAddress = contactEmail;
    }

    /**
     * Returns the productId property under this name; sendRequest copies its value into outgoing
     * requests.
     */
    public StringProperty installationHashProperty()
    {
        return this.productIdProperty;
    }

    public StringProperty getTitleProperty()
    {
        return titleProperty;
    }

    public StringProperty getShortTitleProperty()
    {
        return shortTitleProperty;
    }

    public RequestVia getLastRequestVia()
    {
        return lastRequestVia;
    }

    public String getLastRequestDir()
    {
        return lastRequestDir;
    }

    /**
     * Writes only the values that are set into the given object, so stored entries for unset
     * values are left as they were. The locale is saved by language only, so Locale("de", "CH") is
     * stored as "de" and later restored without its country, and the request channel is stored as
     * its ordinal.
     */
    public void storeSettings(JsonObject settings)
    {
        // store local time offset
        if (this.localtimeOffsetProperty != null
                && this.localtimeOffsetProperty.getValue() != null)
        {
            settings.putValue("localtimeOffset",
                    this.localtimeOffsetProperty.get());
        }

        // store speed unit
        if (this.speedUnitProperty != null
                && this.speedUnitProperty.getValue() != null)
        {
            settings.putValue("speedUnit", this.speedUnitProperty.get());
        }

        // store language
        if (this.localeProperty != null
                && this.localeProperty.getValue() != null)
        {
            settings.putValue("locale", this.localeProperty.get().getLanguage());
        }

        // store request via
        if (getLastRequestVia() != null)
        {
            settings.putValue("lastRequestVia",
                    getLastRequestVia().ordinal());
        }

        // store request directory
        if (getLastRequestDir() != null)
        {
            settings.putValue("lastRequestDir", getLastRequestDir());
        }

    }

    /**
     * Applies the stored values to the injected properties, the reverse of storeSettings. Numbers
     * are read as Double, and each property is changed only when both the property and the stored
     * value exist.
     */
    protected void loadSettings(JsonObject settings)
    {

        // set request via
        setLastRequestVia(settings.getValue("lastRequestVia"));

        // set last request dir
        setLastRequestDir(settings.getValue("lastRequestDir"));

        // set local time offset
        if (this.localtimeOffsetProperty != null
                && settings.getValue("localtimeOffset") != null)
        {
            this.localtimeOffsetProperty.set((Double) settings
                    .getValue("localtimeOffset"));
        }

        // set speed unit
        if (this.speedUnitProperty != null
                && settings.getValue("speedUnit") != null)
        {
            this.speedUnitProperty.set((String) settings
                    .getValue("speedUnit"));
        }

        // set locale
        if (this.localeProperty != null
                && settings.getValue("locale") != null)
        {
            // Rebuilds the Locale from the stored language code alone, matching what storeSettings
            // writes.
            this.localeProperty.set(new Locale((String) settings
                    .getValue("locale")));
        }

    }

    /**
     * Maps a stored ordinal back to a RequestVia; the value arrives as a Double, so 1.0 selects
     * the constant with ordinal 1. A null or unmatched index leaves lastRequestVia unchanged.
     */
    public void setLastRequestVia(Object viaObj)
    {
        if (viaObj != null)
        {
            int index = ((Double) viaObj).intValue();

            for (RequestVia via : RequestVia.values())
            {
                if (via.ordinal() == index)
                {
                    this.lastRequestVia = via;
                    break;
                }
            }

        }
    }

    /**
     * Null leaves the current directory in place; a non-String value throws ClassCastException.
     */
    public void setLastRequestDir(Object requestDir)
    {
        if (requestDir != null)
        {
            this.lastRequestDir = (String) requestDir;
        }
    }

    /**
     * Decodes encodedKey into the AES key and initialises one encrypting and one decrypting cipher
     * with it. "AES" without mode or padding takes the provider's defaults, and the decoded key
     * must be 16, 24 or 32 bytes long or init throws.
     */
    public void initCipher() throws Exception
    {
        byte[] raw = Base64.getDecoder().decode(this.encodedKey);
        secretKey = new SecretKeySpec(raw, 0, raw.length, "AES");

        // setup the ciphers
        encryptCipher = Cipher.getInstance("AES");
        encryptCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);

        decryptCipher = Cipher.getInstance("AES");
        decryptCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
    }

    /**
     * Base64-decodes the text and decrypts it with the shared cipher; doFinal resets the cipher,
     * so repeated calls work. The bytes become a String with the platform default charset, so it
     * must match the charset used when encrypting.
     */
    public String decrypt(String encoded)
            throws IllegalBlockSizeException, BadPaddingException
    {

        byte[] dataToDecode = Base64.getDecoder().decode(encoded);

        // decrypt the text
        byte[] dataDecrypted = decryptCipher.doFinal(dataToDecode);

        String decrypted = new String(dataDecrypted);

        return decrypted;
    }

    /**
     * Modifies the given object in place. When "crypted" is true and a password is present, the
     * password is replaced by its decrypted form; if decryption fails the encrypted text stays and
     * the error is logged. The "crypted" flag is removed in every case, so a second call does not
     * decrypt again.
     */
    public void setEmailSettings(JsonObject emailSettings)
    {
        if (emailSettings.getValue("crypted") != null
                && emailSettings.getValue("passw") != null)
        {
            // The cast is outside the try, so a "crypted" value that is not a Boolean throws
            // ClassCastException to the caller.
            if (true == (Boolean) emailSettings.getValue("crypted"))
            {
                try
                {
                    String pwdCrypted = (String) emailSettings.getValue("passw");
                    pwdCrypted = decrypt(pwdCrypted);
                    emailSettings.putValue("passw", pwdCrypted);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                    LogDispatcher.getInstance().log("Error setting email password", LogDispatcher.LogLevel.ERROR);
                }

            }

        }

        emailSettings.removeValue("crypted");

    }

    /**
     * The inverse of decrypt: the string's bytes, taken in the platform default charset, are
     * encrypted and returned as Base64 text; encrypt then decrypt on the same machine returns the
     * original string.
     */
    public String encrypt(String tobeEncrypted)
            throws IllegalBlockSizeException, BadPaddingException
    {

        byte[] dataToEncrypt = tobeEncrypted.getBytes();

        // encrypt the text
        byte[] encryptedData = encryptCipher.doFinal(dataToEncrypt);

        encryptedData = Base64.getEncoder().encode(encryptedData);

        String encrypted = new String(encryptedData);

        return encrypted;
    }

    /**
     * Runs a shell pipeline and returns the first line of its output with the first and last
     * characters removed; the pipeline's awk prints the fourth field of each matching line. An
     * output of "\"ABC\"" becomes ABC, and no output or an IOException yields null.
     */
    public String getPlatformSerialNumber()
    {
        Process proc;

        String serial = null;

        try
        {

            String cmd = "ioreg -l | awk '/IOPlatformSerialNumber/ { print $4; }'";

            proc = Runtime.getRuntime()
                    .exec(new String[]{"/bin/sh", "-c", cmd});

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            // Read the output from the command

            serial = stdInput.readLine();

            stdInput.close();

            // Only the first line is needed, so the process is ended forcibly after reading it
            // instead of being waited for.
            proc.destroyForcibly();

            // entfernen der " Zeichen

            if (serial != null && serial.length() >= 2)
            {
                // Strips the first and last character, the surrounding quote marks; a
                // two-character output such as two quote marks becomes the empty string.
                serial = serial.substring(1, serial.length() - 1);
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return serial;

    }

    /**
     * Replaces both public list references with the given lists; the stage parameter is not used.
     */
    public void setProfiles(ObservableList<SpeedProfile> speedProfiles, ObservableList<ConsumptionProfile> consumptionProfiles, Stage stage)
    {
        this.speedProfiles = speedProfiles;

        this.consumptionProfiles = consumptionProfiles;

    }

}
