/*
 * Runs the main window of a weather and voyage viewer. start() resolves settings, locale and
 * licence, loads the splash and main FXML into this controller, and builds the map, parameter
 * table, meteograms and voyage views. It wires them to shared JavaFX properties such as
 * timestampProperty, loadedVoyageProperty, selectedWaypointProperty and the licence property. Most
 * of those properties, and several UI fields, come from the MainApplicationController hierarchy,
 * and the listener classes here react to their changes by repainting map layers, refreshing detail
 * labels, and adding or removing voyage tabs and charts. ApplicationInitializer holds the ordered
 * startup steps, finishInit runs once after the map reports it is initialised, and LicenseListener
 * switches between demo and licensed mode while running. On exit, preClose asks about unsaved
 * voyages and ExitHandler writes settings, speed profiles and voyages unless the product is demo.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.application.license.VoyageTableView;
import de.lorveria.viewer.application.license.WaypointTable;
import de.lorveria.viewer.application.dlg.AboutDlg;
import de.lorveria.viewer.application.dlg.EditWPDlg;
import de.lorveria.viewer.application.dlg.SpeedProfileEditorDlg;
import de.lorveria.viewer.application.dlg.VoyageFinishDlg;
import de.lorveria.viewer.application.panes.MyParameterCheckBoxesPane;
import de.lorveria.viewer.application.panes.TitledVoyageChart;
import de.lorveria.viewer.application.panes.VoyageSummaryPane;
import de.lorveria.viewer.application.parametertable.ParameterController;
import de.lorveria.viewer.application.parametertable.TableParameter;
import de.lorveria.viewer.application.patch.Patch;
import de.lorveria.viewer.application.support.Placeholder;
import de.lorveria.viewer.application.tabs.VoyageTab;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.io.marker.Marker;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.DateNode;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.components.parametertable.AbstractTableParameter;
import de.lorveria.viewer.components.parametertable.ParameterDisplayState;
import de.lorveria.viewer.control.BaseControl;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.control.ScriptRunner;
import de.lorveria.viewer.dlg.SubscriptionDlg;
import de.lorveria.viewer.dlg.WodDlg;
import de.lorveria.viewer.fx.components.chart.ChartSeriesUpdater;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.ConfirmationDlg;
import de.lorveria.viewer.fx.components.dlg.InfoBox;
import de.lorveria.viewer.fx.components.dlg.ReportConfigurationDlg;
import de.lorveria.viewer.fx.components.dlg.ReportConfigurationDlg.ReportTarget;
import de.lorveria.viewer.fx.components.dlg.ReportDlg;
import de.lorveria.viewer.fx.help.HelpBrowser;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.report.ReportGenerator;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.online.OnlineService;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * The stage, bundle, sdf, map, timestampProperty, loadedVoyageProperty, context menu items and
 * many other members used here without a declaration come from the MainApplicationController
 * hierarchy. This class overrides its methods such as preClose, exit, dataAdded, dataRemoved, wod,
 * subscribe and adjustContextMenu.
 */
public class ApplicationController extends MainApplicationController {

    /**
     * Classpath folder of the GUI icons. File names are appended directly, as in start and the
     * toggle button listeners, so the trailing slash is required.
     */
    public static final String GUI_IMAGES_PATH = "/de/lorveria/viewer/resources/images/gui/";
    /**
     * Contact address handed to ProfileConfigController.setContactAddress during start; nothing
     * else in this class reads it.
     */
    private static final String REQUEST_RECEIVER = "requests@viewer.example";
    /**
     * Page opened by actionLinkBoating, through Desktop.browse when the platform supports it and
     * through xdg-open otherwise.
     */
    private static final String BOATING_URL = "https://video.viewer.example/product-video/";

    /**
     * Holds the weather tab plus one VoyageTab per voyage. addVoyageComponents and
     * removeVoyageComponents keep it in step with the voyage list, and TimeZoneListener,
     * SpeedUnitListener and LicenseListener walk its tabs to update each VoyageTab.
     */
    @FXML
    private TabPane tabPane;

    @FXML
    private Tab weatherTab;

    /**
     * Stacks the map layers and overlays. Its cursor is bound in start, finishInit takes the
     * splash out of it, createVoyageEditorHeader moves the voyage editor out of it, and
     * actionSnapshot renders it to an image.
     */
    @FXML
    private StackPane mapStack;

    /**
     * top through hrArea are the map layer panes, passed in this order to the MapLayerPane
     * constructor. weatherData and areas follow weatherVisibility, trajectory follows
     * streamLineVisibility, and ecaArea and hrArea follow their own visibility properties.
     */
    @FXML
    private AnchorPane top;

    @FXML
    private AnchorPane background;

    @FXML
    private AnchorPane areas;

    @FXML
    private AnchorPane trajectory;

    @FXML
    private AnchorPane others;

    @FXML
    private AnchorPane raster;

    @FXML
    private AnchorPane weatherData;

    @FXML
    private AnchorPane route;

    @FXML
    private AnchorPane voyages;

    /**
     * Receives the mouse handling of MapInteractionHandler. Its width and height listeners from
     * initChartPane refresh the map calculator and repaint on every resize.
     */
    @FXML
    private AnchorPane guiPane;

    @FXML
    private AnchorPane ecaArea;

    @FXML
    private AnchorPane hrArea;

    @FXML
    private VBox detailsBox;

    /**
     * WeatherTabModusListener adds activeVoyageSummary and activeVoyageEditor here in the voyage,
     * waypoint and new-voyage modes and removes them in the other modes.
     */
    @FXML
    private VBox editorBox;

    /**
     * Shows the formatted mouse position, or three dashes when there is none; only
     * MousePositionListener writes it.
     */
    @FXML
    private Label mousePosition;

    /**
     * Disabled in demo mode by updateDisabledProperties, as loadVoyage below is.
     */
    @FXML
    private Button wxButton;

    @FXML
    private Button newVoyage;

    @FXML
    private Button loadVoyage;

    /**
     * bindVoyageButtons keeps it disabled while no fixed forecast position is set.
     */
    @FXML
    private Button detailsForecastPosition;

    /**
     * updateDisabledProperties enables it in every mode.
     */
    @FXML
    private Button catalogButton;

    /**
     * The disable state of saveVoyageButton and restoreVoyageButton is bound, not set. It follows
     * the loaded voyage's savedProperty, or a constant true property when no voyage is loaded; in
     * demo mode saving is bound to that constant.
     */
    @FXML
    private Button saveVoyageButton;

    @FXML
    private Button restoreVoyageButton;

    /**
     * Its graphic is either imageViewOpen or imageViewClose. actionSetVoyageTableHeight compares
     * that graphic by identity to choose between expanding and shrinking the table. It is disabled
     * while activeVoyageEditor is collapsed.
     */
    @FXML
    private Button voyageTableHeightButton;

    /**
     * Its selection is copied into wodActionIsActive and the handler's otherMapClipping. wod()
     * deselects it after its dialog, whatever the outcome.
     */
    @FXML
    private ToggleButton wod;

    /**
     * Selecting it enters ADD_WPS mode. It is disabled in WEATHER_ONLY mode, switched on by the
     * mode listener when a new voyage starts, and its icon is swapped by the listener from
     * bindVoyageButtons.
     */
    @FXML
    private ToggleButton wpMode;

    /**
     * Its selected state drives the divider voyage set up in bindDividerListeners; clearing
     * dividerProperty elsewhere also deselects it.
     */
    @FXML
    private ToggleButton dividerMode;

    /**
     * Kept in step with streamLineVisibility in both directions, and disabled while the loaded
     * data lacks the wind direction parameter.
     */
    @FXML
    private ToggleButton streamLines;

    /**
     * bindMainMenuItems moves it to the system menu bar on macOS.
     */
    @FXML
    private MenuBar mainMenuBar;

    /**
     * The main menu items below are enabled, disabled or bound by updateDisabledProperties and
     * bindMainMenuItems, according to demo mode, loaded weather data and the loaded voyage.
     */
    @FXML
    private MenuItem mainMenuItemLoadWeatherData;

    @FXML
    private MenuItem mainMenuItemRemoveWeatherData;

    @FXML
    private MenuItem mainMenuItemNewVoyage;

    @FXML
    private MenuItem mainMenuItemLoadVoyage;

    @FXML
    private MenuItem mainMenuItemCloseVoyage;

    @FXML
    private MenuItem mainMenuItemClose;

    @FXML
    private MenuItem mainMenuItemZoomToWeather;

    @FXML
    private MenuItem mainMenuItemZoomToVoyage;

    /**
     * Offset from UTC for displayed times, held as a Double. setTimeZoneFormat truncates it with
     * intValue, so 2.5 shows as GMT+2:00 and -3.5 as GMT-3:00. It starts at 0, is restored from
     * the localtimeOffset setting, and is shared with ProfileConfigController and MapLayerPane.
     */
    private DoubleProperty localTimeOffsetProperty = new SimpleDoubleProperty();

    /**
     * Holds the locale chosen in start. ProfileConfigController receives it, and LocaleListener
     * only prints a restart note when it changes.
     */
    private ObjectProperty<Locale> localeProperty = new SimpleObjectProperty<>();

    /**
     * True while the loaded weather data has the current direction parameter. dataAdded and
     * dataRemoved recompute it, and it is passed to every VoyageTab and report table.
     */
    private BooleanProperty currentAvailable = new SimpleBooleanProperty(false);

    /**
     * Colour legend of the map. It stays hidden until weatherVisibility turns true, and
     * SpeedUnitListener redraws it when the unit changes.
     */
    @FXML
    public HBox colorBar;

    /**
     * Starts out holding voyageToolbar, which createVoyageEditorHeader moves into the editor
     * header.
     */
    @FXML
    private HBox othersBox;

    /**
     * Containers for the three meteogram charts that createMeteograms adds.
     */
    @FXML
    private VBox boxMeteogram1;
    @FXML
    private VBox boxMeteogram2;
    @FXML
    private VBox boxMeteogram3;

    /**
     * Table of the loaded voyage's base route, driven by voyageEditorTable.
     * actionSetVoyageTableHeight fixes its height, and it is refreshed when the editor expands or
     * a voyage update fires while the editor is open.
     */
    @FXML
    protected TableView voyageEditorTableView;

    /**
     * Titled panes whose headers are replaced by custom boxes showing the voyage name. Both
     * collapse whenever another voyage is loaded.
     */
    @FXML
    TitledPane activeVoyageSummary;
    @FXML
    TitledPane activeVoyageEditor;
    /**
     * Holds the pane of activeVoyageSummaryPane, which VoyageLoadedListener swaps for a new one on
     * each voyage load.
     */
    @FXML
    HBox activeVoyageSummaryBox;
    /**
     * Null until a voyage is first loaded; TimeZoneListener checks for null before updating it.
     */
    private VoyageSummaryPane activeVoyageSummaryPane;

    /**
     * Shown in the voyage editor header after createVoyageEditorHeader moves it there.
     */
    @FXML
    ToolBar voyageToolbar;

    /**
     * Carries the splash pane. Bindings in start centre it over mapStack, and finishInit removes
     * it from mapStack.
     */
    @FXML
    BorderPane splashBorderPane;

    /**
     * Both labels are created by the header builders in ApplicationInitializer and show the loaded
     * voyage's name. updateVoyageSummaryTitle and updateVoyageEditorTitle rewrite them when the
     * voyage or its name changes.
     */
    private Label currentVoyageNameLabel;
    private Label currentVoyageNameLabelEditor;

    /**
     * Created on the first voyage load and afterwards only switched to other routes with
     * showRoute, so its selection listener is added once.
     */
    private WaypointTable voyageEditorTable;

    /**
     * The three meteogram updaters exist once createMeteograms has run. updateForecastDetails
     * configures them only while chartPane is expanded, but clears them whenever no data item is
     * found.
     */
    private ChartSeriesUpdater meteogram1;
    private ChartSeriesUpdater meteogram2;
    private ChartSeriesUpdater meteogram3;

    /**
     * Cache from weather icon file name to its ImageView, so each icon loads once and the same
     * node is reused on later lookups.
     */
    private HashMap<String, ImageView> imageViewsForSignWeatherLabel = new HashMap<>(20);

    /**
     * Speed profiles shared with the voyage tabs, dialogs and ProfileConfigController. Any change
     * that adds a profile recalculates every voyage through SpeedProfilesListener, and ExitHandler
     * writes the list only when it is not empty.
     */
    private ObservableList<SpeedProfile> speedProfilesList = FXCollections.observableArrayList();

    /**
     * Created in start after the map exists. dataAdded, dataRemoved and the settings code use it,
     * and the DataRegistry listener is registered only after it is created.
     */
    private ParameterController parameterController;

    /**
     * Owns the licence property; LicenseListener maps its value to the product type in
     * AppSettings.
     */
    private LicenseRequestHandler licenseController;

    /**
     * Handles profiles, window titles, e-mail settings, request sending and settings storage. It
     * is built in start before licenseController, which receives it.
     */
    private ProfileConfigController controllerUtil;

    /**
     * Both icons are rotated by 180 degrees and sized 24 by 24. Each is used as a single shared
     * node, and their identity tells actionSetVoyageTableHeight which state the table is in.
     */
    private ImageView imageViewOpen;

    private ImageView imageViewClose;

    /**
     * Maps each voyage of the list to its chart in detailsAccordion. initVoyageCharts creates it,
     * addVoyageComponents fills it and removeVoyageComponents empties it. TimeZoneListener and
     * SpeedUnitListener look up the loaded voyage's chart here.
     */
    private HashMap<Voyage, TitledVoyageChart> voyageCharts;

    /**
     * composeContextMenu builds the three submenus once, and adjustContextMenu re-adds them
     * depending on the click source and the mode.
     */
    private Menu mapMenu;

    private Menu weatherMenu;

    private Menu voyageMenu;

    /**
     * Holds the ordered startup steps. It is created early in start because its methods set fields
     * that the later steps read.
     */
    private ApplicationInitializer applicationInit;

    /**
     * Stays null when splash.fxml fails to load; start then skips the centring and finishInit
     * skips the removal.
     */
    private VBox splashPane = null;

    /**
     * Both strings go unchanged to MainApplicationController; all window setup happens later in
     * start.
     */
    public ApplicationController(String configfile, String saveproperty) {
        super(configfile, saveproperty);
    }

    /**
     * Builds the whole window in a fixed order. Settings names, directories and the online service
     * come first, then splash, locale, date formats, main FXML and scene, then the helper
     * controllers and the licence check. When the product is null after the check, close() runs
     * and nothing else is wired. Otherwise the map, listeners, menus and startup data follow, and
     * finishInit runs once the map reports it is initialised. A malformed URL or failing main FXML
     * load ends start with an IOException.
     */
    public void start(Stage primaryStage, String title, String stylesheetString) throws IOException {
        stage = primaryStage;
        if (title != null) {
            // A non-null title is read as a URL and run as a script before any UI is built.
            new ScriptRunner(new URL(title)).runScript();
        }
        // An explicit stylesheet URL wins over the sp.css resource of this package.
        if (stylesheetString != null) {
            stylesheets = new URL(stylesheetString);
        } else {
            stylesheets = getClass().getResource("/de/lorveria/viewer/application/sp.css");
        }

        DLG_ICON = new Image(getClass().getResourceAsStream("/de/lorveria/viewer/application/SEAMAN PRO nur Logo 75.png"));
        HELP_ICON = new Image(getClass().getResourceAsStream(GUI_IMAGES_PATH + "Icon_05Ahilfe b.png"));
        SHOP_ICON = new Image(getClass().getResourceAsStream(GUI_IMAGES_PATH + "Icons_04A.png"));
        PRINT_ICON = new Image(getClass().getResourceAsStream(GUI_IMAGES_PATH + "Icons_printb.png"));

        LOGO = new Image(getClass().getResourceAsStream("/de/lorveria/viewer/application/SEAMAN PRO Logo Qw15.png"));

        // The open and close icons are flipped by 180 degrees and scaled to 24 pixels.
        imageViewOpen = new ImageView(new Image(getClass().getResource(GUI_IMAGES_PATH + "Icons_openb.png").toString()));
        imageViewOpen.rotateProperty().set(180);
        imageViewOpen.setFitHeight(24);
        imageViewOpen.setFitWidth(24);
        imageViewClose = new ImageView(new Image(getClass().getResource(GUI_IMAGES_PATH + "Icons_closeb.png").toString()));
        imageViewClose.rotateProperty().set(180);
        imageViewClose.setFitHeight(24);
        imageViewClose.setFitWidth(24);

        // German is the starting locale and JVM default; a locale stored in the user settings can
        // replace it further down.
        locale = Locale.GERMAN;
        bundle = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", locale);
        Locale.setDefault(locale);

        applicationInit = new ApplicationInitializer();

        // initConfigNames must run first, because createDataDirectories builds its paths from the
        // names it puts into AppSettings.
        applicationInit.initConfigNames();
        applicationInit.createDataDirectories();
        applicationInit.initOnlineService();

        // A failing splash load is only logged; splashPane stays null and start continues without
        // a splash.
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);
            // This instance is the controller of both FXML files, so the @FXML fields of each are
            // injected into it.
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("splash.fxml"));
            splashPane = fxmlLoader.load();
            splashPane.setPrefWidth(800);
            splashPane.setPrefHeight(250);

            String text = bundle.getString("splashscreen.loadssettings");
            setProgressMessage(text);

        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error laoding splash screen", LogDispatcher.LogLevel.ERROR);
        }

        // The lines below only write environment details to the log: OS, runtime name and version,
        // each JVM argument on its own line, the working directory and the current directory.
        LogDispatcher.getInstance().log("OS: " + getOsName() + ", Version " + getOsVersion() + ", Architecture:  " + getOsArchitecture(), LogDispatcher.LogLevel.INFO);

        LogDispatcher.getInstance().log(Runtime.class.getPackage().getImplementationTitle() + ": " + Runtime.class.getPackage().getSpecificationVersion() + " (" + Runtime.class.getPackage().getImplementationVersion() + ")", LogDispatcher.LogLevel.INFO);
        List<String> aList = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String aString : aList) {
            LogDispatcher.getInstance().log(aString, LogDispatcher.LogLevel.INFO);
        }
        LogDispatcher.getInstance().log("Working Direcctory: " + getWorkingDirPath(), LogDispatcher.LogLevel.INFO);
        LogDispatcher.getInstance().log("Running in: " + (new File("")).getAbsolutePath(), LogDispatcher.LogLevel.INFO);

        // Log, user settings and other files live directly under the working directory, joined
        // with fileSeparator.
        String logFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getLogFile();

        LogDispatcher.getInstance().log("Log file: " + logFilePath, LogDispatcher.LogLevel.INFO);

        // userSettingsFullPath is set only here; saveUserSettings does nothing while it is null.
        userSettingsFullPath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getApplConfigFile();
        String userSettingsFileContent = new FileStorage().readFile(userSettingsFullPath, "user settings");

        // loadUserSettings also fills mapSettings, wodSettings and gribSettings, and keeps the raw
        // text for applyParameterSettings and loadWeatherFiles; it accepts null content.
        JsonObject propertiesJson = applicationInit.loadUserSettings(userSettingsFileContent);

        // dateFormat holds the stored locale language code. It is compared ignoring case, so a
        // stored DE matches de and no reload happens.
        Object dateFormat = propertiesJson.getValue("locale");

        if (dateFormat != null) {
            if (!((String) dateFormat).equalsIgnoreCase(locale.getLanguage())) {
                locale = new Locale((String) dateFormat);
                bundle = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", locale);
                Locale.setDefault(locale);
            }
        }

        // Later locale changes only print a note, and a restart is needed for them to take effect.
        // The bundle has no language files of its own (root locale), so the program's locale is
        // the language in use.
        localeProperty.set(locale);
        localeProperty.addListener(new LocaleListener());

        // This and every later formatter use the final locale, so they must follow the locale
        // check above.
        FeaturedWaypoint.setPresentation(new MapLegendScales(bundle, locale));

        // Both date formats start in UTC; setTimeZoneFormat later moves them to the offset zone.
        String format = bundle.getString("others.date.format");
        sdf = new SimpleDateFormat(format, locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String format2 = bundle.getString("others.date.system.format");
        sdfSystem = new SimpleDateFormat(format2, locale);
        sdfSystem.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The registry gets the grib settings read by loadUserSettings and the final bundle before
        // any data is loaded.
        DataRegistry.getInstance().setSettings(gribSettings);

        DataRegistry.getInstance().setBundle(bundle);

        // After this load every @FXML field of the main view is set, which most of the code below
        // needs.
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("SP.fxml"));
        BorderPane root = fxmlLoader.load();

        // The scene starts at 800 by 600, but the stage is maximised right after.
        Scene scene = new Scene(root, 800, 600);
        scene.getStylesheets().add(stylesheets.toExternalForm());
        initFileDragAndDrop(scene);

        // The splash is centred horizontally and placed above the vertical centre. With mapStack
        // at 1600 by 1000 and the splash at 800 by 250, the offsets are (1600 - 800) / 2 = 400 and
        // (1000 - 250) / 2.5 = 300, against 375 for true centring.
        if (splashPane != null) {
            splashBorderPane.setCenter(splashPane);
            splashBorderPane.translateXProperty().bind(mapStack.widthProperty().subtract(splashPane.prefWidthProperty()).divide(2));
            splashBorderPane.translateYProperty().bind(mapStack.heightProperty().subtract(splashPane.prefHeightProperty()).divide(2.5));
        }

        // The stage is shown maximised before checkLicense runs, and finishInit maximises it again
        // later.
        stage.setScene(scene);
        stage.setMaximized(true);

        stage.setTitle(bundle.getString("application.title.default"));
        stage.getIcons().add(DLG_ICON);
        stage.show();

        // Marker and Patch are instantiated only to read the implementation version of their
        // packages' manifests; either may be null when the manifest does not state one.
        String instVersion = new Marker().getClass().getPackage().getImplementationVersion();
        String patchVersion = new Patch().getClass().getPackage().getImplementationVersion();
        LogDispatcher.getInstance().log("Version: " + instVersion + ", Patch: " + patchVersion, LogDispatcher.LogLevel.INFO);

        // The version setting takes the patch version only when both marker classes report a version.
        // Otherwise the controller's own package version is used.
        if (instVersion != null && patchVersion != null) {
            AppSettings.getInstance().setVersion(patchVersion);
        } else {
            AppSettings.getInstance().setVersion(getClass().getPackage().getImplementationVersion());
        }
        // The product starts as SP_DEMO; LicenseListener replaces it when checkLicense reports a
        // licence.
        AppSettings.getInstance().setDataDir(getClass().getPackage().getImplementationTitle());
        AppSettings.getInstance().setProduct(AppSettings.ProductType.SP_DEMO);

        // The speed unit starts as kn so the formatter has a unit before the stored setting is
        // applied near the end of start.
        StringProperty speedUnitPropertyProperty = WeatherFormatter.getUnitProperty();
        speedUnitPropertyProperty.set("kn");

        // ProfileConfigController receives the shared properties and the parsed settings object,
        // so later changes to these properties are visible to it.
        controllerUtil = new ProfileConfigController(
                bundle,
                stylesheets,
                sdf,
                DLG_ICON,
                HELP_ICON,
                localTimeOffsetProperty,
                localeProperty,
                speedUnitPropertyProperty,
                propertiesJson,
                wodSettings,
                logFileName,
                tempDir,
                fileSeparator,
                null);

        controllerUtil.setContactAddress(REQUEST_RECEIVER);
        controllerUtil.setEmailSettings((JsonObject) propertiesJson.getValue("email"));

        // The offset is set to 0 before TimeZoneListener is attached, so this first value triggers
        // no listener. The listener needs meteograms and voyage charts that are created later, and
        // the stored offset is applied near the end of start, once they exist.
        localTimeOffsetProperty.setValue(new Double(0));
        localTimeOffsetProperty.addListener(new TimeZoneListener());

        licenseController = new LicenseRequestHandler(
                bundle,
                stylesheets,
                sdf,
                DLG_ICON,
                HELP_ICON,
                SHOP_ICON,
                getWorkingDirPath(),
                tempDir,
                fileSeparator,
                controllerUtil,
                uuidFilePath);

        // The installation hash flows one way, from the licence controller into the profile
        // controller.
        controllerUtil.installationHashProperty().bind(licenseController.installationHashProperty());
        // LicenseListener is attached before checkLicense, so the product type follows whatever
        // licence the check sets; while initialized is false it only updates AppSettings.
        licenseController.licenseProperty().addListener(new LicenseListener());
        controllerUtil.setLicense(licenseController.licenseProperty());
        licenseController.checkLicense(stage, getOS(), progressView);

        // A null product after the check closes the window, and none of the wiring in the else
        // branch then exists.
        if (AppSettings.getInstance().getProduct() == null) {
            close();

        } else {
            LogDispatcher.getInstance().updateThreshold();

            stage.titleProperty().bind(controllerUtil.getTitleProperty());

            HelpBrowser.set(bundle, stylesheets);

            applicationInit.createMeteograms();
            applicationInit.bindMeteogramLabels();

            // The map calculator sizes itself from the others pane and starts from mapSettings,
            // which loadUserSettings filled or defaulted.
            weatherMapCalculator = new MapView(new PaneSizeProvider(others), mapSettings);

            userPosition.addListener(new MousePositionListener());

            // Forecast details refresh on a new fixed forecast position and whenever chartPane
            // expands or collapses, because the meteograms are only configured while it is
            // expanded.
            forecastPositionProperty.addListener((Observable observable) -> {
                updateForecastDetails();
            });
            chartPane.expandedProperty().addListener((Observable observable) -> updateForecastDetails());

            // newRoutingController owns the route and voyage lists; much of the code below casts
            // it to RouteVoyageController.
            newRoutingController = new RouteVoyageController(bundle, stylesheets, sdf, logFileName, DLG_ICON, HELP_ICON, getWorkingDirPath(), weatherMapCalculator, stage, progressView, timestampProperty);

            // Attached before loadedVoyageProperty is bound to the controller selection further
            // down, so every later selection change reaches it.
            loadedVoyageProperty.addListener(new VoyageLoadedListener());

            applicationInit.bindDividerListeners();

            setProgressMessage(bundle.getString("appcontroller.progress.message"));

            // MapLayerPane shares the time, offset, position, route, voyage, divider and waypoint
            // properties and draws into the layer panes; the cast in actionSnapshot relies on map
            // being of this type.
            map = new MapLayerPane(weatherMapCalculator, timestampProperty, localTimeOffsetProperty, forecastPositionProperty, loadedRouteProperty, newRoutingController.getVoyageList(), loadedVoyageProperty, dividerProperty, selectedWaypointProperty, draggedWaypointProperty,
                    userPosition, weatherTabModusProperty, streamLineVisibility, top, background, areas, trajectory, others, raster, weatherData, route, voyages, guiPane, ecaArea, hrArea, locale, bundle, sdf, gribSettings);
            // The ECA and high-risk toggles switch their layer and its pane, then repaint.
            ecaVisibility.addListener((o, wasVisible, visible) -> {
                map.showEcaAreas(visible);
                ecaArea.setVisible(visible);
                map.paint();
            });
            hrVisibility.addListener((o, wasVisible, visible) -> {
                map.showHrAreas(visible);
                hrArea.setVisible(visible);
                map.paint();
            });
            // The interaction handler takes its events from guiPane. userPosition is bound to its
            // position, so every mouse move fires MousePositionListener.
            myMapEventHandler = new MapInteractionHandler(weatherMapCalculator, map);
            myMapEventHandler.installOn(guiPane);
            userPosition.bind(myMapEventHandler.getUserPosition());

            // Weather layers and legend start hidden and from then on follow weatherVisibility,
            // each change repainting the map.
            weatherData.setVisible(false);
            areas.setVisible(false);
            colorBar.setVisible(false);
            weatherVisibility.addListener((observable, oldValue, newValue) -> {
                weatherData.setVisible(newValue);
                areas.setVisible(newValue);
                colorBar.setVisible(newValue);
                map.paint();
            });

            // The property starts from the toggle's FXML state. The listener shows or hides the
            // trajectory layer and selects the toggle to match; the set inside it repeats the same
            // value, so no further change event follows.
            streamLineVisibility.set(streamLines.isSelected());
            streamLineVisibility.addListener((observable, oldValue, newValue) -> {
                trajectory.setVisible(newValue);
                streamLineVisibility.set(newValue);
                streamLines.setSelected(newValue);
            });

            // setWeatherTabModus right after the listener picks VOYAGE_MODUS or WEATHER_ONLY from
            // the number of voyages, so the listener can apply the starting mode.
            weatherTabModusProperty.addListener(new WeatherTabModusListener());

            setWeatherTabModus();

            map.paint();

            createAllContextMenuComponents();

            applicationInit.onStreamLinesToggled(streamLineVisibility);

            buildComboTimesteps();

            setProgressMessage(bundle.getString("appcontroller.progress.message2"));

            // The table height fits every parameter row plus two more at a fixed 30 pixels: with
            // 12 parameters it is (12 + 2) * 30 = 420.
            parameterController = new ParameterController(this, locale, map, bundle);
            parameterController.initParameterTable(parameterTable);

            final double cellHeight = 30;
            parameterTable.setFixedCellSize(cellHeight);
            parameterTable.setPrefHeight((parameterController.size() + 2) * cellHeight);

            parameterController.updateParameterTable();

            // From here on every timestamp change repaints weather and voyages and updates the
            // time-step controls and detail labels.
            timestampProperty.addListener(new TimestampListener());

            // The controller registers itself as a property change listener of the registry only
            // once parameterController exists.
            DataRegistry.getInstance().addPropertyChangeListener(this);

            setProgressMessage(bundle.getString("appcontroller.progress.message3"));

            // initVoyageCharts creates voyageCharts and the tabs and charts of the voyages already
            // in the list, so it must run before anything looks up a chart.
            applicationInit.initVoyageCharts();

            HBox box2 = applicationInit.createVoyageSummaryHeader();

            applicationInit.createVoyageEditorHeader();

            selectedWaypointProperty.addListener(new SelectedWaypointListener());

            applicationInit.initChartPane(box2);

            applicationInit.bindMainMenuItems();

            applicationInit.bindVoyageButtons();

            applicationInit.configureTabs();

            // loadSpeedProfiles fills speedProfilesList before SpeedProfilesListener is attached,
            // so the initial profiles cause no voyage recalculation.
            applicationInit.loadSpeedProfiles();

            speedProfilesList.addListener(new SpeedProfilesListener());

            setProgressMessage(bundle.getString("appcontroller.progress.message4"));

            // The cursor follows the first matching rule: crosshair while adding waypoints or
            // starting a voyage, resize while wodActionIsActive is true and the map is not
            // dragged, move while dragging, resize while clipping, crosshair while the divider
            // toggle is on with fewer than two points, otherwise the default arrow. Dragging the
            // map in VOYAGE_MODUS with the divider on gives MOVE, because the dragging rule comes
            // first.
            mapStack.cursorProperty().bind(
                    Bindings.
                            when(weatherTabModusProperty.isEqualTo(WeatherTabMode.ADD_WPS)).
                            then(Cursor.CROSSHAIR).
                            otherwise(Bindings.
                                    when(weatherTabModusProperty.isEqualTo(WeatherTabMode.NEW_VOYAGE)).
                                    then(Cursor.CROSSHAIR).
                                    otherwise(Bindings.
                                            when(wodActionIsActive.and(myMapEventHandler.mapDragging.not())).
                                            then(Cursor.SE_RESIZE).
                                            otherwise(Bindings.
                                                    when(myMapEventHandler.mapDragging).
                                                    then(Cursor.MOVE).
                                                    otherwise(Bindings.
                                                            when(myMapEventHandler.mapClipping).
                                                            then(Cursor.SE_RESIZE).
                                                            otherwise(Bindings.
                                                                    when(dividerMode.selectedProperty().and(dividerSizeProperty.lessThan(2))).
                                                                    then(Cursor.CROSSHAIR).
                                                                    otherwise(Cursor.DEFAULT)))))));

            // The key handler and finishStartup run last, once menus, tabs and profiles exist;
            // finishStartup loads weather data and, in demo mode, the demo voyage.
            applicationInit.installKeyHandler(scene);

            applicationInit.finishStartup();

            // Without a timestamp, or with 0, the current time is used.
            if (timestampProperty.getValue() == null || timestampProperty.getValue() == 0) {
                timestampProperty.set(new Date().getTime());
            }

            // The stored offset is applied only now, after TimeZoneListener's dependencies exist,
            // so this set updates formats, labels and charts.
            if (propertiesJson.getValue("localtimeOffset") != null) {
                localTimeOffsetProperty.setValue((Double) propertiesJson.getValue("localtimeOffset"));
            }

            // The stored speed unit is applied before SpeedUnitListener is attached, so startup
            // causes no run of that listener; without the setting the unit stays kn.
            if (propertiesJson.getValue("speedUnit") != null) {
                speedUnitPropertyProperty.setValue((String) propertiesJson.getValue("speedUnit"));
            } else {
                speedUnitPropertyProperty.set("kn");
            }
            speedUnitPropertyProperty.addListener(new SpeedUnitListener());

            // From here on the loaded voyage follows the routing controller's selection and cannot
            // be set directly; code that clears it sets the selection instead, as LicenseListener
            // does.
            loadedVoyageProperty.bind(newRoutingController.selectedItemProperty());

            // The label update goes through Platform.runLater, so the map can publish a message
            // from any thread.
            map.getProgressMsg().addListener(new ChangeListener<String>() {
                public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
                    Platform.runLater(() -> {
                        setProgressMessage(newVal);
                    });
                }
            });

            // finishInit runs when the map turns initialised, and directly if it already is; its
            // initialized guard makes a second call harmless.
            map.getInitialised().addListener(new ChangeListener<Boolean>() {
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    if (newVal) {
                        Platform.runLater(() -> {
                            finishInit();
                        });
                    }
                }
            });
            if (map.getInitialised().getValue()) {
                Platform.runLater(() -> {
                    finishInit();
                });
            }
        }
    }

    /**
     * Every progress text is shown after a leading line break.
     */
    private void setProgressMessage(String text) {
        progressLabel.setText("\n" + text);
    }

    /**
     * Runs once. The initialized flag set here also lets LicenseListener act fully and lets
     * dataAdded show its info dialog from now on.
     */
    private void finishInit() {
        if (!initialized) {

            map.paint();

            if (splashPane != null) {
                mapStack.getChildren().remove(splashBorderPane);
            }

            stage.toFront();
            // the modal licence dialog shown right after the first show() resets the maximised state
            stage.setMaximized(true);

            initialized = true;

            // In demo mode the view jumps to the weather area at the end of startup.
            if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_DEMO) {
                actionZoomToWeather();
            }

            LogDispatcher.getInstance().log("Initialised", LogDispatcher.LogLevel.INFO);
        }
    }

    /**
     * Reacts to every change of userPosition: refreshes the forecast details, writes the position
     * text, and in point-placing states repaints the others layer. Its formatter is built once,
     * with the locale in use when the listener is created.
     */
    private final class MousePositionListener implements ChangeListener<Object> {

        MapLegendScales formatter = new MapLegendScales(bundle, locale);

        @Override
        public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
            updateForecastDetails();
            GeoPosition geoPos = userPosition.get();
            String localTimePrefix = null;

            String disp = null;
            if (geoPos != null) {
                disp = formatter.formatPosition(geoPos);
            } else {
                disp = "---";
            }
            mousePosition.setText(disp);

            // && binds tighter than ||, so the others layer repaints when a divider exists with
            // fewer than two points, or in ADD_WPS or NEW_VOYAGE mode; other mouse moves only
            // change text and details.
            if (dividerProperty.get() != null && dividerSizeProperty.get() < 2 || weatherTabModusProperty.get() != null && (weatherTabModusProperty.get() == WeatherTabMode.ADD_WPS || weatherTabModusProperty.get() == WeatherTabMode.NEW_VOYAGE)) {
                map.repaintOthers();
            }
        }

    }

    @FXML
    private void actionClose() {
        close();
    }

    /**
     * Returns false as soon as the user cancels for one unsaved voyage, which stops the close;
     * answers given for earlier voyages have already been carried out.
     */
    @Override
    protected boolean preClose() {
        ExitHandler enhancedExitHandler = new ExitHandler();
        return enhancedExitHandler.confirmUnsavedVoyages();
    }

    /**
     * Saving and stopping file logging are done by ExitHandler.shutdown.
     */
    @Override
    public void exit() {
        ExitHandler enhancedExitHandler = new ExitHandler();
        enhancedExitHandler.shutdown();
    }

    /**
     * Builds a GMT zone from the whole-hour part of the offset: 2.0 gives GMT+2:00, -5.0 gives
     * GMT-5:00 and 0 gives GMT+0:00. Minutes are always 00, and both date formats switch to the
     * zone.
     */
    private void setTimeZoneFormat() {
        int offset = localTimeOffsetProperty.getValue().intValue();
        TimeZone zone = TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset) + ":" + "00");
        sdf.setTimeZone(zone);
        sdfSystem.setTimeZone(zone);
    }

    /**
     * Copies the bundled demo archive, found next to the Placeholder class, into tempDir under the
     * same name and hands that copy to DataRegistry for asynchronous loading. Each call overwrites
     * the earlier copy, and failures are logged.
     */
    private void loadDemoWeather() {
        String fileName = "weather_demo_SEAMAN_PRO.zip";
        byte[] buffer = null;
        try (InputStream is = new Placeholder().getClass().getResourceAsStream(fileName)) {
            buffer = is.readAllBytes();
        } catch (Exception ex) {
            LogDispatcher.getInstance().log("Could not load demo weather", LogDispatcher.LogLevel.ERROR);
        }
        try (FileOutputStream fos = new FileOutputStream(tempDir.getPath() + fileSeparator + fileName)) {
            fos.write(buffer);
        } catch (Exception ex) {
            LogDispatcher.getInstance().log("Could not write tmp demo weather", LogDispatcher.LogLevel.ERROR);
        }
        DataRegistry.getInstance().loadFileAsync(new File(tempDir.getPath() + fileSeparator + fileName), null, false);
    }

    /**
     * Finds the list index of the current timestamp and updates the previous and next buttons and
     * the combo selection. With times [t0, t1, t2] and the timestamp at t2, index is 2, so
     * previous is enabled and next disabled. When the timestamp is not in the list, both buttons
     * are disabled only if the list is empty, and the combo selection is cleared.
     */
    private void updateTimestepProperties() {
        int index = -1;
        for (int i = 0; i < allTimestamps.size(); i++) {
            if (timestampProperty.getValue().longValue() == allTimestamps.get(i).longValue()) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            previous.disableProperty().set(allTimestamps.size() == 0);
            next.disableProperty().set(allTimestamps.size() == 0);
            // The listener is detached while the selection changes so that this programmatic
            // change is not handled as a user's choice, then attached again.
            if (timeSteps.getSelectionModel() != null && timeSteps.getSelectionModel().selectedItemProperty() != null && timestampChangeListener != null) {
                timeSteps.getSelectionModel().selectedItemProperty().removeListener(timestampChangeListener);
                timeSteps.getSelectionModel().clearSelection();
                timeSteps.getSelectionModel().selectedItemProperty().addListener(timestampChangeListener);
            }
        } else {
            previous.disableProperty().set(index == 0);
            next.disableProperty().set(index == allTimestamps.size() - 1);
            // The combo is reselected only when its selection differs from the timestamp, which
            // avoids needless selection events.
            if (timeSteps.getSelectionModel().getSelectedItem() == null || (timestampProperty.getValue().longValue() != timeSteps.getSelectionModel().getSelectedItem().getTimestamp().longValue())) {
                timeSteps.getSelectionModel().selectedItemProperty().removeListener(timestampChangeListener);
                timeSteps.getSelectionModel().select(index);
                timeSteps.getSelectionModel().selectedItemProperty().addListener(timestampChangeListener);
            }
        }
    }

    /**
     * Keeps map time, layers and controls in step with timestampProperty; the map gets the new
     * time before repainting, so the layers draw the new step.
     */
    private final class TimestampListener implements ChangeListener<Object> {

        @Override
        public void changed(final ObservableValue<?> ov, final Object t, final Object t1) {
            if (timestampProperty.getValue() != null) {
                LocalDateTime.ofInstant(Instant.ofEpochMilli(timestampProperty.getValue()), ZoneId.of("UT")).toLocalTime();
            }
            map.setTimestamp(timestampProperty.getValue());
            map.repaintWeatherData();
            map.repaintVoyages();
            updateTimestepProperties();
            updateForecastDetails();

        }
    }

    /**
     * Turning the toggle on with a loaded voyage and no selected waypoint selects the last
     * waypoint of its base route, then enters ADD_WPS; an empty route selects nothing. Turning it
     * off returns to voyage or weather-only mode by the voyage count.
     */
    @FXML
    private void actionToggleWPMode() {
        if (wpMode.isSelected()) {
            if (loadedVoyageProperty.get() != null && selectedWaypointProperty.get() == null) {
                int size = loadedVoyageProperty.get().getBaseRoute().getList().size();
                if (size > 0) {
                    selectedWaypointProperty.set(loadedVoyageProperty.get().getBaseRoute().getList().get(size - 1));
                }
            }
            weatherTabModusProperty.set(WeatherTabMode.ADD_WPS);
        } else {
            setWeatherTabModus();
        }
    }

    @FXML
    private void actionToggleDividerMode() {
    }

    /**
     * Saves an image of the map stack without its overlay boxes. HBox and VBox children are
     * removed while walking a copy of the child list, so the loop never changes the list it walks.
     * Snapshot data is switched on for the capture; afterwards the boxes are appended again in
     * their old relative order and snapshot data is switched off.
     */
    @FXML
    private void actionSnapshot() {
        ArrayList<Node> tmp = new ArrayList<>(mapStack.getChildren());
        ((MapLayerPane)map).setSnapShot(LOGO, 119, 119);
        for (Node node : tmp) {
            if (node instanceof HBox) {
                mapStack.getChildren().remove(node);
            }
            if (node instanceof VBox) {
                mapStack.getChildren().remove(node);
            }
        }
        map.showSnapshotData(true);
        snapShotOfNode(mapStack);
        for (Node node : tmp) {
            if (node instanceof HBox) {
                mapStack.getChildren().add(node);
            }
            if (node instanceof VBox) {
                mapStack.getChildren().add(node);
            }
        }
        map.showSnapshotData(false);
        map.paint();
    }
    
    /**
     * Renders the node, asks for a file with image.png suggested and writes it as PNG; a cancelled
     * choice writes nothing, and a write failure is only logged.
     */
    protected void snapShotOfNode(Node node) {
        WritableImage wi = node.snapshot(new SnapshotParameters(), null);
        FileChooser fc = new FileChooser();
        fc.setInitialFileName("image.png");
        File file = fc.showSaveDialog(stage);
        if (file != null) {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(wi, null), "png", file);
                LogDispatcher.getInstance().log("Chart image saved in " + file.getAbsolutePath(), LogDispatcher.LogLevel.INFO);
            } catch (IOException e) {
                LogDispatcher.getInstance().log("Saving image " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            }
        }
    }

    /**
     * Copies the toggle state into wodActionIsActive, which the cursor binding reads, and into the
     * handler's otherMapClipping.
     */
    @FXML
    private void actionToggleWod() {
        wodActionIsActive.set(wod.isSelected());
        myMapEventHandler.otherMapClipping.set(wod.isSelected());
    }

    @FXML
    private void actionToggleStreamLines() {
        toggleStreamLineVisibility();
    }

    /**
     * The current licence may be null in demo mode; it is passed on as it is, together with a new
     * formatter.
     */
    @FXML
    @Override
    protected void actionLoadCatalog() {
        actionLoadCatalog(licenseController.licenseProperty().get(), new MapLegendScales(bundle, locale));
    }

    /**
     * Any voyage in the list means VOYAGE_MODUS and none means WEATHER_ONLY, so this call always
     * leaves ADD_WPS and NEW_VOYAGE.
     */
    public void setWeatherTabModus() {
        if (newRoutingController.getVoyageList().getVoyages().size() > 0) {
            weatherTabModusProperty.set(WeatherTabMode.VOYAGE_MODUS);
        } else {
            weatherTabModusProperty.set(WeatherTabMode.WEATHER_ONLY);
        }
    }

    /**
     * Tabs are matched by identity to the voyage. The last matching tab is removed; the voyage
     * has already left the list, so its close request is not asked again.
     */
    private void removeVoyageComponents(Voyage voyage) {
        // The chart is taken out of the accordion before the map entry is dropped, since the
        // lookup needs that entry.
        detailsAccordion.getPanes().remove(voyageCharts.get(voyage));
        voyageCharts.remove(voyage);
        VoyageTab vTab = null;
        for (Tab tab : tabPane.getTabs()) {
            if (tab instanceof VoyageTab) {
                VoyageTab tmp2 = (VoyageTab) tab;
                if (tmp2.getVoyage() == voyage) {
                    vTab = tmp2;
                }
            }
        }
        if (vTab != null) {
            tabPane.getTabs().remove(vTab);
        }
    }

    /**
     * Creates the tab and the chart of one voyage, both sharing one report handler. The tab's
     * close request goes through closeVoyage, which consumes the event to keep the tab when the
     * close does not happen, and the tab refreshes each time it is selected.
     */
    private void addVoyageComponents(Voyage voyage) {
        
        EventHandler<ActionEvent> reportEventHandler = getReportHandler(voyage);
        
        VoyageTab tab = new VoyageTab(bundle, sdf, stylesheets, DLG_ICON, HELP_ICON, stage, voyage, (RouteVoyageController) newRoutingController, speedProfilesList, currentAvailable, reportEventHandler);
        tab.setOnCloseRequest(new EventHandler() {
            @Override
            public void handle(Event event) {
                closeVoyage(voyage, event);
            }
        });
        tabPane.getTabs().add(tab);
        tab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (true == newValue) {
                tab.refresh();
            }
        });
        TitledVoyageChart chart = new TitledVoyageChart(bundle, sdf, stylesheets, new MapLegendScales(bundle, locale), DLG_ICON, HELP_ICON, voyage, newRoutingController, detailsAccordion.widthProperty(), reportEventHandler);
        chart.getStyleClass().add("small-titled-pane");
        detailsAccordion.getPanes().add(chart);
        voyageCharts.put(voyage, chart);
        chart.setExpanded(false);
        // Every voyage update repaints the voyages on the map and refreshes the editor table while
        // it is open.
        voyage.updateCountProperty().addListener(new VoyageRepaintListener());
    }

    /**
     * The editor table refresh is skipped while the editor pane is collapsed; the expansion
     * listener from createVoyageEditorHeader refreshes it instead.
     */
    private final class VoyageRepaintListener implements ChangeListener {

        @Override
        public void changed(ObservableValue ov, Object t, Object t1) {
            map.repaintVoyages();
            if (activeVoyageEditor.isExpanded()) {
                voyageEditorTableView.refresh();
            }

        }
    }

    /**
     * First removes every entry that depends on the click, then adds entries by source and mode. A
     * right-click on a DEFAULT or REPORTED waypoint in VOYAGE_MODUS gives only edit and delete,
     * and one on the fixed forecast position only its removal. Otherwise the forecast and divider
     * entries come back, plus the map menu, the weather menu in WEATHER_ONLY and VOYAGE_MODUS, and
     * the voyage menu only in VOYAGE_MODUS; ADD_WPS and NEW_VOYAGE get no submenu.
     */
    @Override
    protected void adjustContextMenu(Object source) {
        boolean routeRelated = false;
        contextMenu.getItems().remove(voyageMenu);
        contextMenu.getItems().remove(this.mapMenu);
        contextMenu.getItems().remove(this.weatherMenu);
        contextMenu.getItems().remove(menuItemSetForecastPosition);
        contextMenu.getItems().remove(menuItemRemoveDivider);
        contextMenu.getItems().remove(menuItemEditWP);
        contextMenu.getItems().remove(menuItemDeleteVoyageWPItem);
        contextMenu.getItems().remove(menuItemRemoveForecastPosition);
        if (source != null) {
            if (source instanceof Waypoint && !isDividerPoint((Waypoint) source)) {
                Waypoint wp = (Waypoint) source;
                if (weatherTabModusProperty.get() == WeatherTabMode.VOYAGE_MODUS && (wp.getWpType() == Waypoint.WaypointType.DEFAULT || wp.getWpType() == Waypoint.WaypointType.REPORTED)) {
                    routeRelated = true;
                    contextMenu.getItems().add(menuItemEditWP);
                    contextMenu.getItems().add(menuItemDeleteVoyageWPItem);
                }
            } else if (source == forecastPositionProperty) {
                routeRelated = true;
                contextMenu.getItems().add(menuItemRemoveForecastPosition);
            }
        }
        if (!routeRelated) {
            this.contextMenu.getItems().add(menuItemSetForecastPosition);
            this.contextMenu.getItems().add(menuItemRemoveForecastPosition);
            this.contextMenu.getItems().add(menuItemRemoveDivider);
            if (weatherTabModusProperty.get() == WeatherTabMode.WEATHER_ONLY) {
                this.contextMenu.getItems().add(mapMenu);
                this.contextMenu.getItems().add(weatherMenu);
            } else if (weatherTabModusProperty.get() == WeatherTabMode.ROUTE_MODUS) {
                this.contextMenu.getItems().add(mapMenu);
            } else if (weatherTabModusProperty.get() == WeatherTabMode.VOYAGE_MODUS) {
                this.contextMenu.getItems().add(mapMenu);
                this.contextMenu.getItems().add(weatherMenu);
                this.contextMenu.getItems().add(voyageMenu);
            }
        }
    }

    /**
     * Builds the full menu only while the context menu is empty, so the submenus and their items
     * are created once; adjustContextMenu then trims it for each click.
     */
    @Override
    protected void composeContextMenu() {
        if (contextMenu.getItems().size() == 0) {
            this.contextMenu.getItems().add(menuItemSetForecastPosition);
            this.contextMenu.getItems().add(menuItemRemoveForecastPosition);
            this.contextMenu.getItems().add(menuItemRemoveDivider);

            mapMenu = new Menu(bundle.getString("menu.map"));
            weatherMenu = new Menu(bundle.getString("menu.weather"));
            voyageMenu = new Menu(bundle.getString("menu.voyage"));

            this.contextMenu.getItems().add(mapMenu);
            mapMenu.getItems().add(menuItemZoomToWeather);
            mapMenu.getItems().add(menuItemZoomToVoyage);
            mapMenu.getItems().add(menuItemZoomToWorld);
            this.contextMenu.getItems().add(weatherMenu);
            weatherMenu.getItems().add(menuItemOpenCatalog);
            weatherMenu.getItems().add(new SeparatorMenuItem());
            weatherMenu.getItems().add(menuItemPasteWeatherData);
            weatherMenu.getItems().add(menuItemRemoveWeatherData);

            this.contextMenu.getItems().add(voyageMenu);
            voyageMenu.getItems().add(menuItemAddVoyageWPItem);
            voyageMenu.getItems().add(menuItemDeleteVoyageWPItem);
            voyageMenu.getItems().add(new SeparatorMenuItem());
            voyageMenu.getItems().add(menuItemEditVoyageSettings);
            voyageMenu.getItems().add(menuItemEditSpeedProfile);
            voyageMenu.getItems().add(new SeparatorMenuItem());
            voyageMenu.getItems().add(menuItemSaveVoyage);
            voyageMenu.getItems().add(menuItemCloseVoyage);

            this.contextMenu.getItems().add(menuItemEditWP);
            this.contextMenu.getItems().add(menuItemDeleteVoyageWPItem);
        }
    }

    /**
     * An empty time-step list disables both step buttons; the combo gets a fixed preferred width.
     */
    @Override
    protected void customizeTimesteps() {
        next.disableProperty().set(timeSteps.getItems().size() == 0);
        previous.disableProperty().set(timeSteps.getItems().size() == 0);
        timeSteps.setPrefWidth(200);
    }

    /**
     * Runs after data has been added: rebuilds time steps and the parameter table, refreshes
     * details, source count, current flag and stream line toggle, and recalculates voyages.
     * Without voyages the first time step is selected. silent, or an unfinished startup,
     * suppresses the info dialog. In demo mode every voyage departs at the first entry of the
     * registry's time list and the timestamp jumps there; with times [t5, t9] that is t5.
     */
    @Override
    protected void dataAdded(boolean silent) {
        buildComboTimesteps();
        parameterController.updateParameterTable();
        updateForecastDetails();
        propertyNumberOfLoadedWeatherSources.set(DataRegistry.getInstance().getItems().size());
        currentAvailable.set(DataRegistry.getInstance().hasIndex(GridLocation.PARAM_CURRENT_DIRECTION));

        streamLines.setDisable(!DataRegistry.getInstance().hasIndex(GridLocation.PARAM_WIND_DIRECTION) || !DataRegistry.getInstance().hasIndex(GridLocation.PARAM_WIND_DIRECTION));
        updateVoyages();
        VoyageList voyageList = newRoutingController.getVoyageList();
        if (voyageList.getVoyages().size() == 0 && timeSteps.getItems().size() > 0) {
            timeSteps.getSelectionModel().selectFirst();
        }
        if (initialized && !silent) {
            (new AlertDlg(AlertType.INFORMATION, bundle, stylesheets, DLG_ICON, bundle.getString("appcontroller.importer.alert3.title"), bundle.getString("appcontroller.importer.alert3.header"), bundle.getString("appcontroller.importer.alert3.txt"), stage)).showAndWait();
        }
        if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
            try {
                if (DataRegistry.getInstance().getTimes().size() > 0) {
                    for (Voyage voyage : voyageList.getVoyages()) {
                        voyage.setDepartureTime(DataRegistry.getInstance().getTimes().get(0));
                        voyage.recalculate(bundle, sdf);
                        voyage.saveSnapshot();
                    }
                    long firstTs = DataRegistry.getInstance().getTimes().get(0);
                    timestampProperty.set(firstTs);
                }
                actionZoomToWeather();
            } catch (Exception e) {
                LogDispatcher.getInstance().log("Error setting demo voyage departure time: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            }
        }
    }

    /**
     * Recalculates every voyage in the list with the current bundle and date format, so each
     * reflects the changed data.
     */
    private void updateVoyages() {
        for (Voyage voyage : newRoutingController.getVoyageList().getVoyages()) {
            voyage.recalculate(bundle, sdf);
        }
    }

    /**
     * Same refresh as dataAdded, without the dialog, the time-step selection and the demo
     * handling.
     */
    @Override
    protected void dataRemoved() {
        buildComboTimesteps();
        parameterController.updateParameterTable();
        updateForecastDetails();
        propertyNumberOfLoadedWeatherSources.set(DataRegistry.getInstance().getItems().size());
        currentAvailable.set(DataRegistry.getInstance().hasIndex(GridLocation.PARAM_CURRENT_DIRECTION));

        streamLines.setDisable(!DataRegistry.getInstance().hasIndex(GridLocation.PARAM_WIND_DIRECTION) || !DataRegistry.getInstance().hasIndex(GridLocation.PARAM_WIND_DIRECTION));
        updateVoyages();
    }

    /**
     * Turns a screen rectangle into a geographic area and opens the request dialog. The size limit
     * comes from AppSettings.getMaxRetries in demo mode and from the licence otherwise.
     * NEXT_FORWARD opens the subscription dialog, whose response is read from a JsonObject filled
     * by handleRequest; only rc 200 with a file name loads the returned file. Errors close the
     * open dialog, and the toggle is reset in every case.
     */
    @Override
    protected void wod(double x0, double y0, double x1, double y1) {
        ArrayList<GeoPosition> area = getArea(x0, y0, x1, y1);
        WodDlg wodDlg = null;

        String uName = null;
        if (controllerUtil.getEmailSettings() != null) {
            uName = (String) controllerUtil.getEmailSettings().getValue("user");
        }
        License lic = null;

        Integer maxSize = null;
        if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
            maxSize = AppSettings.getInstance().getMaxRetries();
        } else {
            maxSize = licenseController.licenseProperty().get().getMaxWODFileSize();
        }

        try {
            wodDlg = new WodDlg(bundle, stylesheets, DLG_ICON, HELP_ICON, area, wodSettings, stage);
            MyParameterCheckBoxesPane parameterPaneWodDlg = new MyParameterCheckBoxesPane(bundle, stylesheets, wodDlg);
            wodDlg.load(stage, parameterPaneWodDlg, tempDir, fileSeparator, maxSize);

            Optional<ButtonType> answer = wodDlg.showAndWait();

            if (answer.get().getButtonData() == ButtonData.NEXT_FORWARD) {
                SubscriptionDlg request = null;
                try {
                    request = new SubscriptionDlg(bundle, sdf, stylesheets, DLG_ICON, HELP_ICON, false, stage, wodDlg.getRequest(), controllerUtil, speedProfilesList, null, true);
                    request.load(stage, tempDir, fileSeparator, controllerUtil.getLastRequestVia(), uName);
                    JsonObject response = new JsonObject();
                    controllerUtil.handleRequest(request, bundle.getString("request.wod.filename"), bundle.getString("request.wod.context"), stage, response);
                    if (response.getValue("rc") != null && response.getValue("file") != null) {
                        // rc is cast to Double and compared through intValue, so 200.0 matches.
                        if (((Double) response.getValue("rc")).intValue() == 200) {
                            saveAndLoadFile(new File((String) response.getValue("file")), true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogDispatcher.getInstance().log("Error loading subscription dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                    if (request != null) {
                        request.close();
                    }
                }
            }
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading wod dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            if (wodDlg != null) {
                wodDlg.close();
            }
        }
        wod.setSelected(false);

    }

    /**
     * Sends a catalog subscription request built from data through the same dialog and request
     * path as wod(); errors are logged and close the dialog.
     */
    @Override
    protected void subscribe(JsonObject data) {
        SubscriptionDlg request = null;
        String uName = null;
        if (controllerUtil.getEmailSettings() != null) {
            uName = (String) controllerUtil.getEmailSettings().getValue("user");
        }
        try {
            request = new SubscriptionDlg(bundle, sdf, stylesheets, DLG_ICON, HELP_ICON, false, stage, data, controllerUtil, speedProfilesList, null, false);
            request.load(stage, tempDir, fileSeparator, controllerUtil.getLastRequestVia(), uName);
            JsonObject response = new JsonObject();
            controllerUtil.handleRequest(request, bundle.getString("request.catalog.filename"), bundle.getString("request.catalog.context"), stage, response);
        } catch (Exception e) {
            e.printStackTrace();
            LogDispatcher.getInstance().log("Error loading subscription dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            if (request != null) {
                request.close();
            }
        }
    }

    /**
     * Every dropped file goes to SettingsImporter.importFile, which decides by name and content
     * what it is.
     */
    @Override
    protected void onDragDropped(File file) {
        new SettingsImporter().importFile(file);
    }

    /**
     * With the fixed forecast position cleared, the details follow the mouse position again.
     */
    @FXML
    private void actionRemoveFixedForecastPosition() {
        forecastPositionProperty.setValue(null);
    }

    @FXML
    private void actionConfiguration() {
        controllerUtil.setProfiles(speedProfilesList, null, stage);
    }

    /**
     * The map is repainted right after the load call.
     */
    @FXML
    private void actionLoadVoyage() {
        newRoutingController.loadVoyage();
        map.paint();
    }

    @FXML
    private void actionNewVoyage() {
        Route route = newRoutingController.newRoute();
        Voyage vo = newRoutingController.createItem(route);
        finishNewVoyage(vo);
    }

    /**
     * finishItem completes the voyage with the shared speed profiles; when the new voyage ends up
     * loaded, NEW_VOYAGE mode starts, whose listener explains the waypoint tool and selects it.
     */
    private void finishNewVoyage(Voyage vo) {
        if (vo != null) {
            newRoutingController.finishItem(sdf, vo, null, null, speedProfilesList, null, null, null, null);
        }
        if (loadedVoyageProperty.get() == vo) {
            weatherTabModusProperty.set(WeatherTabMode.NEW_VOYAGE);
        }
    }

    @Override
    @FXML
    protected void actionRestoreVoyage(ActionEvent t) {
        newRoutingController.restoreItem(loadedVoyageProperty.get(), bundle);
    }

    @Override
    @FXML
    protected void actionCloseVoyage() {
        closeVoyage(loadedVoyageProperty.get(), null);
    }

    @Override
    @FXML
    protected void actionSaveVoyage(ActionEvent t) {
        newRoutingController.saveVoyage(loadedVoyageProperty.get(), stage, bundle, stylesheets, HELP_ICON);
    }

    @Override
    @FXML
    protected void actionSaveVoyageAs(ActionEvent t) {
        Voyage voyage = loadedVoyageProperty.get();
        if (voyage != null) {
            // Without a file the save asks for one; a cancelled choice keeps the old file.
            File file = voyage.getFile();
            voyage.setFile(null);
            newRoutingController.saveVoyage(voyage, stage, bundle, stylesheets, HELP_ICON);
            if (voyage.getFile() == null) {
                voyage.setFile(file);
            }
        }
    }

    /**
     * Expanding sizes the table at 40 pixels per waypoint plus one more row: 5 waypoints give 40 *
     * 6 = 240. Shrinking fixes it at 240. Minimum, preferred and maximum heights are set together
     * so layout cannot change the height. Expanding needs a loaded voyage.
     */
    @FXML
    private void actionSetVoyageTableHeight() {
        if (( (ImageView) voyageTableHeightButton.getGraphic()) == imageViewOpen) {
            int gridHeight = 40*(loadedVoyageProperty.get().getBaseRoute().getList().size()+1);
            voyageEditorTableView.setPrefHeight(gridHeight);
            voyageEditorTableView.setMinHeight(gridHeight);
            voyageEditorTableView.setMaxHeight(gridHeight);
            voyageTableHeightButton.setGraphic(imageViewClose);
            voyageTableHeightButton.setTooltip(new Tooltip(bundle.getString("tooltip.voyage.editor.minimize")));
        } else {
            int gridHeight = 240;
            voyageEditorTableView.setMinHeight(gridHeight);
            voyageEditorTableView.setPrefHeight(gridHeight);
            voyageEditorTableView.setMaxHeight(gridHeight);
            voyageTableHeightButton.setGraphic(imageViewOpen);
            voyageTableHeightButton.setTooltip(new Tooltip(bundle.getString("tooltip.voyage.editor.maximize")));
        }
    }

    /**
     * The dialog edits a copy made from the voyage's JSON, so cancelling leaves the voyage
     * untouched; only on OK does updateVoyageData write the result into the real voyage.
     */
    @Override
    @FXML
    protected void actionEditVoyageSettings() {
        Voyage voyage = loadedVoyageProperty.get();
        if (voyage != null) {
            Voyage dialogVoyage = new Voyage(voyage.toJsonObject(), true);
            VoyageFinishDlg voyageFinishDlg = new VoyageFinishDlg(bundle, sdf, stylesheets, stage, DLG_ICON, HELP_ICON, speedProfilesList, null, dialogVoyage);
            Optional<ButtonType> result = voyageFinishDlg.showAndWait();
            if (voyageFinishDlg.resultIsOk(result)) {
                voyageFinishDlg.setVoyage(voyage);
                voyageFinishDlg.updateVoyageData();
            }
        }
    }

    /**
     * Only the first profile is edited, and it must be a WindWaveSpeedProfile. The edited profile
     * keeps the old name and the old deletable and editable flags.
     */
    @Override
    @FXML
    protected void actionEditSpeedProfiles() {
        if (speedProfilesList.size() > 0) {
            WindWaveSpeedProfile speedProfile = (WindWaveSpeedProfile) speedProfilesList.get(0);
            SpeedProfileEditorDlg speedProfileEditorDlg = new SpeedProfileEditorDlg(bundle, stylesheets, DLG_ICON, HELP_ICON, speedProfile, false, stage);
            Optional<ButtonType> result = speedProfileEditorDlg.showAndWait();
            if (result.get().getButtonData() == ButtonData.OK_DONE) {
                WindWaveSpeedProfile newProfile = speedProfileEditorDlg.getNewProfile();
                newProfile.setName(speedProfile.getName());
                newProfile.setDeletable(speedProfile.isDeletable());
                newProfile.setEditable(speedProfile.isEditable());
                // The profile is removed before its replacement is added, so the list never holds
                // both. The replacement's JSON also becomes the AppSettings.getSpeedProfileJson profile
                // that demo mode and loadSpeedProfiles fall back to.
                speedProfilesList.remove(speedProfile);
                AppSettings.getInstance().setSpeedProfileJson(newProfile.asJSONObject().toJsonString());
                speedProfilesList.add(newProfile);
            }
        }
    }

    /**
     * Replaces all profiles with the one read from a JSON file. clear yields a change without
     * added items, so only the following add triggers the recalculation in SpeedProfilesListener.
     * A read or parse failure shows an error dialog and leaves the list as it was, because clear
     * comes after parsing.
     */
    @FXML
    protected void actionImportSpeedProfiles() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(bundle.getString("dlg.route.import.title"));
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("*.json", "*.json");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            try {
                String content = new FileStorage().readFile(file.getPath(), "reading import speed profile");
                JsonObject jsonObject = new JsonObject(content);
                WindWaveSpeedProfile speedProfile = new WindWaveSpeedProfile(jsonObject);
                speedProfilesList.clear();
                AppSettings.getInstance().setSpeedProfileJson(speedProfile.asJSONObject().toJsonString());
                speedProfilesList.add(speedProfile);
                AlertDlg dlg = new AlertDlg(Alert.AlertType.INFORMATION, bundle, stylesheets, DLG_ICON, "Speed profile import", "Profile successfully imported.", "Name: " + speedProfile.getName(), stage);
                dlg.showAndWait();
            } catch (Exception e) {
                AlertDlg dlg = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, DLG_ICON, "Speed profile import", "Profile import failed.", "File does not contain a valid speed profile.", stage);
                dlg.showAndWait();
                LogDispatcher.getInstance().log("Error reading import speed profile file: " + e.getClass() + ": " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            }
        }
    }

    @FXML
    private void actionRequestLicense() {
        licenseController.requestLicense(stage);
    }

    @FXML
    private void actionImportLicense() {
        licenseController.chooseLicenseFile(stage);
    }

    @FXML
    private void actionHelp() {
        HelpBrowser.getInstance().open(null);
    }

    /**
     * The manual's file name ends with the current language code, such as _de.pdf.
     */
    @FXML
    private void actionManual() {
        showManual("SEAMANPRO_manual_" + locale.getLanguage() + ".pdf");
    }

    private void showManual(String fileName) {
        // Desktop.open called on the FX thread blocks the whole program (GTK on Linux), so the
        // manual is copied and opened on a thread of its own.
        new Thread(() -> {
            try {
                String path = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getManualsDirName() + fileSeparator;
                File f = new File(path + fileName);
                // The manual is copied from the classpath only when no copy exists in the manuals
                // directory; an existing file is opened as it is.
                if (!f.exists()) {
                    FileStorage storage = new FileStorage();
                    storage.copyResource("/de/lorveria/viewer/application/manuals/" + fileName, f.getAbsolutePath());
                }
                Desktop.getDesktop().open(f);

            } catch (Exception e) {
                LogDispatcher.getInstance().log(e.getMessage(), LogDispatcher.LogLevel.ERROR);
                // The error dialog must be built on the FX thread, hence runLater from this worker
                // thread.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(bundle.getString("appcontroller.manual.alert.title"));
                    alert.setHeaderText(bundle.getString("appcontroller.manual.alert.header"));
                    alert.setContentText(bundle.getString("appcontroller.manual.alert.txt") + " " + e.getMessage());
                    alert.showAndWait();
                });
            }
        }).start();
    }

    /**
     * The About dialog receives the log path, licence data, settings and the profile controller.
     */
    @FXML
    private void actionAbout() {
        String logFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getLogFile();
        AboutDlg aboutDlg = new AboutDlg(bundle, stylesheets, logFilePath, controllerUtil.installationHashProperty().get(), controllerUtil.getShortTitleProperty(), sdf, licenseController.licenseProperty(), licenseController.getLicenses(), gribSettings, wodSettings, DLG_ICON, HELP_ICON, stage, controllerUtil);
        aboutDlg.showAndWait();
    }

    @FXML
    private void actionLinkBoating() {
        final String url = BOATING_URL;
        try {
            if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("xdg-open " + url);
            }
        } catch (IOException e) {
            // An IOException shows an alert naming the address; a URISyntaxException below is only
            // logged.
            LogDispatcher.getInstance().log("Error browsing (IOException)'" + url + "'", LogDispatcher.LogLevel.ERROR);
            String aTitle = bundle.getString("dlg.common.shop.action.alert.title");
            String aHeader = MessageFormat.format(bundle.getString("dlg.common.shop.action.alert.header"), url);
            String aMsg = MessageFormat.format(bundle.getString("dlg.common.shop.action.alert.txt"), url);
            (new AlertDlg(AlertType.ERROR, bundle, stylesheets, DLG_ICON, aTitle, aHeader, aMsg, stage)).showAndWait();
        } catch (URISyntaxException e) {
            LogDispatcher.getInstance().log("Error browsing (URISyntaxException)'" + url + "'", LogDispatcher.LogLevel.ERROR);
        }
    }

    private void actionSetDefaultParameters() {
        parameterController.setDefaultParameters();
    }

    @Override
    protected void editReportedWP(Waypoint wp) {

    }

    /**
     * Shows the edit dialog until it is cancelled or returns a waypoint; an OK without one shows
     * it again. Only name, coordinate, leg type and idle time are copied into the edited waypoint.
     */
    @Override
    protected void editWP(Waypoint wp) {
        EditWPDlg editWPDlg = new EditWPDlg(bundle, stylesheets, DLG_ICON, HELP_ICON, wp, loadedVoyageProperty.get(), null, stage, false);
        Optional<ButtonType> result = editWPDlg.showAndWait();
        while (editWPDlg.resultIsOk(result)) {
            Waypoint wp2 = editWPDlg.getWP();
            if (wp2 != null) {
                wp.setName(wp2.getName());
                wp.setCoordinate(wp2.getCoordinate());
                wp.setLegType(wp2.getLegType());
                wp.setIdleTime(wp2.getIdleTime());
                break;
            } else {
                result = editWPDlg.showAndWait();
            }
        }
    }

    /**
     * Fills the detail labels for the fixed forecast position, or the mouse position when none is
     * fixed. Inside the extended bounds, data is loaded from the item covering the current time,
     * with the land mask result; the meteograms are configured and run on the FX thread while
     * chartPane is expanded. With no item the report data and meteograms are cleared. Without any
     * position the labels keep their previous text.
     */
    private void updateForecastDetails() {
        MapLegendScales formatter = new MapLegendScales(bundle, locale);
        GeoPosition geoPos = userPosition.get();
        if (forecastPositionProperty.getValue() != null) {
            geoPos = forecastPositionProperty.getValue();
        }

        String posDisp = null;

        if (geoPos != null) {
            posDisp = formatter.formatPosition(geoPos);
        }

        updateDetailsPaneTitle(posDisp);

        ValueLoader rd = null;
        if (geoPos != null) {
            rd = new ValueLoader(geoPos);
            if (geoPos.isWithinExtendedBounds()) {
                boolean isLand = map.getLandMask().containsPoint(geoPos);
                GribSource item = null;
                if (timestampProperty.getValue() != null && (item = dataService.findItemAt(timestampProperty.getValue(), geoPos)) != null) {
                    rd.load(geoPos, isLand, item, timestampProperty.getValue());
                    pointForecastReportData.set(rd);
                    if (chartPane.isExpanded()) {
                        meteogram1.configure(item, geoPos, isLand, timestampProperty.getValue());
                        // ChartSeriesUpdater is passed to Platform.runLater as a Runnable, so each
                        // configured meteogram redraws later on the FX thread.
                        Platform.runLater(meteogram1);
                        meteogram2.configure(item, geoPos, isLand, timestampProperty.getValue());
                        Platform.runLater(meteogram2);
                        meteogram3.configure(item, geoPos, isLand, timestampProperty.getValue());
                        Platform.runLater(meteogram3);
                    }
                } else {
                    pointForecastReportData.set(null);
                    meteogram1.clearData();
                    meteogram2.clearData();
                    meteogram3.clearData();
                }
            }
        }

        boolean stripNL = true;

        if (rd != null) {
            // Each formatted value is written through setParameterValue into the property that
            // bindMeteogramLabels bound to its label.
            setParameterValue(airTemperatureAtMousePosition, formatter.formatTemperature(rd, stripNL), "---");
            setParameterValue(precipitationAtMousePosition, formatter.formatRain(rd, stripNL), "---");
            setParameterValue(windSpeedAtMousePosition, formatter.formatWindSpeed(rd, stripNL), "---");
            setParameterValue(windDirectionAtMousePosition, formatter.formatWindDirection(rd, stripNL), "---");
            setParameterValue(pressureAtMousePosition, formatter.formatPressure(rd, stripNL), "---");
            setParameterValue(h500hPaAtMousePosition, formatter.formatGeopotential500(rd, stripNL), "---");
            setParameterValue(gustAtMousePosition, formatter.formatGust(rd, stripNL), "---");
            setParameterValue(currentDirectionAtMousePosition, formatter.formatCurrentDirection(rd, stripNL), "---");
            setParameterValue(currentSpeedAtMousePosition, formatter.formatCurrentSpeed(rd, stripNL), "---");
            setParameterValue(cloudCoverAtMousePosition, formatter.formatCloudCover(rd, stripNL), "---");
            setParameterValue(effectiveWaveAtMousePosition, formatter.formatEffectiveWave(rd, stripNL), "---");
            setParameterValue(effectiveWavePeriodAtMousePosition, formatter.formatPeriod(rd, stripNL), "---");
            setParameterValue(swellAtMousePosition, formatter.formatSwellDescription(rd, stripNL), "---");
            setParameterValue(windSeaAtMousePosition, formatter.formatWaveDirection(rd, stripNL), "---");
            setParameterValue(visibilityAtMousePosition, formatter.formatVisibility(rd, stripNL), "---");
            setParameterValue(iceConcentrationAtPosition, formatter.formatIceConcentration(rd, stripNL), "---");
            setParameterValue(sstAtPosition, formatter.formatSeaSurfaceTemperature(rd, stripNL), "---");
            // A null icon name leaves the weather sign label with three dashes and no graphic.
            String swi = formatter.getWeatherIconNameFor(rd);
            showSignWeatherLabelImage(swi);
        }
    }

    private void showSignWeatherLabelImage(String signWeatherFilename) {
        if (signWeatherFilename != null) {
            ImageView signWeatherImageView = getImageView(signWeatherFilename);
            signWeatherLabel.setGraphic(signWeatherImageView);
            signWeatherLabel.textProperty().set("");
        } else {
            signWeatherLabel.setGraphic(null);
            signWeatherLabel.textProperty().set("---");
        }
    }

    /**
     * Loads an icon from the weather3 image folder on first use and caches it under its file name.
     */
    private ImageView getImageView(String signWeatherFilename) {
        ImageView signWeatherImageView = imageViewsForSignWeatherLabel.get(signWeatherFilename);
        if (signWeatherImageView == null) {
            String signWeatherImagePath = "/de/lorveria/viewer/resources/images/weather3/" + signWeatherFilename;
            String signWeatherImageString = getClass().getResource(signWeatherImagePath).toString();
            signWeatherImageView = new ImageView(new Image(signWeatherImageString));
            imageViewsForSignWeatherLabel.put(signWeatherFilename, signWeatherImageView);
        }
        return signWeatherImageView;
    }

    /**
     * Both title updates do nothing while no voyage is loaded, so the labels keep the last name.
     */
    void updateVoyageEditorTitle() {
        if (loadedVoyageProperty.getValue() != null) {
            String name = loadedVoyageProperty.getValue().getName();
            currentVoyageNameLabelEditor.setText(name);
        }
    }

    void updateVoyageSummaryTitle() {
        if (loadedVoyageProperty.getValue() != null) {
            Voyage voyage = loadedVoyageProperty.getValue();

            currentVoyageNameLabel.setText(voyage.getName());
        }
    }

    /**
     * Demo mode disables loading weather or voyages and saving. Otherwise the save items follow
     * the voyage's savedProperty or, without a voyage, stay disabled.
     */
    private void updateDisabledProperties() {
        wxButton.setDisable(AppSettings.getInstance().getProduct() == ProductType.SP_DEMO);
        loadVoyage.setDisable(AppSettings.getInstance().getProduct() == ProductType.SP_DEMO);
        catalogButton.setDisable(false);
        Voyage voyage = loadedVoyageProperty.get();

        // Binding to a property that is always true keeps a control disabled while its disable
        // property stays bound, so a later bind call simply replaces it.
        SimpleBooleanProperty alwaysTrueProperty = new SimpleBooleanProperty(true);

        if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
            mainMenuItemLoadWeatherData.setDisable(true);
            // A bound property cannot be set, so it is unbound before setDisable.
            mainMenuItemRemoveWeatherData.disableProperty().unbind();
            mainMenuItemRemoveWeatherData.setDisable(true);
            mainMenuItemLoadVoyage.setDisable(true);
            // The context menu items are handled only when menuItemNewRoute is not null.
            if (menuItemNewRoute != null) {
                menuItemSaveRoute.disableProperty().bind(alwaysTrueProperty);
                menuItemSaveRouteAs.disableProperty().unbind();
                menuItemSaveRouteAs.setDisable(true);
                menuItemSaveVoyage.disableProperty().bind(alwaysTrueProperty);
                menuItemSaveVoyageAs.disableProperty().unbind();
                menuItemSaveVoyageAs.setDisable(true);
                // The paste item's state is set each time its parent menu opens: always disabled
                // in demo mode, otherwise enabled only when the system clipboard holds files.
                menuItemPasteWeatherData.getParentMenu().setOnShowing(e -> {
                    menuItemPasteWeatherData.setDisable(true);
                });
                menuItemRemoveWeatherData.disableProperty().unbind();
                menuItemRemoveWeatherData.setDisable(true);
            }
            saveVoyageButton.disableProperty().bind(alwaysTrueProperty);
            if (voyage != null) {
                restoreVoyageButton.disableProperty().bind(voyage.savedProperty());
            } else {
                restoreVoyageButton.disableProperty().bind(alwaysTrueProperty);
            }
        } else {
            mainMenuItemLoadWeatherData.setDisable(false);
            mainMenuItemRemoveWeatherData.disableProperty().bind(propertyNoWeatherDataLoaded);
            mainMenuItemLoadVoyage.setDisable(false);
            if (menuItemNewRoute != null) {
                if (voyage != null) {
                    menuItemSaveRoute.disableProperty().bind(voyage.savedProperty());
                    menuItemSaveVoyage.disableProperty().bind(voyage.savedProperty());
                    menuItemRestoreVoyage.disableProperty().bind(voyage.savedProperty());
                } else {
                    menuItemSaveRoute.disableProperty().bind(alwaysTrueProperty);
                    menuItemSaveVoyage.disableProperty().bind(alwaysTrueProperty);
                    menuItemRestoreVoyage.disableProperty().bind(alwaysTrueProperty);
                }
                menuItemSaveRouteAs.disableProperty().bind(loadedRouteProperty.isNull());
                menuItemSaveVoyageAs.disableProperty().bind(loadedVoyageProperty.isNull());
                menuItemPasteWeatherData.getParentMenu().setOnShowing(e -> {
                    menuItemPasteWeatherData.setDisable(!Clipboard.getSystemClipboard().hasFiles());
                });
                menuItemRemoveWeatherData.disableProperty().bind(propertyNoWeatherDataLoaded);
            }
            if (voyage != null) {
                saveVoyageButton.disableProperty().bind(voyage.savedProperty());
                restoreVoyageButton.disableProperty().bind(voyage.savedProperty());
            } else {
                saveVoyageButton.disableProperty().bind(alwaysTrueProperty);
                restoreVoyageButton.disableProperty().bind(alwaysTrueProperty);
            }
        }
    }

    protected void closeVoyage(Voyage voyage, Event event) {
        boolean continueWork = true;
        // Only non-demo voyages whose savedProperty is false get the prompt. The same flag, when
        // true, disables the save and restore buttons. YES saves, NO resets the view to the stored
        // voyage, and any other answer cancels.
        if (AppSettings.getInstance().getProduct() != ProductType.SP_DEMO && !voyage.savedProperty().get()) {
            ConfirmationDlg alert = new ConfirmationDlg(Alert.AlertType.CONFIRMATION, bundle, stylesheets, DLG_ICON, bundle.getString("application.unsaved.voyage.alert.title"), MessageFormat.format(bundle.getString("application.unsaved.voyage.alert.header"), voyage.getName()), bundle.getString("application.unsaved.voyage.alert.txt"), stage);
            Optional<ButtonType> answer = alert.showAndWait();
            if (answer.get().getButtonData() == ButtonBar.ButtonData.YES) {
                newRoutingController.saveVoyage(voyage, stage, bundle, stylesheets, HELP_ICON);
                // A save that failed or was cancelled keeps the voyage open.
                continueWork = voyage.savedProperty().get();
            } else if (answer.get().getButtonData() == ButtonBar.ButtonData.NO) {
                newRoutingController.restoreItem(voyage, bundle);
            } else {
                continueWork = false;
            }
        }
        // removeItem is tried only when continueWork is true. The close event is consumed, which
        // keeps the tab open, when continueWork is false or removeItem returns false; calls from
        // the menu pass no event.
        if ((!continueWork || !newRoutingController.removeItem(voyage)) && event != null) {
            event.consume();
        }
    }

    @Override
    protected void departureReport() {
        
    }
    
    /**
     * Returns a handler that builds its report source when clicked. A Voyage is used as it is; a
     * property holding a ValueLoader becomes a list of calculated waypoints, one per loaded time
     * in ascending order, each carrying the values at the loader's location. The configuration
     * dialog then chooses between an info box and a table.
     */
    private EventHandler<ActionEvent> getReportHandler(Object source) {
               
        return event -> {
            Object report = null;
            
            if (source instanceof Voyage) {
                report = source;
            } else if (source instanceof ObjectProperty) {
                // The property is read when the handler runs, so the latest point forecast is
                // used.
                Object oop = ((ObjectProperty) source).get();
                if (oop instanceof ValueLoader) {
                    ValueLoader loader = (ValueLoader)oop;
                    
                    Vector<Long> allTimes = DataRegistry.getInstance().getTimes();
                    Collections.sort(allTimes);
                    
                    ObservableList<FeaturedWaypoint> fwpList = FXCollections.observableArrayList();
                    
                    // Without a location or loaded times report stays null and no dialog opens.
                    if (loader.getLocation() != null && allTimes.size() > 0) {
                        for (int i = 0; i < allTimes.size(); i++) {
                            Long timestamp = allTimes.get(i);
                            ValueLoader vl = new ValueLoader(loader.getLocation());
                            vl.load(loader.getLocation(), loader.isFiltered(), DataRegistry.getInstance().findItemAt(timestamp, loader.getLocation()), timestamp);
                            FeaturedWaypoint fwp = new FeaturedWaypoint(Waypoint.WaypointType.CALCULATED, null, loader.getLocation(), GeoConstants.RouteType.GC, timestamp);
                            ArrayList<Float> wpData = vl.getValues();
                            // Value index j is used as the parameter index; null values are left
                            // unset.
                            for (int j = 0; j < wpData.size(); j++) {
                                if (wpData.get(j) != null) {
                                    fwp.getData().setFloatValue(fwp.getTimestamp(), j, wpData.get(j).floatValue(), 0L);
                                }
                            }
                            
                            fwpList.add(fwp);
                        }   
                        report = fwpList;
                    }

                }
            }
            
            if (report != null) {
                MyParameterCheckBoxesPane parameterPane = new MyParameterCheckBoxesPane(bundle, stylesheets, null);
                ReportConfigurationDlg reportConfiguration = new ReportConfigurationDlg(bundle, stylesheets, sdf, DLG_ICON, HELP_ICON, report, parameterPane, stage);
                Optional<ButtonType> result = reportConfiguration.showAndWait();
                // The configuration dialog opens again when OK yields no configuration or a target
                // other than info box or table; showing a report or cancelling ends the loop.
                while (reportConfiguration.resultIsOk(result)) {
                    JsonObject data = reportConfiguration.getReportConfiguration();
                    if (data != null) {
                        final Object copyOrWrapper;
                        ReportTarget target = reportConfiguration.getTarget();
                        MapLegendScales scales = new MapLegendScales(bundle, locale);
                        // A voyage report is calculated on a copy of the voyage with the chosen
                        // timeStep. The voyage on screen keeps its own calculation interval.
                        if (source instanceof Voyage) {
                            Voyage copy = new Voyage(((Voyage) report).toJsonObject(), true);
                            copy.setCalculationInterval( ((Double)data.getValue("timeStep"))
                                .doubleValue() );
                            copy.recalculate(bundle, sdf);

                             copyOrWrapper = copy;
                        } else {
                             copyOrWrapper = report;
                        }
                        if (target == ReportTarget.INFO_BOX) {
                            (new InfoBox(bundle, stylesheets, scales, DLG_ICON, HELP_ICON, copyOrWrapper, data, stage)).showAndWait();
                            break;
                        } else if (target == ReportTarget.TABLE) {
                            // A voyage shows its calculated route, a point forecast its waypoint per
                            // loaded time from the chosen start to the chosen end, both included.
                            Route route = report instanceof Voyage ? ((Voyage)copyOrWrapper).getRoute() : null;
                            ObservableList<Waypoint> rows = route != null ? route.getList() : FXCollections.observableArrayList(((ObservableList<Waypoint>) report).filtered(
                                    w -> ((FeaturedWaypoint) w).getTimestamp() >= (Long) data.getValue(ReportGenerator.START_TIME_KEY)
                                            && ((FeaturedWaypoint) w).getTimestamp() <= (Long) data.getValue(ReportGenerator.END_TIME_KEY)));
                            ReportDlg reportTable = new ReportDlg(bundle, stylesheets, scales, sdf, null, DLG_ICON, HELP_ICON, PRINT_ICON, copyOrWrapper, data, stage);
                            VoyageTableView table = new VoyageTableView(stage, bundle, stylesheets, scales, sdf, DLG_ICON, HELP_ICON, reportTable.getTableView(), rows, route, currentAvailable);
                            table.applyParameters(data, currentAvailable);
                            reportTable.adaptWidth();
                            reportTable.showAndWait();
                            break;
                        }
                    }
                    result = reportConfiguration.showAndWait();
                }
            }
        };

    }
    
    /**
     * Groups the close-time steps: the confirmation before closing and the saving at exit.
     */
    private final class ExitHandler {
        
        /**
         * Asks about each unsaved voyage in list order. YES saves and moves on to the next voyage,
         * NO restores it, and any other answer returns false at once.
         */
        private boolean confirmUnsavedVoyages() {
            for (Voyage voyage : newRoutingController.getVoyageList().getVoyages()) {
                if (!voyage.savedProperty().get()) {
                    ConfirmationDlg alert = new ConfirmationDlg(Alert.AlertType.CONFIRMATION, bundle, stylesheets, DLG_ICON, bundle.getString("application.unsaved.voyage.alert.title"), MessageFormat.format(bundle.getString("application.unsaved.voyage.alert.header"), voyage.getName()), bundle.getString("application.unsaved.voyage.alert.txt"), stage);
                    Optional<ButtonType> answer = alert.showAndWait();
                    if (answer.get().getButtonData() == ButtonBar.ButtonData.YES) {
                        newRoutingController.saveVoyage(voyage, stage, bundle, stylesheets, HELP_ICON);
                    } else if (answer.get().getButtonData() == ButtonBar.ButtonData.NO) {
                        newRoutingController.restoreItem(voyage, bundle);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
     
        /**
         * Settings, profiles and voyages are written only for a known non-demo product. The
         * farewell is logged before the file listener stops, so it still reaches the log file.
         */
        public void shutdown() {
            if (AppSettings.getInstance().getProduct() != null && AppSettings.getInstance().getProduct() != ProductType.SP_DEMO) {
                saveUserSettings();
                saveSpeedProfiles();
                ((RouteVoyageController) newRoutingController).saveVoyages();
            }
            LogDispatcher.getInstance().log("Bye.", LogDispatcher.LogLevel.INFO);
            if (fileLogListener != null) {
                fileLogListener.exit();
            }
        }

        /**
         * Wraps all profiles in a speedProfiles array; an empty list writes nothing, leaving any
         * older file in place.
         */
        private void saveSpeedProfiles() {
            JsonObject speedProfiles = new JsonObject();
            JsonArray speedProfilesArray = new JsonArray();
            for (SpeedProfile speedProfile : speedProfilesList) {
                speedProfilesArray.getValues().add(speedProfile.asJSONObject());
            }
            speedProfiles.putValue("speedProfiles", speedProfilesArray);
            if (speedProfilesList.size() > 0) {
                new FileStorage().writeFile(getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getSpeedProfilesFile(), speedProfiles.toJsonString(), "speed profiles");
            }
        }

        /**
         * Builds the user settings JSON: map state with the enabled grid, line and area parameter
         * ids, the URLs of all loaded weather sources, the e-mail settings, the wod size limit and
         * the selected route index, then writes it to userSettingsFullPath. loadUserSettings,
         * applyParameterSettings and loadWeatherFiles read these keys at the next start.
         */
        private void saveUserSettings() {
            if (userSettingsFullPath != null) {
                // store settings
                JsonObject properties = new JsonObject();
                JsonObject mapProperties = weatherMapCalculator.getState();
                properties.putValue("map", mapProperties);
                JsonArray gridParameter = new JsonArray();
                JsonArray lineParameter = new JsonArray();
                JsonArray areaParameter = new JsonArray();
                for (AbstractTableParameter parameter : parameterController.getParameterTableList()) {
                    TableParameter tableParameter = (TableParameter) parameter;
                    if (parameter.gridStateProperty != null && parameter.gridStateProperty.get().setting.get()) {
                        // Ids are stored as Doubles, which is how applyParameterSettings reads
                        // them back.
                        gridParameter.getValues().add(new Double(tableParameter.parameterId.doubleValue()));
                    }
                    if (parameter.linesStateProperty != null && parameter.linesStateProperty.get().setting.get()) {
                        lineParameter.getValues().add(new Double(tableParameter.parameterId.doubleValue()));
                    }
                    if (parameter.areasStateProperty != null && parameter.areasStateProperty.get().setting.get()) {
                        areaParameter.getValues().add(new Double(tableParameter.parameterId.doubleValue()));
                    }
                }
                JsonObject paraMeters = new JsonObject();
                paraMeters.putValue("grid", gridParameter);
                paraMeters.putValue("lines", lineParameter);
                paraMeters.putValue("areas", areaParameter);
                // The parameter lists sit inside the map object, under map.parameters, where
                // applyParameterSettings looks for them.
                mapProperties.putValue("parameters", paraMeters);
                Vector<GribSource> allItems = DataRegistry.getInstance().getItems();
                JsonArray allSources = new JsonArray();
                properties.putValue("data", allSources);
                for (int i = 0; i < allItems.size(); i++) {
                    // Each source is stored as its URL string; loadWeatherFiles turns it back into
                    // a file.
                    allSources.getValues().add(allItems.get(i).getUrl().toString());
                }

                controllerUtil.storeSettings(properties);
                JsonObject emailSettings = controllerUtil.getEmailSettings();

                // A password is stored encrypted, with a crypted flag; if encryption fails both
                // keys are removed, so no password is written.
                if (emailSettings.getValue("passw") != null) {
                    String passw = (String) emailSettings.getValue("passw");
                    try {
                        passw = controllerUtil.encrypt(passw);
                        emailSettings.putValue("passw", passw);
                        emailSettings.putValue("crypted", true);
                    } catch (Exception e) {
                        emailSettings.removeValue("passw");
                        emailSettings.removeValue("crypted");
                        LogDispatcher.getInstance().log("Error storing email password", LogDispatcher.LogLevel.ERROR);
                    }
                }
                properties.putValue("email", emailSettings);
                // The wod size limit is carried over from wodSettings, where loadUserSettings
                // placed it from the previous settings.
                if (wodSettings != null && wodSettings.getValue("wod.maxallowedsize") != null) {
                    properties.putValue("wod.maxallowedsize", wodSettings.getValue("wod.maxallowedsize"));
                }

                //voyage routing
                JsonObject routing = new JsonObject();
                properties.putValue("routing", routing);
                // selectedTemplate is -1 when no route is loaded or the loaded route is not in the
                // route list.
                routing.putValue("selectedTemplate", new Double(new Integer(selectedRouteIndex()).doubleValue()));
                new FileStorage().writeFile(userSettingsFullPath, properties.toJsonString(), "user settings");
            }
        }

        /**
         * Compares by identity: a route equal to a list entry but not the same object is not
         * found.
         */
        private int selectedRouteIndex() {
            Route route = loadedRouteProperty.get();
            if (route != null) {
                ObservableList list = ((RouteVoyageController) newRoutingController).getRouteList().getRoutes();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == route) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Reacts to changes of the voyage list. Added voyages are recalculated, refreshed on base
     * route changes, given a tab and a chart and watched for name changes; removed ones lose the
     * name listener and their components. The single summaryListener instance is shared by all
     * voyages so it can be removed again.
     */
    private final class VoyageListListener implements ListChangeListener {

        private ChangeListener summaryListener = null;
        public VoyageListListener() {
            summaryListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    updateVoyageSummaryTitle();
                    updateVoyageEditorTitle();
                }
            };
        }

        @Override
        public void onChanged(Change change) {
            change.next();
            List<Voyage> added = (List<Voyage>) change.getAddedSubList();
            for (Voyage voyage : added) {
                voyage.recalculate(bundle, sdf);
                voyage.getBaseRoute().addListener(new ChangeListener() {

                    @Override
                    public void changed(ObservableValue ov, Object t, Object t1) {
                        voyage.refresh(bundle, sdf);
                    }
                });
                // Each added voyage is recalculated and gets a tab and a collapsed chart. A voyage
                // whose savedProperty is true is zoomed to.
                addVoyageComponents(voyage);
                voyage.nameProperty().addListener(summaryListener);
                if (voyage.savedProperty().get()) {
                    zoomToRoute(voyage);
                }
            }
            List<Voyage> removed = (List<Voyage>) change.getRemoved();
            for (Voyage voyage : removed) {
                voyage.nameProperty().removeListener(summaryListener);
                removeVoyageComponents(voyage);
            }
            // The map repaints only when voyages were removed. The mode is set again after every
            // change, so emptying the list returns to WEATHER_ONLY.
            if (change.getRemovedSize() > 0) {
                map.paint();
            }
            setWeatherTabModus();
        }
    }

    /**
     * Runs when another voyage or none is loaded. It collapses the accordion and rebinds menus and
     * buttons. For a voyage it also drops a selected waypoint that is not on its base route,
     * points the editor table at that route, collapses both voyage panes and replaces the summary
     * pane.
     */
    private final class VoyageLoadedListener implements ChangeListener {
        @Override
        public void changed(ObservableValue ov, Object t, Object newValue) {
            detailsAccordion.setExpandedPane(null);
            updateDisabledProperties();
            if (newValue != null) {
                Voyage voyage = loadedVoyageProperty.get();
                if (voyage != null && selectedWaypointProperty.get() != null && !voyage.getBaseRoute().contains(selectedWaypointProperty.get())) {
                    selectedWaypointProperty.set(null);
                }
                if (voyageEditorTable == null) {
                    // Table selections are forwarded to selectedWaypointProperty; the check skips
                    // a waypoint that is already selected.
                    voyageEditorTable = new WaypointTable(bundle, stylesheets, DLG_ICON, HELP_ICON, voyageEditorTableView, voyage.getBaseRoute(), false, stage);
                    voyageEditorTable.addSelectionListener(new ChangeListener() {
                        @Override
                        public void changed(ObservableValue ov, Object t, Object t1) {
                            if (t1 != null && t1 instanceof Waypoint && selectedWaypointProperty.get() != t1) {
                                selectedWaypointProperty.set((Waypoint) t1);
                            }
                        }
                    });
                } else {
                    voyageEditorTable.showRoute(voyage.getBaseRoute());
                }
                activeVoyageSummary.setExpanded(false);
                activeVoyageEditor.setExpanded(false);
                // In demo mode saving stays disabled, while restoring still follows the voyage's
                // saved state.
                if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                    SimpleBooleanProperty alwaysTrueProperty = new SimpleBooleanProperty(true);
                    saveVoyageButton.disableProperty().bind(alwaysTrueProperty);
                } else {
                    saveVoyageButton.disableProperty().bind(voyage.savedProperty());
                }
                restoreVoyageButton.disableProperty().bind(voyage.savedProperty());
                if (activeVoyageSummaryPane != null) {
                    activeVoyageSummaryBox.getChildren().remove(activeVoyageSummaryPane.getPane());
                }
                activeVoyageSummaryPane = new VoyageSummaryPane(bundle, stylesheets, new MapLegendScales(bundle, locale), sdf, null, DLG_ICON, HELP_ICON, voyage);
                activeVoyageSummaryBox.getChildren().add(activeVoyageSummaryPane.getPane());
                updateVoyageSummaryTitle();
                updateVoyageEditorTitle();
            }
        }
    }

    /**
     * Reacts to a new selected waypoint. A selected waypoint that is not on the loaded voyage's
     * base route is passed to removeWaypoint; then the route and voyage layers repaint, and the
     * editor table selects the waypoint when it lists it.
     */
    private final class SelectedWaypointListener implements ChangeListener<Waypoint> {

        @Override
        public void changed(ObservableValue<? extends Waypoint> ov, Waypoint t, Waypoint t1) {
            if (selectedWaypointProperty.get() != null && loadedVoyageProperty.get() != null && !loadedVoyageProperty.get().getBaseRoute().contains(selectedWaypointProperty.get())) {
                newRoutingController.removeWaypoint(selectedWaypointProperty.get());
            }
            map.repaintRoute();
            map.repaintVoyages();
            if (voyageEditorTable != null && voyageEditorTableView.getItems() != null && voyageEditorTableView.getItems().contains(t1)) {
                voyageEditorTable.selectItem(t1);
                voyageEditorTableView.refresh();
            }
        }
    }

    /**
     * Only additions recalculate every voyage; a change that only removes profiles does not.
     */
    private final class SpeedProfilesListener implements ListChangeListener {

        @Override
        public void onChanged(Change change) {
            change.next();
            List<? extends SpeedProfile> list = change.getAddedSubList();
            if (list != null && list.size() > 0) {
                for (Voyage voyage : newRoutingController.getVoyageList().getVoyages()) {
                    voyage.recalculate(bundle, sdf);
                }
            }

        }

    }

    /**
     * Maps the licence to a product type, with null meaning demo, and stores it. After startup it
     * also refreshes titles and controls and, when demo mode is entered or left, clears weather
     * data, reloads profiles, empties the voyage list and loads demo or stored weather. Going from
     * licensed to demo, for example, ends with demo weather, default parameters and a new demo
     * voyage.
     */
    private final class LicenseListener implements ChangeListener<Object> {
        @Override
        public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
            ProductType product = null;
            if (t1 == null) {
                product = ProductType.SP_DEMO;
            } else {
                product = ((License) t1).getProductType();
            }
            ProductType oldProduct = AppSettings.getInstance().getProduct();
            AppSettings.getInstance().setProduct(product);
            if (initialized) {
                LogDispatcher.getInstance().updateThreshold();
                controllerUtil.updateTitle();
                controllerUtil.updateShortTitle();
                updateDisabledProperties();
                setChartPaneTitle(bundle.getString("weathermap.chartPane.title.default"));
                VoyageList voyageList = newRoutingController.getVoyageList();
                for (Voyage voyage : voyageList.getVoyages()) {
                    System.out.println("voyage: " + voyage.getName());
                }
                // This block runs whenever the old or the new product is demo, including a demo
                // product replaced by demo.
                if (oldProduct == ProductType.SP_DEMO || AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                    DataRegistry.getInstance().clear();
                    applicationInit.loadSpeedProfiles();
                    speedProfilesList.addListener(new SpeedProfilesListener());
                    if (oldProduct == ProductType.SP_DEMO) {
                        for (Voyage voyage : voyageList.getVoyages()) {
                            System.out.println("save: " + voyage.getName());
                            voyage.saveSnapshot();
                        }
                    }
                    voyageList.getVoyages().clear();
                    // the cleared voyages' tabs and charts are gone: none of them stays loaded
                    newRoutingController.selectedItemProperty().set(null);
                }
                // Entering demo loads the bundled weather and default parameters; leaving demo
                // applies the e-mail settings again and loads the weather files listed in the
                // saved settings.
                if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                    loadDemoWeather();
                    actionSetDefaultParameters();
                } else if (oldProduct == ProductType.SP_DEMO) {
                    controllerUtil.setEmailSettings(controllerUtil.getEmailSettings());
                    applicationInit.loadWeatherFiles();
                }

                ((RouteVoyageController)newRoutingController).onModeChanged(oldProduct);

                // In demo mode a demo trip is imported using the profile JSON held by
                // AppSettings.getSpeedProfileJson, departing at the current timestamp if one is set.
                // clearTemporary runs in finally, so it happens even when the import throws.
                if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                    try {
                        Voyage voyage = newRoutingController.createItemFromSelectedRoute();
                        final String settings = AppSettings.getInstance().getSpeedProfileJson();
                        JsonObject testdata = new JsonObject(settings);
                        WindWaveSpeedProfile speedProfile = new WindWaveSpeedProfile(testdata);
                        newRoutingController.prepareItem(voyage, speedProfile, null, null, null, null, null, null, true);
                        if (timestampProperty.getValue() != null) {
                            voyage.setDepartureTime(timestampProperty.getValue());
                            voyage.recalculate(bundle, sdf);
                        }
                        voyage.saveSnapshot();
                    } catch (Exception e) {
                        LogDispatcher.getInstance().log("Error changing to demo data: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                    } finally {
                        
                        newRoutingController.deselectRoute();
                    }
                }
                // refresh voyage GUIs: 
                for (Tab tab : tabPane.getTabs()) {
                    if (tab instanceof VoyageTab) {
                        VoyageTab voyageTab = (VoyageTab) tab;
                        voyageTab.updateDisabledPropertiesAndProfileSettings();
                        voyageTab.getVoyage().recalculate(bundle, sdf);
                    }
                }
            }
        }

    }

    /**
     * Startup steps that start calls in a fixed order, plus helpers that LicenseListener reuses.
     * It keeps the raw user settings text and the divider voyage with its route between calls.
     */
    private final class ApplicationInitializer {
        
        private FileStorage fileStore = new FileStorage();
        /**
         * Raw settings text as read in start, or null when there was none; applyParameterSettings
         * and loadWeatherFiles parse it again.
         */
        private String userSettingsJson = null;
        /**
         * The divider voyage and its route exist from the first time the divider toggle changes.
         */
        private Route dividerWaypoints;
        private Voyage dividerVoyage;

        /**
         * A failing online service start is only logged as a warning, and the program runs on.
         */
        private void initOnlineService() {
            try {
                OnlineService.initialize();
            } catch (Exception e) {
                LogDispatcher.getInstance().log("Could not initialize online service: " + e.getMessage(), LogDispatcher.LogLevel.WARNING);
            }
        }

        /**
         * Wires the divider toggle. Its icon follows the state. The first change creates a divider
         * voyage departing now, with base speed 6 and calculation interval 3, whose route changes
         * refresh it and whose updates repaint the map; dividerSizeProperty tracks its point
         * count. Turning the toggle on sets dividerProperty; turning it off removes every point
         * and clears it.
         */
        private void bindDividerListeners() {
            dividerMode.selectedProperty().addListener((ov, t, t1) -> {

                String url = getClass().getResource(GUI_IMAGES_PATH + "Stechzirkel b.png").toString();

                if (t1) {
                    url = getClass().getResource(GUI_IMAGES_PATH + "Stechzirkel beenden b.png").toString();
                }
                Image newImage = new Image(url);
                ((ImageView) dividerMode.getGraphic()).setImage(newImage);

                if (dividerVoyage == null) {
                    dividerVoyage = new Voyage(new Route("divider"));
                    dividerVoyage.setDepartureTime(new Date().getTime());
                    dividerVoyage.setBaseSpeed(6);
                    dividerVoyage.setCalculationInterval(3);
                    dividerVoyage.getBaseRoute().addListener((ChangeListener) (ov1, t2, t3) -> dividerVoyage.refresh(bundle, sdf));
                    dividerVoyage.updateCountProperty().addListener((ov1, t2, t3) -> map.paint());
                    dividerVoyage.getBaseRoute().getList().addListener(new ListChangeListener() {
                        @Override
                        public void onChanged(Change change) {
                            // dividerWaypoints is assigned just below, before the first point can
                            // be added.
                            dividerSizeProperty.set(dividerWaypoints.getList().size());
                        }
                    });
                    dividerWaypoints = dividerVoyage.getBaseRoute();
                }

                if (dividerProperty.get() == null && t1) {
                    dividerProperty.set(dividerVoyage);
                }
                if (!t1) {
                    // Points are removed one at a time through the route until the list is empty,
                    // so each removal reaches the list listener and dividerSizeProperty ends at 0.
                    while (dividerWaypoints.getList().size() > 0) {
                        dividerWaypoints.remove(dividerWaypoints.getList().get(0));
                    }
                    dividerProperty.set(null);
                }
            });
            // Clearing dividerProperty from elsewhere also turns the toggle off, which removes the
            // remaining points.
            dividerProperty.addListener((ov, t, t1) -> {

                if (t1 == null && dividerMode.isSelected()) {
                    dividerMode.setSelected(false);
                }
            });

        }

        /**
         * Parses the user settings and loads the map, wod and grib settings. Null content becomes
         * an object holding only an empty email section. Missing map settings get a fixed default
         * centre and scale. Missing wod or grib files are first created from classpath resources
         * through SettingsImporter; any failure in these two steps is ignored and leaves that
         * setting as it was.
         */
        private JsonObject loadUserSettings(String userSettingsFileContent) {
            userSettingsJson = userSettingsFileContent;
            if (userSettingsFileContent == null) {
                JsonObject cleared = new JsonObject();
                cleared.putValue("email", new JsonObject());
                userSettingsFileContent = cleared.toJsonString();
            }
            JsonObject userSettings = ProfileConfigController.loadSection(userSettingsFileContent, null, "While getting user settings: ");
            // An email section is always present afterwards, as setEmailSettings and
            // saveUserSettings read it.
            if (userSettings.getValue("email") == null) {
                userSettings.putValue("email", new JsonObject());
            }
            mapSettings = ProfileConfigController.loadSection(userSettingsFileContent, "map", "While getting map settings: ");
            if (mapSettings == null) {
                mapSettings = new JsonObject();
                mapSettings.putValue("centerX", new Double(10));
                mapSettings.putValue("centerY", new Double(54));
                mapSettings.putValue("scale", new Double(1000000));
                userSettings.putValue("map", mapSettings);
            }
            try {
                String wodSettingsFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getWodFile();
                File file = new File(wodSettingsFilePath);
                if (!file.exists()) {
                    String content = new FileStorage().readResource(this, AppSettings.getInstance().getWodFile(), "wod settings", false);
                    (new SettingsImporter()).importWodSettings(content);
                }
                String wodSettingsFileContent = fileStore.readFile(wodSettingsFilePath, "wod settings");
                wodSettings = ProfileConfigController.loadSection(wodSettingsFileContent, "wod", "While getting wod settings: ");
                // The size limit is taken from the user settings, not from the wod file.
                wodSettings.putValue("wod.maxallowedsize", userSettings.getValue("wod.maxallowedsize"));
            } catch (Exception e) {
            }
            try {
                String gribSettingsFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getGribFile();
                File file = new File(gribSettingsFilePath);
                if (!file.exists()) {
                    String content = new FileStorage().readResource(this, AppSettings.getInstance().getGribFile(), "grib settings", false);
                    (new SettingsImporter()).importGribSettings(content);
                }
                String gribSettingsFileContent = fileStore.readFile(gribSettingsFilePath, "grib settings");
                gribSettings = ProfileConfigController.loadSection(gribSettingsFileContent, "grib", "While getting grib settings: ");
            } catch (Exception e) {
            }

            return userSettings;
        }

        /**
         * Sets up the voyages already in the list as VoyageListListener does for added ones, but
         * without zooming, then attaches that listener for later changes; the loaded voyage's
         * chart is expanded.
         */
        public void initVoyageCharts() {
            voyageCharts = new HashMap();
            VoyageList voyageList = newRoutingController.getVoyageList();
            VoyageListListener voyageListListener = new VoyageListListener();
            for (Voyage voyage : voyageList.getVoyages()) {
                voyage.recalculate(bundle, sdf);
                voyage.getBaseRoute().addListener(new ChangeListener() {

                    @Override
                    public void changed(ObservableValue ov, Object t, Object t1) {
                        voyage.refresh(bundle, sdf);
                    }
                });
                voyage.nameProperty().addListener(voyageListListener.summaryListener);
                addVoyageComponents(voyage);
            }
            voyageList.getVoyages().addListener(voyageListListener);

            if (loadedVoyageProperty.get() != null) {
                voyageCharts.get(loadedVoyageProperty.get()).setExpanded(true);
            }
        }

        /**
         * The table height button works only while the editor is expanded and the forecast
         * position button only while a position is fixed; the waypoint toggle's icon follows its
         * state.
         */
        private void bindVoyageButtons() {
            voyageTableHeightButton.disableProperty().bind(activeVoyageEditor.expandedProperty().not());
            detailsForecastPosition.disableProperty().bind(forecastPositionProperty.isNull());

            wpMode.selectedProperty().addListener((ov, t, t1) -> {

                String url = getClass().getResource(GUI_IMAGES_PATH + "Icon_pin b2.png").toString();

                if (t1) {
                    url = getClass().getResource(GUI_IMAGES_PATH + "Icon_WP beenden.png").toString();
                }
                Image newImage = new Image(url);
                ((ImageView) wpMode.getGraphic()).setImage(newImage);

            });

        }

        private void configureTabs() {
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        }

        /**
         * The zoom items follow loaded data and the loaded voyage; removing weather data clears
         * the registry through its own handler.
         */
        private void bindMainMenuItems() {
            if (getOS() == BaseControl.OperatingSystem.MAC) {
                mainMenuBar.setUseSystemMenuBar(true);
            }

            mainMenuItemZoomToWeather.disableProperty().bind(propertyNoWeatherDataLoaded);
            mainMenuItemZoomToVoyage.disableProperty().bind(loadedVoyageProperty.isNull());
            mainMenuItemRemoveWeatherData.setOnAction(e -> DataRegistry.getInstance().clear());
            mainMenuItemCloseVoyage.disableProperty().bind(loadedVoyageProperty.isNull());
        }

        /**
         * The title is first set from a formatted coordinate near the maximum latitude and
         * longitude, the accordion's preferred width is taken from chartPane's width plus 80, and
         * then the default title is set. Map resizes refresh the calculator and repaint.
         */
        private void initChartPane(HBox header) {
            String maxLat = new GeoPosition(179.9, 79.9, GeoPosition.CoordinateType.LATLON).toString();
            String tmp = new String(maxLat);
            String dispText = MessageFormat.format(bundle.getString("weathermap.chartPane.title"), tmp);
            setChartPaneTitle(dispText);
            double offset = chartPane.getWidth();
            ((Accordion) chartPane.getParent()).setPrefWidth(offset + 80);
            setChartPaneTitle(bundle.getString("weathermap.chartPane.title.default"));
            detailsPane.setTooltip(new Tooltip(bundle.getString("tooltip.local.details")));

            guiPane.widthProperty().addListener((ov, t, t1) -> repaintMap());
            guiPane.heightProperty().addListener((ov, t, t1) -> repaintMap());

        }

        private void repaintMap() {
            weatherMapCalculator.refresh();
            map.paint();
        }

        /**
         * The header is shown as the pane's graphic with its text cleared, and a growing spacer
         * takes the free width. Its width is taken once from the stage: a 1920 pixel stage gives
         * 1870.
         */
        private HBox createVoyageSummaryHeader() {
            HBox menu = new HBox();
            currentVoyageNameLabel = new Label();
            Label voyageTitleLabel = new Label();
            menu.getChildren().add(voyageTitleLabel);
            menu.getChildren().add(currentVoyageNameLabel);
            menu.setAlignment(Pos.CENTER_LEFT);
            currentVoyageNameLabel.setPrefWidth(200);
            voyageTitleLabel.setPrefWidth(150);
            menu.setPrefWidth(350);
            Region spacer = new Region();
            HBox box = new HBox();
            voyageTitleLabel.setText(bundle.getString("weathermap.voyage.title"));
            currentVoyageNameLabel.setText("");
            box.getChildren().add(menu);
            box.getChildren().add(spacer);

            activeVoyageSummary.textProperty().set(null);
            activeVoyageSummary.graphicProperty().set(box);
            activeVoyageSummary.contentDisplayProperty().set(ContentDisplay.RIGHT);
            activeVoyageSummaryBox.setPrefHeight(160);
            // Make it always grow by setting its horizontal grow priority to Always
            HBox.setHgrow(spacer, Priority.ALWAYS);
            box.setPrefWidth(stage.widthProperty().doubleValue() - 50);

            return box;
        }

        /**
         * Works like the summary header, but also moves voyageToolbar from othersBox into the
         * header, installs arrow tooltips when an arrow node is found, and takes
         * activeVoyageEditor out of mapStack so the mode listener can place it in editorBox.
         */
        private HBox createVoyageEditorHeader() {
            voyageTableHeightButton.setGraphic(imageViewOpen);
            voyageTableHeightButton.setTooltip(new Tooltip(bundle.getString("tooltip.voyage.editor.maximize")));
            HBox menu = new HBox();
            currentVoyageNameLabelEditor = new Label();
            Label voyageTitleLabel = new Label();
            menu.getChildren().add(voyageTitleLabel);
            menu.getChildren().add(currentVoyageNameLabelEditor);
            menu.setAlignment(Pos.CENTER_LEFT);
            currentVoyageNameLabelEditor.setPrefWidth(200);
            voyageTitleLabel.setPrefWidth(150);
            menu.setPrefWidth(350);

            othersBox.getChildren().remove(voyageToolbar);

            HBox toolBarBox = new HBox();
            toolBarBox.setPadding(new Insets(0, 0, 0, 0));
            voyageToolbar.setPadding(new Insets(0, 0, 0, 0));
            toolBarBox.getChildren().add(voyageToolbar);
            voyageToolbar.setVisible(true);

            Region spacer = new Region();
            HBox box = new HBox();
            voyageTitleLabel.setText(bundle.getString("weathermap.voyage.editor.title"));
            currentVoyageNameLabelEditor.setText("");
            box.getChildren().add(menu);
            box.getChildren().add(spacer);
            box.getChildren().add(toolBarBox);

            activeVoyageEditor.textProperty().set(null);
            activeVoyageEditor.graphicProperty().set(box);
            activeVoyageEditor.contentDisplayProperty().set(ContentDisplay.RIGHT);
            Node node = activeVoyageEditor.lookup(".arrow");
            if (node != null) {
                activeVoyageEditor.expandedProperty().addListener((observable, oldValue, newValue) -> {
                    if (true == newValue) {
                        Tooltip.install(node, new Tooltip(bundle.getString("tooltip.voyage.editor.close")));
                    } else {
                        Tooltip.install(node, new Tooltip(bundle.getString("tooltip.voyage.editor.open")));
                    }
                });
            }
            // Make it always grow by setting its horizontal grow priority to Always
            HBox.setHgrow(spacer, Priority.ALWAYS);
            box.setPrefWidth(stage.widthProperty().doubleValue() - 50);

            mapStack.getChildren().remove(activeVoyageEditor);

            // The table is refreshed on every expansion, because voyage updates skip it while the
            // editor is collapsed.
            activeVoyageEditor.expandedProperty().addListener((observable, oldValue, newValue) -> {
                if (true == newValue) {
                    voyageEditorTableView.refresh();
                }
            });

            return box;
        }

        /**
         * Applies saved parameter choices, or the defaults when there were no settings. Grid and
         * area ids switch those states on; a saved line id only acts for the pressure parameter,
         * whose grid state is then switched on. A parse problem is logged, and parameters handled
         * before it keep their changes.
         */
        private void applyParameterSettings() {
            if (userSettingsJson != null) {
                try {
                    JsonObject properties = new JsonObject(userSettingsJson);
                    properties = (JsonObject) properties.getValue("map");
                    JsonObject paraObject = (JsonObject) properties.getValue("parameters");
                    JsonArray gridSettings = (JsonArray) paraObject.getValue("grid");
                    JsonArray lineSettings = (JsonArray) paraObject.getValue("lines");
                    JsonArray areaSettings = (JsonArray) paraObject.getValue("areas");
                    for (AbstractTableParameter param : parameterController.getParameterTableList()) {
                        for (Double paramId : (ArrayList<Double>) gridSettings.getValues()) {
                            if (paramId.intValue() == param.parameterId.intValue()) {
                                param.gridStateProperty.get().setting.set(true);
                                param.gridStateProperty.get().visible.set(true);
                                break;
                            }
                        }
                        for (Double paramId : (ArrayList<Double>) lineSettings.getValues()) {
                            if (paramId.intValue() == param.parameterId.intValue()) {
                                if (GridLocation.PARAM_PRESSURE == param.parameterId.intValue() && param.gridStateProperty != null) {
                                    ParameterDisplayState parameterDisplayState = param.gridStateProperty.get();
                                    parameterDisplayState.setting.set(true);
                                    parameterDisplayState.visible.set(true);
                                }
                                break;
                            }
                        }
                        for (Double paramId : (ArrayList<Double>) areaSettings.getValues()) {
                            if (paramId.intValue() == param.parameterId.intValue()) {
                                param.areasStateProperty.get().setting.set(true);
                                param.areasStateProperty.get().visible.set(true);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogDispatcher.getInstance().log("While setting parameter settings: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                }
            } else {
                parameterController.setDefaultParameters();
            }
        }

        /**
         * Fixes the directory and file names under the working directory and the default wind and
         * wave profile JSON in AppSettings; createDataDirectories and later file access depend on
         * these names.
         */
        private void initConfigNames() {
            final String profile = "{ \"name\": \"Standardspeedprofil 2018\", \"children\": [{\"name\": \"wind\",\"rows\":[0.0,45.0,90.0,135.0,180.0],\"data\":[[0.0,0.0,0.0,0.0,0.0],[55.0,79.0,83.0,90.0,90.0],[67.0,95.0,100.0,102.0,104.0],[57.0,98.0,105.0,107.0,109.0],[38.0,80.0,94.0,98.0,100.0]],\"columns\":[2.0,4.0,6.0,8.0,10.0]},{\"name\": \"wave\",\"rows\":[0.0,45.0,90.0,135.0,180.0],\"data\":[[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0],[100.0,100.0,100.0,100.0,100.0]],\"columns\":[2.0,4.0,6.0,8.0,10.0]}]}";

            AppSettings settings = AppSettings.getInstance();

            settings.setWeatherDir("weather");
            settings.setRoutingDir("routing");
            settings.setVoyagesDir("voyages");
            // getTempDirName serves as the temp directory name and getManualsDirName as the manuals
            // directory name, as createDataDirectories and showManual use them.
            settings.setTempDirName("tmp");
            settings.setManualsDirName("manuals");
            settings.setRouteTemplatesFile("route-templates.json");
            settings.setVoyagesFile("voyageList.json");
            settings.setWindImageFile("wind6.gif");
            settings.setApplConfigFile("SP-Settings.json");

            settings.setWodFile("WOD-Settings.json");
            settings.setGribFile("GRIB-Settings.json");
            settings.setLogFile(logFileName);

            settings.setSpeedProfileJson(profile); // default wind/wave profile
            settings.setSpeedProfilesFile("speed-profiles.json");
            settings.setSelectedIndex(5000);
        }

        /**
         * Creates the working, weather, temp and manuals directories with their parents when
         * missing, and stores the three File objects in inherited fields.
         */
        private void createDataDirectories() {
            File ff = new File(getWorkingDirPath());
            if (!ff.exists()) {
                ff.mkdirs();
            }
            weatherDir = new File(getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getWeatherDir());
            if (!weatherDir.exists()) {
                weatherDir.mkdirs();
            }
            tempDir = new File(getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getTempDirName());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            manualsDir = new File(getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getManualsDirName());
            if (!manualsDir.exists()) {
                manualsDir.mkdirs();
            }
        }

        private void loadSpeedProfiles() {
            String speedProfilesFileContent = new FileStorage().readFile(getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getSpeedProfilesFile(), "speed profiles");
            // Demo mode always uses the single default profile, even when a profile file exists.
            // The profile's JSON is written back to AppSettings.getSpeedProfileJson.
            if (speedProfilesFileContent == null || AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                try {
                    String profile = AppSettings.getInstance().getSpeedProfileJson();
                    JsonObject testdata = new JsonObject(profile);
                    WindWaveSpeedProfile standardProfile = new WindWaveSpeedProfile(testdata);
                    // The default profile cannot be deleted but can be edited.
                    standardProfile.setDeletable(false);
                    standardProfile.setEditable(true);
                    speedProfilesList.clear();
                    speedProfilesList.add(standardProfile);
                    AppSettings.getInstance().setSpeedProfileJson(standardProfile.asJSONObject().toJsonString());
                } catch (Exception e) {
                    LogDispatcher.getInstance().log("While setting default speed profile: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                }
            } else {
                // A profile file is read from its speedProfiles array; a parse error is logged.
                try {
                    JsonObject propertiesJson = new JsonObject(speedProfilesFileContent);
                    JsonArray speedProfilesArray = (JsonArray) propertiesJson.getValue("speedProfiles");
                    for (Object object : speedProfilesArray.getValues()) {
                        JsonObject windWavePolarProfileJsonObject = (JsonObject) object;
                        WindWaveSpeedProfile speedProfile = new WindWaveSpeedProfile(windWavePolarProfileJsonObject);
                        speedProfilesList.clear();
                        speedProfilesList.add(speedProfile);
                        AppSettings.getInstance().setSpeedProfileJson(speedProfile.asJSONObject().toJsonString());
                    }
                } catch (Exception e) {
                    LogDispatcher.getInstance().log("While loading speed profiles : " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                }
            }
        }

        /**
         * Creates three meteograms, for pressure and temperature, wind, and waves, each with its
         * parameter list, a shorter second list, its stylesheet and the shared timestamp; the
         * point forecast report handler is built here too.
         */
        private void createMeteograms() {
            MapLegendScales formatter = new MapLegendScales(bundle, locale);
            ArrayList<Integer> dDef = new ArrayList<>();
            dDef.add(GridLocation.PARAM_PRESSURE);
            dDef.add(GridLocation.PARAM_TEMPERATURE);
            dDef.add(GridLocation.PARAM_WEATHER_WW);
            dDef.add(GridLocation.PARAM_NE);
            ArrayList<Integer> aComp = new ArrayList<>();
            aComp.add(GridLocation.PARAM_PRESSURE);
            aComp.add(GridLocation.PARAM_TEMPERATURE);

            meteogram1 = new ChartSeriesUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/weatherMeteogram.css", formatter, dDef, aComp, timestampProperty);
            boxMeteogram1.getChildren().add(meteogram1.getChart());

            dDef = new ArrayList<>();
            dDef.add(GridLocation.PARAM_WIND_SPEED);
            dDef.add(GridLocation.PARAM_WIND_GUST);
            dDef.add(GridLocation.PARAM_WIND_DIRECTION);
            aComp = new ArrayList<>();
            aComp.add(GridLocation.PARAM_WIND_SPEED);
            aComp.add(GridLocation.PARAM_WIND_GUST);
            meteogram2 = new ChartSeriesUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/windMeteogram.css", formatter, dDef, aComp, timestampProperty);
            boxMeteogram2.getChildren().add(meteogram2.getChart());

            dDef = new ArrayList<>();
            dDef.add(GridLocation.PARAM_WAVE_HS_SSW);
            dDef.add(GridLocation.PARAM_WAVE_DIR_SW);
            aComp = new ArrayList<>();
            aComp.add(GridLocation.PARAM_WAVE_HS_SSW);
            meteogram3 = new ChartSeriesUpdater(locale, bundle, sdf, "/de/lorveria/viewer/application/wavesMeteogram.css", formatter, dDef, aComp, timestampProperty);
            boxMeteogram3.getChildren().add(meteogram3.getChart());

            pointForecastReportAction = getReportHandler(pointForecastReportData);
        }

        private void onStreamLinesToggled(BooleanProperty streamVisible) {
        }

        /**
         * The labels are bound one way to the detail properties that updateForecastDetails writes.
         */
        private void bindMeteogramLabels() {
            airTemperatureLabel.textProperty().bind(airTemperatureAtMousePosition);
            precipitationLabel.textProperty().bind(precipitationAtMousePosition);
            windDirectionLabel.textProperty().bind(windDirectionAtMousePosition);
            windSpeedLabel.textProperty().bind(windSpeedAtMousePosition);
            pressureLabel.textProperty().bind(pressureAtMousePosition);
            gustLabel.textProperty().bind(gustAtMousePosition);
            currentDirectionLabel.textProperty().bind(currentDirectionAtMousePosition);
            currentSpeedLabel.textProperty().bind(currentSpeedAtMousePosition);
            cloudCoverLabel.textProperty().bind(cloudCoverAtMousePosition);
            effectiveWaveLabel.textProperty().bind(effectiveWaveAtMousePosition);
            effectiveWavePeriodLabel.textProperty().bind(effectiveWavePeriodAtMousePosition);
            swellLabel.textProperty().bind(swellAtMousePosition);
            h500hPaLabel.textProperty().bind(h500hPaAtMousePosition);
            windSeaLabel.textProperty().bind(windSeaAtMousePosition);
            visibilityLabel.textProperty().bind(visibilityAtMousePosition);
            iceConcentrationLabel.textProperty().bind(iceConcentrationAtPosition);
            sstLabel.textProperty().bind(sstAtPosition);
        }

        /**
         * Last startup step: updates the log threshold, titles and disabled states, then loads
         * stored weather and parameter settings, or demo weather and defaults. In demo mode it
         * creates, times and snapshots a demo voyage and deselects the route afterwards in every
         * case. Finally every voyage tab is updated and recalculated.
         */
        private void finishStartup() {
            LogDispatcher.getInstance().updateThreshold();
            controllerUtil.updateTitle();
            controllerUtil.updateShortTitle();
            updateDisabledProperties();
            if (AppSettings.getInstance().getProduct() != ProductType.SP_DEMO) {
                applicationInit.loadWeatherFiles();
                applicationInit.applyParameterSettings();
            } else {
                loadDemoWeather();
                actionSetDefaultParameters();
            }

            if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                try {
                    newRoutingController.initialize();
                    Voyage voyage = newRoutingController.createItemFromSelectedRoute();
                    newRoutingController.prepareItem(voyage, null, null, null, null, null, null, null, true);
                    if (timestampProperty.getValue() != null) {
                        voyage.setDepartureTime(timestampProperty.getValue());
                        voyage.recalculate(bundle, sdf);
                    }
                    voyage.saveSnapshot();
                    actionZoomToWeather();
                } catch (Exception e) {
                    LogDispatcher.getInstance().log("Error starting with demo data: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                } finally {
                    newRoutingController.deselectRoute();
                }
            }

            for (Tab tab : tabPane.getTabs()) {
                if (tab instanceof VoyageTab) {
                    VoyageTab voyageTab = (VoyageTab) tab;
                    voyageTab.updateDisabledPropertiesAndProfileSettings();
                    voyageTab.getVoyage().recalculate(bundle, sdf);
                }
            }
            // The threshold is set to INFO just before the note is logged, and updateThreshold
            // runs after it.
            if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                LogDispatcher.getInstance().setThreshold(LogDispatcher.LogLevel.INFO);
                LogDispatcher.getInstance().log("In demo mode only log messages with level 'ERROR' are shown.", LogDispatcher.LogLevel.INFO);
                LogDispatcher.getInstance().updateThreshold();
            }
        }

        /**
         * Loads every weather file listed in the saved settings' data array. A missing file is
         * logged and reported in a dialog, and the next one is tried; loadFilePath ends at the
         * folder of the last file loaded. Any exception stops the remaining loads.
         */
        private void loadWeatherFiles() {
            try {
                if (userSettingsJson != null) {
                    JsonObject properties = new JsonObject(userSettingsJson);
                    JsonArray allSources = (JsonArray) properties.getValue("data");
                    for (int i = 0; i < allSources.size(); i++) {
                        File file = new File(new URL((String) allSources.getValue(i)).toURI());
                        if (file.exists()) {
                            loadFilePath = file.getParent();
                            loadFile(file);
                        } else {
                            LogDispatcher.getInstance().log("Error loading weather file: " + file.getPath(), LogDispatcher.LogLevel.ERROR);
                            (new AlertDlg(AlertType.ERROR, bundle, stylesheets, DLG_ICON, bundle.getString("application.load.weather.alert.title"), bundle.getString("application.load.weather.alert.header"), bundle.getString("application.load.weather.alert.txt") + " " + file.getPath(), stage)).showAndWait();
                        }
                    }
                }
            } catch (Exception e) {
                LogDispatcher.getInstance().log("While loading data: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            }
        }

        private void installKeyHandler(Scene scene) {
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent e) {
                    if (e.getCode() == KeyCode.W && e.isAltDown()) {
                    }
                }
            });
        }

    }

    /**
     * Decides what a dropped file is: the wod or grib settings file by exact name, then weather
     * data when DataRegistry.loadFile accepts it, then a licence. Weather data is refused in demo
     * mode and otherwise copied into the weather folder and loaded from there. Every failure is
     * logged as a warning and shown with its message.
     */
    private final class SettingsImporter {

        private void importFile(File file) {
            try {
                if (file.getName().equals(AppSettings.getInstance().getWodFile())) {
                    importWodSettings(new FileStorage().readFile(file.getPath(), "wod settings"));
                    (new AlertDlg(AlertType.INFORMATION, bundle, stylesheets, DLG_ICON, bundle.getString("appcontroller.importer.alert.title"), bundle.getString("appcontroller.importer.alert.header"), bundle.getString("appcontroller.importer.alert.txt"), stage)).showAndWait();
                } else if (file.getName().equals(AppSettings.getInstance().getGribFile())) {
                    importGribSettings(new FileStorage().readFile(file.getPath(), "grib settings"));
                    (new AlertDlg(AlertType.INFORMATION, bundle, stylesheets, DLG_ICON, bundle.getString("appcontroller.importer.alert2.title"), bundle.getString("appcontroller.importer.alert2.header"), bundle.getString("appcontroller.importer.alert2.txt"), stage)).showAndWait();
                } else {
                    if (DataRegistry.getInstance().loadFile(file)) {
                        if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
                            throw new Exception("This feature is not available in demo mode.");
                        }
                        File target = copyWeatherFile(file);
                        loadFile(target);

                    } else if (licenseController.isValidLicense(file)) {
                        licenseController.importLicense(file, stage);
                    } else {
                        throw new Exception("File type not supported.");
                    }
                }
            } catch (Exception e) {
                LogDispatcher.getInstance().log(e.getMessage(), LogDispatcher.LogLevel.WARNING);
                (new AlertDlg(AlertType.ERROR, bundle, stylesheets, DLG_ICON, bundle.getString("appcontroller.importer.alert8.title"), bundle.getString("appcontroller.importer.alert8.header"), e.getMessage(), stage)).showAndWait();
            }
        }

        /**
         * Writes the content to the working directory's wod file and parses it again, keeping the
         * previous wod.maxallowedsize value so the limit survives the reload.
         */
        private void importWodSettings(String wodSettingsFileContent) {
            String wodSettingsFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getWodFile();
            new FileStorage().writeFile(wodSettingsFilePath, wodSettingsFileContent, "storing wod settings");
            Object wodMaxAllowedSize = null;
            if (wodSettings != null) {
                wodMaxAllowedSize = wodSettings.getValue("wod.maxallowedsize");
            }
            wodSettings = ProfileConfigController.loadSection(wodSettingsFileContent, "wod", "While getting wod settings: ");
            if (wodMaxAllowedSize != null) {
                wodSettings.putValue("wod.maxallowedsize", wodMaxAllowedSize);
            }
        }

        /**
         * Writes and parses the grib settings again; nothing is carried over.
         */
        private void importGribSettings(String gribSettingsFileContent) {
            String gribSettingsFilePath = getWorkingDirPath() + fileSeparator + AppSettings.getInstance().getGribFile();
            new FileStorage().writeFile(gribSettingsFilePath, gribSettingsFileContent, "storing grib settings");
            gribSettings = ProfileConfigController.loadSection(gribSettingsFileContent, "grib", "While getting grib settings: ");
        }

    }

    /**
     * Applies a new weather tab mode. It resets weather visibility and enables the waypoint toggle
     * except in WEATHER_ONLY. When a new voyage starts it explains and selects the waypoint tool,
     * and when NEW_VOYAGE changes to VOYAGE_MODUS it names the first waypoint Start. The voyage
     * panes are shown only in the voyage-related modes.
     */
    private final class WeatherTabModusListener implements ChangeListener {

        @Override
        public void changed(ObservableValue ov, Object t, Object t1) {
            WeatherTabMode newModus = (WeatherTabMode) t1;
            setWeatherVisibility(null);
            wpMode.disableProperty().set(newModus == WeatherTabMode.WEATHER_ONLY);
            if (newModus == WeatherTabMode.NEW_VOYAGE) {
                AlertDlg dlg = new AlertDlg(Alert.AlertType.INFORMATION, bundle, stylesheets, DLG_ICON, bundle.getString("appcontroller.importer.alert7.title"), bundle.getString("appcontroller.importer.alert7.header"), null, stage);
                // setSelected does not fire the toggle's action, so ADD_WPS is not entered here;
                // only the icon listener reacts.
                wpMode.setSelected(true);
                VBox box = new VBox();
                Label first = new Label(bundle.getString("appcontroller.label1"));
                box.getChildren().add(first);
                HBox box2 = new HBox();
                Label left = new Label(bundle.getString("appcontroller.label2"));
                box2.getChildren().add(left);
                String symbolUrl = this.getClass().getResource(GUI_IMAGES_PATH + "Icon_WP beenden.png").toString();
                Image symbolImage = new Image(symbolUrl);
                ImageView symbol = new ImageView(symbolImage);
                symbol.setFitWidth(24);
                symbol.setPreserveRatio(true);
                VBox symbolBox = new VBox();
                symbolBox.getChildren().add(new Label(" "));
                symbolBox.getChildren().add(symbol);
                box2.getChildren().add(symbolBox);
                box.getChildren().add(box2);
                dlg.getDialogPane().setContent(box);
                dlg.showAndWait();
            }

            if (newModus == WeatherTabMode.VOYAGE_MODUS && t != null && WeatherTabMode.NEW_VOYAGE == (WeatherTabMode) t && loadedVoyageProperty.get() != null) {
                Voyage newVoyage = loadedVoyageProperty.get();
                if (newVoyage.getBaseRoute().getList().size() > 0) {
                    newVoyage.getBaseRoute().getList().get(0).setName("Start");
                }
            }

            if (newModus != WeatherTabMode.VOYAGE_MODUS && newModus != WeatherTabMode.ADD_WPS && newModus != WeatherTabMode.NEW_VOYAGE) {
                editorBox.getChildren().remove(activeVoyageSummary);
                editorBox.getChildren().remove(activeVoyageEditor);
            } else {
                if (!editorBox.getChildren().contains(activeVoyageSummary)) {
                    editorBox.getChildren().add(activeVoyageSummary);
                }
                if (!editorBox.getChildren().contains(activeVoyageEditor)) {
                    editorBox.getChildren().add(activeVoyageEditor);
                }
            }

        }
    }

    /**
     * Applies a changed offset everywhere times are shown: date formats, details, time steps, the
     * summary, every voyage tab, the loaded voyage's chart and the meteogram axes.
     */
    private final class TimeZoneListener implements ChangeListener<Object> {

        @Override
        public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
            setTimeZoneFormat();
            updateForecastDetails();
            buildComboTimesteps();
            if (activeVoyageSummaryPane != null) {
                activeVoyageSummaryPane.updateVoyageSummaryData();
            }
            for (Tab tab : tabPane.getTabs()) {
                if (tab instanceof VoyageTab) {
                    VoyageTab voyageTab = (VoyageTab) tab;
                    voyageTab.updateTimeZone();
                }
            }
            if (loadedVoyageProperty.get() != null) {
                voyageCharts.get(loadedVoyageProperty.get()).updateTimeZone();
            }
            meteogram1.refreshAxisTicks();
            meteogram2.refreshAxisTicks();
            meteogram3.refreshAxisTicks();
        }

    }

    private final class LocaleListener implements ChangeListener<Object> {

        @Override
        public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
            System.out.println("To take effect, restart the application");
        }

    }

    /**
     * Redraws the legend for each parameter whose areas are visible, then the details, the weather
     * layer, the voyage tabs and the loaded voyage's chart; of the meteograms only the second,
     * which holds the wind values, updates its labels.
     */
    private final class SpeedUnitListener implements ChangeListener<Object> {

        @Override
        public void changed(ObservableValue<? extends Object> ov, Object t, Object t1) {
            for (AbstractTableParameter param : parameterController.getParameterTableList()) {
                if (param.areasStateProperty != null) {
                    ParameterDisplayState areasParameterDisplayState = param.areasStateProperty.get();
                    if (areasParameterDisplayState != null && areasParameterDisplayState.visible.get()) {
                        showColorBar(param.parameterId, true, new MapLegendScales(bundle, locale), "area-legend", colorBar);
                    }
                }
            }
            updateForecastDetails();
            map.repaintWeatherData();
            for (Tab tab : tabPane.getTabs()) {
                if (tab instanceof VoyageTab) {
                    VoyageTab voyageTab = (VoyageTab) tab;
                    voyageTab.updateSpeedUnit();
                }
            }
            if (loadedVoyageProperty.get() != null) {
                voyageCharts.get(loadedVoyageProperty.get()).updateUnits();
            }
            meteogram2.updateLabels();
        }

    }

}
