/*
 * Drives the main weather chart window. It holds the shared JavaFX properties for loaded weather,
 * route, voyage, selected waypoint, forecast point and display time, and turns menu, toolbar,
 * drag-and-drop and map events into changes on them. Weather files reach DataRegistry from file
 * choosers, the clipboard, drops or the catalog dialog. The registry reports back through
 * propertyChange, which moves the map to the first available time and then calls the subclass
 * hooks dataAdded and dataRemoved. The time step box, the navigation buttons and the animation
 * timeline all write timestampProperty, while MapInteractionHandler turns presses, drags and
 * context clicks into waypoint, divider and forecast-point edits.
 */
package de.lorveria.viewer.control;

import de.lorveria.viewer.overlay.VoyageOverlay2;
import de.lorveria.viewer.map.MapEventHandler;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.map.MapView2;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.IsolineBuilder;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogListener;
import de.lorveria.viewer.common.io.TimeZoneFormatter;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.common.model.DateNode;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.dlg.CatalogDlg;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.panes.TitledPointWeatherChart;
import de.lorveria.viewer.fx.components.tools.SimplePaneTool;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.TimeBlend;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Abstract base for the main window. Subclasses supply the context menu layout, the reactions to
 * added or removed data, wod, subscribe, file drops, waypoint reports and the timestep
 * customisation through the abstract methods, and may override the empty route and voyage actions.
 */
public abstract class MainApplicationController extends BaseControl implements LogListener, PropertyChangeListener {

	/**
	 * Creates the weather-count properties and the two overlay polygons before any FXML injection.
	 * The report icon is loaded once here and reused by the button that setChartPaneTitle builds.
	 */
	public MainApplicationController(String frameTitle, String resourcesTitle) {
		super(frameTitle, resourcesTitle);

		propertyNoWeatherDataLoaded = new SimpleBooleanProperty(true);
		propertyNumberOfLoadedWeatherSources = new SimpleIntegerProperty(0);

		// Keeps propertyNoWeatherDataLoaded equal to "count is zero". For example, going from 1 to
		// 0 sources sets it true, and the zoom-to-weather item, whose disable state is bound to
		// it, becomes disabled.
		propertyNumberOfLoadedWeatherSources.addListener((observable, oldValue, newValue) -> {
			propertyNoWeatherDataLoaded.set(newValue.intValue() == 0);
		});

		// Areas
		zoomArea = new Polygon();
		// Outline-only rectangle: its fill colour has zero alpha, so the map under it stays fully
		// visible.
		zoomArea.setStroke(Color.RED);
		zoomArea.setFill(new Color(1, 1, 1, 0.0f));

		wodArea = new Polygon();
		wodArea.setStroke(Color.DARKGRAY);
		wodArea.setFill(Color.LIGHTGRAY);
		// This second setFill replaces the LIGHTGRAY one and leaves a half-transparent grey, so
		// the map stays readable under the rectangle dragged out in MapInteractionHandler.
		wodArea.setFill(new Color(0.82421875f, 0.82421875f, 0.82421875f, 0.5));

		reportImageView = new ImageView(new Image(MainApplicationController.class.getResourceAsStream(
				"/de/lorveria/viewer/resources/images/gui/Icons_reportb.png")));
		reportImageView.setFitHeight(24);
		reportImageView.setFitWidth(24);
	}

	/**
	 * Shared icons handed to CatalogDlg, AlertDlg and SimplePaneTool when those dialogs are
	 * created.
	 */
	protected static Image DLG_ICON, HELP_ICON, SHOP_ICON, PRINT_ICON, LOGO;
	/**
	 * Six hours in milliseconds (21,600,000). The previous and next actions fall back to this grid
	 * when the registry has no neighbouring time.
	 */
	private static final int SIX_HOURS = 1000 * 60 * 60 * 6;
	public static final String GUI_IMAGES_PATH = "/de/lorveria/viewer/resources/images/gui/";

	/**
	 * Gates the progress dialog in loadFile: while false, files load with no dialog and no
	 * progress listener.
	 */
	protected boolean initialized = false;
	@FXML
	protected Label progressLabel;
	protected Stage progressView;
	protected BooleanProperty progressViewShown = new SimpleBooleanProperty(false);
	protected Locale locale;
	protected SimpleDateFormat sdf;
	protected SimpleDateFormat sdfTimestampControls;
	protected SimpleDateFormat sdfSystem;
	protected Stage stage;
	protected ResourceBundle bundle;
	protected URL stylesheets;
	protected String userSettingsFullPath;
	protected JsonObject wodSettings;
	protected JsonObject gribSettings;
	protected JsonObject mapSettings;
	/**
	 * Registry that loadFile clears and then fills in the background.
	 */
	protected DataRegistry dataService = DataRegistry.getInstance();
	/**
	 * Projection used for every screen-to-geo conversion (pickPoint, convert) and for zoom and fit
	 * steps; the map is repainted after each change to it.
	 */
	protected MapView weatherMapCalculator;
	protected Polygon zoomArea;
	/**
	 * Rectangle drawn while a region is dragged out on the map. Its points are stored as x,y pairs
	 * in the order paintOtherClippingNodes lays them down.
	 */
	protected Polygon wodArea;

	protected MenuItem menuItemRemoveWeatherData, menuItemPasteWeatherData, menuItemOpenCatalog,
			menuItemSetForecastPosition, menuItemRemoveForecastPosition, menuItemRemoveDivider, menuItemZoomToWeather,
			menuItemZoomToWorld, menuItemZoomToRoute, menuItemZoomToVoyage, menuItemRouteManager, menuItemLoadRoute,
			menuItemNewRoute, menuItemNewVoyageFromRoute, menuItemRestoreRoute, menuItemUnloadRoute, menuItemSaveRouteAs,
			menuItemSaveRoute, menuItemSaveVoyage, menuItemSaveVoyageAs, menuItemRestoreVoyage, menuItemCloseVoyage,
			menuItemEditSpeedProfile, menuItemEditVoyageSettings, menuItemAddRouteWPItem, menuItemDeleteRouteWPItem,
			menuItemAddVoyageWPItem, menuItemDeleteVoyageWPItem, menuItemReportWP, menuItemEditWP, menuItemDepartureReport;
	protected SeparatorMenuItem wpMenuSeparatorItem = new SeparatorMenuItem();
	protected ContextMenu contextMenu;

	protected MapView2 map;
	/**
	 * Replaced by buildComboTimesteps on each rebuild of the list. The animation reads its count
	 * to know when to wrap.
	 */
	protected MainApplicationController.TimestepChangeListener timestampChangeListener;

	/**
	 * Current display time in epoch milliseconds. The time step box, the navigation buttons, the
	 * animation and waypoint clicks all write it.
	 */
	protected LongProperty timestampProperty = new SimpleLongProperty();
	/**
	 * Flipped by actionAnimation; it is true while animationTimeline is playing.
	 */
	protected boolean animationRunning = false;
	protected Timeline animationTimeline;

	protected Date validUntil = null;
	protected Date validFrom = null;
	protected Integer maxPermRequests = null;

	@FXML
	protected CheckMenuItem mainMenuItemToggleWeather;
	@FXML
	protected AnchorPane userInterface;
	@FXML
	protected ScrollPane userPanel;
	@FXML
	protected Region userPanelOpener;
	@FXML
	protected ChoiceBox<DateNode> timeSteps;
	@FXML
	protected Button next;
	@FXML
	protected Button previous;
	@FXML
	protected Button animation;
	@FXML
	protected Button first;
	@FXML
	protected Button last;
	@FXML
	protected StackPane parameterTableBox;
	@FXML
	protected TableView parameterTable;
	@FXML
	protected TitledPointWeatherChart chartPane;
	@FXML
	protected TitledPane detailsPane;
	@FXML
	protected Label detailsPositionLabel;
	@FXML
	protected Accordion detailsAccordion;
	@FXML
	public ToggleButton weather;
	@FXML
	protected Label airTemperatureLabel; // temperature
	@FXML
	protected Label precipitationLabel; // prec
	@FXML
	protected Label pressureLabel;
	@FXML
	protected Label h500hPaLabel;
	@FXML
	protected Label windDirectionLabel; // wind
	@FXML
	protected Label windSpeedLabel; // wind
	@FXML
	protected Label gustLabel;
	@FXML
	protected Label currentDirectionLabel;
	@FXML
	protected Label currentSpeedLabel;
	@FXML
	protected Label cloudCoverLabel; // nebulosity
	@FXML
	protected Label effectiveWaveLabel;
	@FXML
	protected Label swellLabel;
	@FXML
	protected Label windSeaLabel;
	@FXML
	protected Label visibilityLabel;
	@FXML
	protected Label signWeatherLabel;
	@FXML
	protected Label effectiveWaveHeightLabel;
	@FXML
	protected Label effectiveWavePeriodLabel;
	@FXML
	protected Label swellDirectionLabel;
	@FXML
	protected Label iceConcentrationLabel;
	@FXML
	protected Label sstLabel;

	protected StringProperty airTemperatureAtMousePosition = new SimpleStringProperty(""); // temperature
	protected StringProperty precipitationAtMousePosition = new SimpleStringProperty(""); // prec
	protected StringProperty windSpeedAtMousePosition = new SimpleStringProperty("");
	protected StringProperty windDirectionAtMousePosition = new SimpleStringProperty("");
	protected StringProperty pressureAtMousePosition = new SimpleStringProperty("");
	protected StringProperty h500hPaAtMousePosition = new SimpleStringProperty("");
	protected StringProperty gustAtMousePosition = new SimpleStringProperty("");
	protected StringProperty currentDirectionAtMousePosition = new SimpleStringProperty("");
	protected StringProperty currentSpeedAtMousePosition = new SimpleStringProperty("");
	protected StringProperty cloudCoverAtMousePosition = new SimpleStringProperty("");
	protected StringProperty effectiveWaveHeightAtMousePosition = new SimpleStringProperty("");
	protected StringProperty effectiveWavePeriodAtMousePosition = new SimpleStringProperty("");
	protected StringProperty effectiveWaveAtMousePosition = new SimpleStringProperty("");
	protected StringProperty swellAtMousePosition = new SimpleStringProperty("");
	protected StringProperty swellDirectionAtMousePosition = new SimpleStringProperty("");
	protected StringProperty windSeaAtMousePosition = new SimpleStringProperty("");
	protected StringProperty visibilityAtMousePosition = new SimpleStringProperty("");
	protected StringProperty iceConcentrationAtPosition = new SimpleStringProperty("");
	protected StringProperty sstAtPosition = new SimpleStringProperty("");

	protected IntegerProperty currentAreaParameter = new SimpleIntegerProperty();

	protected SimpleObjectProperty<GeoPosition> userPosition = new SimpleObjectProperty<GeoPosition>();
	/**
	 * Point the forecast chart refers to, in LATLON. It is set from the context menu, by
	 * setForecastPoint or by dragging, and cleared by the remove item.
	 */
	protected SimpleObjectProperty<GeoPosition> forecastPositionProperty = new SimpleObjectProperty<>();

	protected File weatherDir, routingDir, tempDir, manualsDir;
	/**
	 * Routing controller that route menu items and waypoint edits delegate to; close() skips the
	 * unsaved-route check while it is null.
	 */
	protected RoutePlanner newRoutingController;

	protected ObjectProperty<Route> loadedRouteProperty = new SimpleObjectProperty<Route>();
	protected ObjectProperty<Voyage> loadedVoyageProperty = new SimpleObjectProperty<Voyage>();
	protected ObjectProperty<FeaturedWaypoint> shipPositonProperty = new SimpleObjectProperty<FeaturedWaypoint>();
	protected ObjectProperty<Waypoint> selectedWaypointProperty = new SimpleObjectProperty<Waypoint>();
	protected ObjectProperty<Waypoint> draggedWaypointProperty = new SimpleObjectProperty<Waypoint>();
	/**
	 * Voyage whose base route holds the divider points. addDividerPoint appends to it and
	 * isDividerPoint tests membership.
	 */
	protected ObjectProperty<Voyage> dividerProperty = new SimpleObjectProperty<Voyage>();
	protected SimpleIntegerProperty dividerSizeProperty = new SimpleIntegerProperty(0);
	/**
	 * Current mode of the weather tab. It is shared with MapEventHandler and read by
	 * setWeatherVisibility.
	 */
	protected ObjectProperty<WeatherTabMode> weatherTabModusProperty = new SimpleObjectProperty<>();
	/**
	 * Reset to false by finishOtherClipping once a large enough rectangle has been drawn.
	 */
	protected BooleanProperty wodActionIsActive = new SimpleBooleanProperty(false);

	/**
	 * Weather layer flag, computed by setWeatherVisibility from the mode, the toggles and the
	 * source count.
	 */
	protected BooleanProperty weatherVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty streamLineVisibility = new SimpleBooleanProperty(true);
	protected BooleanProperty pathfindingVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty xPointsVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty routingPointsVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty avoidingPointsVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty islandsVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty portsVisibility = new SimpleBooleanProperty(false);
	protected BooleanProperty ecaVisibility = new SimpleBooleanProperty(true);
	protected BooleanProperty hrVisibility = new SimpleBooleanProperty(true);

	/**
	 * Sorted, duplicate-free union of the times of all loaded sources, rebuilt by
	 * buildComboTimesteps.
	 */
	protected ArrayList<Long> allTimestamps;

	protected SimpleIntegerProperty propertyNumberOfLoadedWeatherSources;
	protected SimpleBooleanProperty propertyNoWeatherDataLoaded;
	/**
	 * Mouse event that opened the context menu. The add-waypoint and set-forecast items take their
	 * map position from it, so they rely on onContextMenu having stored one.
	 */
	private SimpleObjectProperty<MouseEvent> contextMenuPositionProperty = new SimpleObjectProperty<>();

	protected Stage streamLineTool, logViewer, htmlEditor, downloadTool, routeViewer, syClientTool;
	/**
	 * Folder of the last file opened or saved through the choosers; null means the choosers start
	 * in weatherDir.
	 */
	protected String loadFilePath;
	private ImageView reportImageView;
	protected EventHandler<ActionEvent> pointForecastReportAction;
	/**
	 * While this is null, the report button in the chart header stays disabled.
	 */
	protected ObjectProperty<ValueLoader> pointForecastReportData = new SimpleObjectProperty<>();

	protected MapInteractionHandler myMapEventHandler;

	/**
	 * Extensions treated as images. Files matching them are shown in a viewer instead of being
	 * loaded as weather data.
	 */
	protected FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter("Image Files",
			"*.png", "*.jpg", "*.gif");

	private Label chartPaneLabel;

	/**
	 * Builds contextMenu from the items created in createAllContextMenuComponents, and is called
	 * as that method's last step.
	 */
	protected abstract void composeContextMenu();

	/**
	 * Called from propertyChange after the map has moved to the first time and been repainted;
	 * silent is true for DATA_ADDED_SILENT.
	 */
	protected abstract void dataAdded(boolean silent);

	protected abstract void dataRemoved();

	/**
	 * Receives the two opposite corners of the rectangle dragged out on the map, from
	 * finishOtherClipping, in the coordinates stored in wodArea.
	 */
	protected abstract void wod(double lon1, double lon2, double lat1, double lat2);

	protected abstract void subscribe(JsonObject request);

	/**
	 * Called once for each file dropped on the scene, in the order the dragboard lists them.
	 */
	protected abstract void onDragDropped(File file);

	protected abstract void editReportedWP(Waypoint selectedWaypoint);

	protected abstract void editWP(Waypoint selectedWaypoint);

	protected abstract void departureReport();

	/**
	 * Receives the object returned by preContextMenu before the menu is shown.
	 */
	protected abstract void adjustContextMenu(Object object);

	/**
	 * Called after buildComboTimesteps has set the new items and before it restores the selection.
	 */
	protected abstract void customizeTimesteps();

	protected abstract void actionLoadCatalog();

	public boolean close() {
		// Closing goes ahead without a product, in demo mode, without a routing controller, or
		// when confirmUnsavedRoute lets it proceed and preClose agrees. When the result is
		// false, no window is closed.
		boolean canClose = AppSettings.getInstance().getProduct() == null || AppSettings.getInstance().isDemo() ||
				newRoutingController == null || (newRoutingController.confirmUnsavedRoute() && preClose());

		// Tool windows that were opened are closed before the main stage; each one is skipped
		// while still null.
		if (canClose) {

			closeTools();
			stage.close();
		}
		return canClose;
	}

	private void closeTools() {
		if (streamLineTool != null)
			streamLineTool.close();

		if (logViewer != null)
			logViewer.close();

		if (htmlEditor != null)
			htmlEditor.close();

		if (downloadTool != null)
			downloadTool.close();

		if (syClientTool != null)
			syClientTool.close();

		if (routeViewer != null)
			routeViewer.close();
	}

	/**
	 * Hook for subclasses to stop closing. It runs only once confirmUnsavedRoute has returned
	 * true.
	 */
	protected boolean preClose() {
		return true;
	}

	/**
	 * Creates every context menu item with its label from bundle, wires each action and binds
	 * enable states to the shared properties, then lets composeContextMenu choose the layout.
	 * Needs bundle to be set. Routing items touch newRoutingController only when they are clicked.
	 */
	protected void createAllContextMenuComponents() {
		contextMenu = new ContextMenu();

		menuItemZoomToWeather = new MenuItem(bundle.getString("action.zoomToWeather"));
		menuItemZoomToWeather.disableProperty().bind(propertyNoWeatherDataLoaded);
		menuItemZoomToWeather.setOnAction(event -> actionZoomToWeather());

		menuItemZoomToRoute = new MenuItem(bundle.getString("action.zoomToRoute"));
		menuItemZoomToRoute.disableProperty().bind(loadedRouteProperty.isNull());
		menuItemZoomToRoute.setOnAction(event -> actionZoomToRoute());

		menuItemZoomToVoyage = new MenuItem(bundle.getString("action.zoomToVoyage"));
		menuItemZoomToVoyage.disableProperty().bind(loadedVoyageProperty.isNull());
		menuItemZoomToVoyage.setOnAction(event -> actionZoomToVoyage());

		menuItemZoomToWorld = new MenuItem(bundle.getString("action.zoomToWorld"));
		menuItemZoomToWorld.setOnAction(event -> actionZoomToWorld());

		menuItemOpenCatalog = new MenuItem(bundle.getString("action.openCatalog"));
		menuItemOpenCatalog.setOnAction(event -> actionLoadCatalog());

		menuItemPasteWeatherData = new MenuItem(bundle.getString("action.pasteWeatherData"));
		menuItemPasteWeatherData.setOnAction(event -> actionPasteWeatherData());

		menuItemRemoveWeatherData = new MenuItem(bundle.getString("action.removeWeatherData"));
		menuItemRemoveWeatherData.setOnAction(event -> DataRegistry.getInstance().clear());

		menuItemSetForecastPosition = new MenuItem(bundle.getString("action.setForecastPosition"));
		// Setting a forecast position is blocked while a route is loaded; its action is attached
		// further down, once contextMenuPositionProperty is in scope of the handlers.
		menuItemSetForecastPosition.disableProperty().bind(loadedRouteProperty.isNotNull());

		menuItemRemoveForecastPosition = new MenuItem(bundle.getString("action.removeForecastPosition"));
		menuItemRemoveForecastPosition.disableProperty().bind(forecastPositionProperty.isNull());
		menuItemRemoveForecastPosition.setOnAction(event -> forecastPositionProperty.setValue(null));

		menuItemRemoveDivider = new MenuItem(bundle.getString("action.removeDivider"));
		menuItemRemoveDivider.disableProperty().bind(dividerProperty.isNull());
		menuItemRemoveDivider.setOnAction(event -> dividerProperty.setValue(null));

		menuItemRouteManager = new MenuItem(bundle.getString("action.routeManager"));
		menuItemRouteManager.setOnAction(event -> newRoutingController.createRoute(true));

		menuItemLoadRoute = new MenuItem(bundle.getString("action.loadRoute"));
		menuItemLoadRoute.setOnAction(event -> newRoutingController.resetRoutes());

		menuItemNewRoute = new MenuItem(bundle.getString("action.newRoute"));
		menuItemNewRoute.setOnAction(event -> newRoutingController.updateDisplay());

		menuItemNewVoyageFromRoute = new MenuItem(bundle.getString("action.newVoyageFromRoute"));
		menuItemNewVoyageFromRoute.setOnAction(event -> actionNewVoyageFromLoadedRoute());
		menuItemNewVoyageFromRoute.disableProperty().bind(loadedRouteProperty.isNull());

		menuItemUnloadRoute = new MenuItem(bundle.getString("action.removeRouteFromChart"));
		menuItemUnloadRoute.disableProperty().bind(loadedRouteProperty.isNull());
		menuItemUnloadRoute.setOnAction(event -> newRoutingController.clearRoute());

		menuItemSaveRouteAs = new MenuItem(bundle.getString("action.saveRouteAs"));
		menuItemSaveRouteAs.setOnAction(event -> newRoutingController.copyRoute(loadedRouteProperty.get(), true));

		menuItemSaveRoute = new MenuItem(bundle.getString("action.saveRoute"));
		// Save and restore items start disabled and are not bound; nothing in this method enables
		// them.
		menuItemSaveRoute.setDisable(true);
		menuItemSaveRoute.setOnAction(event -> newRoutingController.saveRoute(loadedRouteProperty.get()));

		menuItemRestoreRoute = new MenuItem(bundle.getString("action.restoreRoute"));
		menuItemRestoreRoute.setDisable(true);
		menuItemRestoreRoute.setOnAction(event -> actionRestoreRoute(null));

		menuItemAddRouteWPItem = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.add"));
		// Uses the click position stored when the context menu opened.
		menuItemAddRouteWPItem.setOnAction(event -> addWaypoint(contextMenuPositionProperty.get()));

		menuItemDeleteRouteWPItem = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.delete"));
		// Enabled only with both a loaded route and a selected waypoint.
		menuItemDeleteRouteWPItem.disableProperty().bind(loadedRouteProperty.isNull().or(selectedWaypointProperty.isNull()));
		menuItemDeleteRouteWPItem.setOnAction(event -> deleteSelectedWaypoint());

		// Voyage menu

		menuItemSaveVoyage = new MenuItem(bundle.getString("action.saveVoyage"));
		menuItemSaveVoyage.setDisable(true);
		menuItemSaveVoyage.setOnAction(event -> actionSaveVoyage(null));

		menuItemSaveVoyageAs = new MenuItem(bundle.getString("action.saveVoyageAs"));
		menuItemSaveVoyageAs.setDisable(false);
		menuItemSaveVoyageAs.setOnAction(event -> actionSaveVoyageAs(event));

		menuItemRestoreVoyage = new MenuItem(bundle.getString("action.restoreVoyage"));
		menuItemRestoreVoyage.setDisable(true);
		menuItemRestoreVoyage.setOnAction(event -> actionRestoreVoyage(null));

		menuItemCloseVoyage = new MenuItem(bundle.getString("action.closeVoyage"));
		menuItemCloseVoyage.disableProperty().bind(loadedVoyageProperty.isNull());
		menuItemCloseVoyage.setOnAction(event -> actionCloseVoyage());

		menuItemEditSpeedProfile = new MenuItem(bundle.getString("action.editSpeedProfile"));
		menuItemEditSpeedProfile.setDisable(false);
		menuItemEditSpeedProfile.setOnAction(event -> actionEditSpeedProfiles());

		menuItemEditVoyageSettings = new MenuItem(bundle.getString("action.editVoyageSettings"));
		menuItemEditVoyageSettings.disableProperty().bind(loadedVoyageProperty.isNull());
		menuItemEditVoyageSettings.setOnAction(event -> actionEditVoyageSettings());

		menuItemAddVoyageWPItem = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.add"));
		menuItemAddVoyageWPItem.setOnAction(event -> addWaypoint(contextMenuPositionProperty.get()));

		menuItemDepartureReport = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.departure.report"));
		menuItemDepartureReport.setOnAction(event -> departureReport());

		menuItemDeleteVoyageWPItem = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.delete"));
		menuItemDeleteVoyageWPItem.disableProperty().bind(loadedVoyageProperty.isNull().or(selectedWaypointProperty.isNull()));
		menuItemDeleteVoyageWPItem.setOnAction(event -> deleteSelectedWaypoint());

		// Converts the click that opened the menu to LATLON and makes it the forecast position.
		menuItemSetForecastPosition.setOnAction(event -> {
			MouseEvent mouseEvent = contextMenuPositionProperty.get();
			GeoPosition position = weatherMapCalculator.pickPoint(mouseEvent.getX(), mouseEvent.getY());
			GeoPosition geo = weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
			forecastPositionProperty.setValue(geo);
		});

		// Waypoint edit menu
		menuItemReportWP = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.report"));
		menuItemReportWP.setOnAction(event -> reportSelectedWaypoint());

		menuItemEditWP = new MenuItem(bundle.getString("weathermap.context.menu.waypoint.edit"));
		menuItemEditWP.setOnAction(event -> editSelectedWaypoint());

		composeContextMenu();
	}

	protected void actionNewVoyageFromLoadedRoute() {

	}


	/**
	 * Picks the map point under the mouse; a click off the map gives null and adds nothing. The
	 * new waypoint is inserted relative to the current selection and then becomes the selection,
	 * so the next insert is relative to it.
	 */
	private void addWaypoint(MouseEvent event) {
		GeoPosition position = weatherMapCalculator.pickPoint(event.getX(), event.getY());

		if (position != null) {
			GeoPosition geo = weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
			Waypoint waypoint = newRoutingController.insertWaypoint(selectedWaypointProperty.get(), geo);
			selectedWaypointProperty.set(waypoint);
		}
	}

	private void editSelectedWaypoint() {
		Waypoint waypoint = selectedWaypointProperty.get();

		if (waypoint != null) {
			editWP(waypoint);
		}

	}

	private void reportSelectedWaypoint() {
		Waypoint waypoint = selectedWaypointProperty.get();

		if (waypoint != null) {
			editReportedWP(waypoint);
		}

	}


	/**
	 * The return value of getPreviousWaypoint is taken before removeWaypoint runs and becomes the new
	 * selection. When it is null, the selection still points at the removed waypoint.
	 */
	private void deleteSelectedWaypoint() {
		Waypoint wp = selectedWaypointProperty.get();

		if (wp != null) {
			Waypoint previousWaypoint = newRoutingController.getPreviousWaypoint(wp);
			newRoutingController.removeWaypoint(wp);
			if (previousWaypoint != null) {
				selectedWaypointProperty.set(previousWaypoint);
			}
		}

	}


	/**
	 * True only when a divider voyage is set and its base route contains the waypoint; false while
	 * no divider exists.
	 */
	protected boolean isDividerPoint(Waypoint waypoint) {
		boolean result = false;

		if (dividerProperty != null && dividerProperty.get() != null && dividerProperty.get().getBaseRoute().contains(waypoint))
			result = true;

		return result;
	}

	/**
	 * Empty default; subclasses override the route and voyage actions they support.
	 */
	@FXML
	protected void actionRestoreRoute(ActionEvent event) {

	}

	@FXML
	protected void actionSaveVoyage(ActionEvent event) {

	}

	@FXML
	protected void actionSaveVoyageAs(ActionEvent event) {

	}

	@FXML
	protected void actionRestoreVoyage(ActionEvent event) {

	}

	@FXML
	protected void actionCloseVoyage() {

	}

	@FXML
	protected void actionEditVoyageSettings() {

	}

	@FXML
	protected void actionEditSpeedProfiles() {

	}


	/**
	 * Opens the catalog dialog and reacts to each result through a listener on its result
	 * property. NO downloads, checks and saves the file without loading it, then reopens the
	 * dialog. YES downloads, saves and loads the file, and reopens only on an invalid file. OTHER
	 * passes the dialog's request to subscribe.
	 */
	protected void actionLoadCatalog(License license, WeatherFormatter formatter) {
		CatalogDlg dlg = new CatalogDlg(stage, bundle, stylesheets, DLG_ICON, HELP_ICON, tempDir, fileSeparator,
				sdf, sdfSystem, weatherMapCalculator.getState(), 800, 600, license);

		// The result is read from the dialog rather than from newValue. The reset to CANCEL below
		// also reaches this listener and goes through none of the branches.
		ChangeListener listener = (observable, oldValue, newValue) -> {
			ButtonType result = (ButtonType) dlg.getResult();

			if (result.getButtonData() == ButtonBar.ButtonData.NO) {
				File file = dlg.download();

				if (file != null) {
					// A file counts as invalid only when the registry cannot load it and its
					// extension is not an image one. The extension is rebuilt as a glob, e.g.
					// chart.png gives *.png, which matches imageFilter.
					if (!DataRegistry.getInstance().loadFile(file) && !imageFilter.getExtensions().contains("*" + file.getPath()
							.substring(file.getPath().lastIndexOf('.')))) {
						AlertDlg alertDlg = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, DLG_ICON,
								bundle.getString("appcontroller.importer.alert5.title"),
								bundle.getString("appcontroller.importer.alert5.header"),
								bundle.getString("appcontroller.importer.alert5.txt"), stage);
						alertDlg.showAndWait();
						LogDispatcher.getInstance().log("Invalid GRIB file downloaded: " + file.getName(), LogDispatcher.LogLevel.ERROR);
					} else {
						// With false, the file is only saved to a chosen place, not loaded; the
						// dialog reopens afterwards.
						saveAndLoadFile(file, false);
					}
				}

				// Reopens the catalog so further downloads can follow, whether or not this one
				// succeeded.
				dlg.show();
			} else if (result.getButtonData() == ButtonBar.ButtonData.YES) {
				File file = dlg.download();

				if (file != null) {
					if (!DataRegistry.getInstance().loadFile(file) && !imageFilter.getExtensions().contains("*" + file.getPath()
							.substring(file.getPath().lastIndexOf('.')))) {
						AlertDlg alertDlg = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, DLG_ICON,
								bundle.getString("appcontroller.importer.alert6.title"),
								bundle.getString("appcontroller.importer.alert6.header"),
								bundle.getString("appcontroller.importer.alert6.txt"), stage);
						alertDlg.showAndWait();
						LogDispatcher.getInstance().log("Invalid GRIB file downloaded: " + file.getName(), LogDispatcher.LogLevel.ERROR);
						dlg.show();
					} else {
						saveAndLoadFile(file, true);
					}
				}
			} else if (result.getButtonData() == ButtonBar.ButtonData.OTHER) {
				subscribe(dlg.getRequest());
			}
		};
		dlg.resultProperty().addListener(listener);
		// Resetting the result each time the dialog shows makes the next choice a real change, so
		// the listener fires even when the same button is pressed twice in a row.
		dlg.setOnShowing(event -> dlg.resultProperty().set(ButtonType.CANCEL));

		dlg.show();
		// The map preview gets the current chart state and formatter after the dialog is shown.
		dlg.showMap(weatherMapCalculator.getState(), formatter);
	}

	@FXML
	private void actionPasteWeatherData() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

		if (clipboard.hasFiles()) {
			try {
				// Only the first clipboard file is used. It is copied into weatherDir and the copy
				// is loaded; any failure is only logged.
				File file = clipboard.getFiles().get(0);
				file = copyWeatherFile(file);
				loadFile(file);
			} catch (Exception e) {
				LogDispatcher.getInstance().log(e.getMessage(), LogDispatcher.LogLevel.ERROR);
			}
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("DATA_ADDED".equals(evt.getPropertyName()) || "DATA_ADDED_SILENT".equals(evt.getPropertyName())) {

			Vector<Long> times = DataRegistry.getInstance().getTimes();

			// The map's time is set directly and timestampProperty is not touched. With no times
			// left, e.g. after the last source is removed, the map only repaints.
			if (times.size() > 0) {
				map.setTimestamp(times.get(0));
			}

			map.repaintWeatherData();
			dataAdded("DATA_ADDED_SILENT".equals(evt.getPropertyName()));
		}

		if ("DATA_REMOVED".equals(evt.getPropertyName())) {

			Vector<Long> times = DataRegistry.getInstance().getTimes();

			if (times.size() > 0) {
				map.setTimestamp(times.get(0));
			}

			map.repaintWeatherData();
			dataRemoved();
		}

		if ("DATA_ERROR".equals(evt.getPropertyName())) {
			AlertDlg alert = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, DLG_ICON,
					bundle.getString("application.data.title"), bundle.getString("application.data.alert.header"),
					bundle.getString("application.data.alert.txt"), stage);
			alert.showAndWait();
		}
	}

	@FXML
	private void actionLoadFile() {
		FileChooser chooser = new FileChooser();

		chooser.setTitle(bundle.getString("dlg.loadfile.title"));

		if (loadFilePath == null)
			chooser.setInitialDirectory(weatherDir);
		else
			chooser.setInitialDirectory(new File(loadFilePath));

		File file = chooser.showOpenDialog(stage);

		if (file != null) {
			loadFile(file);
			loadFilePath = file.getParent();
		}
	}


	/**
	 * Lets the user pick where to keep a downloaded file and copies it there, overwriting any
	 * existing file. When load is true, the copy is shown in an image viewer or loaded as weather
	 * data. Cancelling the save dialog skips everything, and copy failures are logged.
	 */
	protected void saveAndLoadFile(File file, boolean load) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(bundle.getString("dlg.loadfile.title"));

		if (loadFilePath == null)
			chooser.setInitialDirectory(weatherDir);
		else
			chooser.setInitialDirectory(new File(loadFilePath));

		chooser.setInitialFileName(file.getName());
		File outputFile = chooser.showSaveDialog(stage);

		if (outputFile != null) {
			try {
				Files.copy(file.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				if (load) {
					if (imageFilter.getExtensions().contains("*" + outputFile.getPath()
							.substring(outputFile.getPath().lastIndexOf('.')))) {
						try {
							URL url = outputFile.toURI().toURL();
							Image image = new Image(url.toString());
							ImageView imageView = new ImageView();
							imageView.setImage(image);

							ScrollPane pane = new ScrollPane();
							pane.setContent(imageView);
							pane.setPannable(true);

							BorderPane borderPane = new BorderPane();
							borderPane.setCenter(pane);

							// The viewer is 100 px larger than the image but no larger than the
							// window minus 100 px. For example, a 600 px wide image in a 1200 px
							// stage gives 700.
							borderPane.setMaxWidth(Math.min(image.getWidth() + 100, stage.getWidth() - 100));
							borderPane.setMaxHeight(Math.min(image.getHeight() + 100, stage.getHeight() - 100));

							SimplePaneTool tool = new SimplePaneTool(bundle, stylesheets, DLG_ICON, HELP_ICON,
									outputFile.getName(), borderPane);

							tool.show();

						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else {
						// Only weather files update loadFilePath; image files and load=false leave
						// it as it was.
						loadFile(outputFile);
						loadFilePath = outputFile.getParent();
					}

				}
			} catch (IOException e) {
				LogDispatcher.getInstance().log("Showing file " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
			}
		}
	}

	/**
	 * Clears all loaded data first, so a load replaces the current sources rather than adding to
	 * them. Once initialized, a non-modal dialog with an indeterminate spinner stays up while the
	 * registry loads, and the progress listener closes it.
	 */
	protected void loadFile(File file) {
		try {
			dataService.clear();

			PropertyChangeListener progressListener = null;

			if (initialized) {
				final AlertDlg alert = new AlertDlg(Alert.AlertType.INFORMATION, bundle, stylesheets, DLG_ICON,
						bundle.getString("application.data.title"), bundle.getString("application.data.header"), null,
						stage);

				String txt = MessageFormat.format(bundle.getString("application.data.txt"), file.getName());
				ProgressIndicator indicator;
				HBox box = new HBox();
				final Label label = new Label(txt);
				indicator = new ProgressIndicator(-1);
				indicator.setMinWidth(30);
				indicator.setMinHeight(30);
				indicator.setPrefWidth(30);
				indicator.setPrefHeight(30);
				box.getStyleClass().add("default-box");
				box.getChildren().add(indicator);
				box.getChildren().add(new Label("  "));
				box.getChildren().add(label);
				alert.getDialogPane().setContent(box);
				alert.show();

				progressListener = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						double segment = 200;
						// only a negative progress value closes the dialog
						if ((((Integer) evt.getNewValue()).doubleValue() % segment) / segment < 0) {
							// The close is posted with Platform.runLater so it runs on the FX
							// application thread whichever thread sends the progress event.
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									alert.close();
								}
							});

						} else {
							// Any other value keeps the spinner indeterminate.
							indicator.progressProperty().set(-1);
						}
					}

				};

			}

			// Before initialization the listener stays null and loading runs without feedback;
			// exceptions are logged and printed.
			dataService.loadFileAsync(file, progressListener, false);
			LogDispatcher.getInstance().log("Loading file " + file, LogDispatcher.LogLevel.DEBUG);
		} catch (Exception e) {
			LogDispatcher.getInstance().log("Loading file " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
			e.printStackTrace();
		}
	}

	@Override
	public void logChanged(LogDispatcher.LogLevel level) {
		String txt = LogDispatcher.getInstance().getContent();

		if (txt.length() > 0 && level.ordinal() >= LogDispatcher.LogLevel.DEBUG.ordinal()) {
			System.out.println(txt);
		}
	}

	@FXML
	public void actionZoomIn() {

		// One zoom step in and a repaint; actionZoomOut below does the same with −1.
		weatherMapCalculator.zoomStep(1.0);
		map.paint();
	}

	@FXML
	public void actionZoomOut() {
		weatherMapCalculator.zoomStep(-1.0);
		map.paint();
	}

	@FXML
	protected void actionZoomToRoute() {
		// Zooms to the loaded route, or to the loaded voyage in actionZoomToVoyage; a null value
		// does nothing.
		zoomToRoute(loadedRouteProperty.get());
	}

	@FXML
	protected void actionZoomToVoyage() {
		zoomToRoute(loadedVoyageProperty.get());
	}


	/**
	 * The route only decides whether to zoom: it must be non-null with at least one point. The box
	 * comes from map.getRouteBoundingBox() and is fitted with a 20 px border.
	 */
	public void zoomToRoute(Route route) {
		if (route != null && route.getList().size() > 0) {

			ArrayList<GeoPosition> box = map.getRouteBoundingBox();
			if (box != null) {
				zoomToBoundingBox(box, 20);
			}
		}
	}

	/**
	 * The voyage itself is passed to map, so its own bounding box is used; it needs a base route
	 * with at least one point.
	 */
	public void zoomToRoute(Voyage voyage) {
		if (voyage != null && voyage.getBaseRoute() != null && voyage.getBaseRoute().getList().size() > 0) {

			ArrayList<GeoPosition> box = map.getRouteBoundingBox(voyage);

			if (box != null) {
				zoomToBoundingBox(box, 20);
			}
		}
	}


	@FXML
	protected void actionZoomToWorld() {

		weatherMapCalculator.fitWorld();
		map.paint();
	}

	/**
	 * Fits the points into the view, leaving borderInPixels free at the edges, then repaints the
	 * map with the new projection.
	 */
	protected void zoomToBoundingBox(ArrayList<GeoPosition> bBox, double borderInPixels) {
		weatherMapCalculator.fitPoints(bBox, borderInPixels);

		// paint map
		map.paint();
	}

	@FXML
	public void actionZoomToWeather() {
		// Zooms only to the grid of the first registry item, and only when that item is GridData;
		// its first grid definition gives the corners.
		DataRegistry registry = DataRegistry.getInstance();

		if (registry.getItems().size() > 0) {

			ValueProvider dataSet = registry.getItems().get(0).getDataSet();

			if (dataSet instanceof GridData) {
				GridDefinition gridDefinition = ((GridData) dataSet).getDescriptions().get(0);

				double lowerLatitude = gridDefinition.getFirstLat();
				double lowerLongitude = gridDefinition.getFirstLon();
				// The far edge is the first value plus the increment times (count − 1). For
				// example, first longitude −20 with step 0.5 and 81 columns gives 20.
				double highLongitude = lowerLongitude + gridDefinition.getLonIncrement() * (gridDefinition.getColumns() - 1);
				double highLatitude = lowerLatitude + gridDefinition.getLatIncrement() * (gridDefinition.getRows() - 1);


				// Five points close the rectangle, starting and ending at
				// lowerLongitude/highLatitude; it is fitted with no border.
				ArrayList<GeoPosition> boundingBox = new ArrayList<>();
				boundingBox.add(new GeoPosition(lowerLongitude, highLatitude, GeoPosition.CoordinateType.LATLON));
				boundingBox.add(new GeoPosition(highLongitude, highLatitude, GeoPosition.CoordinateType.LATLON));
				boundingBox.add(new GeoPosition(highLongitude, lowerLatitude, GeoPosition.CoordinateType.LATLON));
				boundingBox.add(new GeoPosition(lowerLongitude, lowerLatitude, GeoPosition.CoordinateType.LATLON));
				boundingBox.add(new GeoPosition(lowerLongitude, highLatitude, GeoPosition.CoordinateType.LATLON));
				zoomToBoundingBox(boundingBox, 0);

			}
		}
	}

	/**
	 * Moves to the registry time equal to timestamp, otherwise to the one nextIndex returns.
	 * Failing both, it uses timestamp itself, which may lie between or outside the loaded times.
	 */
	public void goToTimestampBefore(Long timestamp) {
		Integer index = DataRegistry.getInstance().indexOfTime(timestamp);

		if (index != null) {
			Long time = DataRegistry.getInstance().getTimes().get(index);
			timestampProperty.set(time);
		} else {
			index = DataRegistry.getInstance().nextIndex(timestamp);

			if (index != null) {
				Long time = DataRegistry.getInstance().getTimes().get(index);
				timestampProperty.set(time);
			} else {
				// set wp timestamp as new time stamp
				timestampProperty.set(timestamp);
			}
		}
	}

	/**
	 * Prefers the time nextIndex finds. When there is none, it clamps to the loaded range: a
	 * timestamp at or after the last time selects the last time, anything else selects the first.
	 * With no times loaded, nothing changes.
	 */
	protected void goToInitialTimestamp(long timestamp) {
		Integer index = DataRegistry.getInstance().nextIndex(timestamp);

		if (index != null) {
			Long time = DataRegistry.getInstance().getTimes().get(index);
			timestampProperty.set(time);
		} else if (DataRegistry.getInstance().getTimes().size() > 0) {
			Long first = DataRegistry.getInstance().getTimes().get(0);
			Long last = DataRegistry.getInstance().getTimes().get(DataRegistry.getInstance().getTimes().size() - 1);
			if (last <= timestamp) {
				timestampProperty.set(last);
			} else {
				timestampProperty.set(first);
			}
		}
	}

	protected double getSnapOffset(MouseEvent event, GeoPosition area) {
		// Picks the point 20 px above the mouse and returns its latitude minus area's latitude.
		GeoPosition position = weatherMapCalculator.pickPoint(event.getX(), event.getY() - 20);
		return getSnapOffset(position, area);
	}

	/**
	 * Latitude distance covered by 5 view units at the map centre. The centre is shifted 5 units
	 * toward lower view y, converted back to LATLON and compared with the centre's latitude.
	 */
	protected double getSnapOffset() {
		GeoPosition position = weatherMapCalculator.getCenter();
		GeoPosition geo = weatherMapCalculator.convert(position, GeoPosition.CoordinateType.VIEWPART);
		GeoPosition position2 = new GeoPosition(geo.getLongitude(), geo.getLatitude() - 5, geo.getKind());
		GeoPosition geo2 = weatherMapCalculator.convert(position2, GeoPosition.CoordinateType.LATLON);

		return geo2.getLatitude() - position.getLatitude();
	}


	/**
	 * Returns 0 when the point is null, e.g. when pickPoint missed the map.
	 */
	protected double getSnapOffset(GeoPosition float2, GeoPosition area) {
		if (float2 != null) {
			GeoPosition geo = weatherMapCalculator.convert(float2, GeoPosition.CoordinateType.LATLON);
			return geo.getLatitude() - area.getLatitude();
		} else {
			return 0f;
		}
	}

	/**
	 * Fills pane with one label for each colour band of parameter key, each bordered in the band
	 * colour with the formatter's alpha. With up false, the pane is only emptied.
	 */
	public void showColorBar(int key, boolean up, WeatherFormatter formatter, String textStyle, Pane pane) {
		pane.getChildren().clear();

		if (up) {
			ArrayList<WeatherFormatter.Threshold> thresholds = formatter.buildPoints(IsolineBuilder.ResultKind.AREAS,
					key, -Float.MAX_VALUE, Float.MAX_VALUE);

			if (thresholds.size() > 0) {
				Float low = null;
				Float lastValue;
				for (int j = 0; j < thresholds.size(); j++) {
					Double value = thresholds.get(j).getThreshold();
					java.awt.Color color = null;
					String s = null;
					if (value != null) {
						lastValue = value.floatValue();
						low = lastValue;
						// The first threshold labels the band below it, as " < v0".
						if (j == 0) {
							s = " < " + formatter.formatParameterValue(key, true, lastValue);
							color = formatter.getColorFor(thresholds, lastValue);
						} else {
							// Later thresholds label the band between the previous and the current
							// value; for example, 10 and 20 give "10 - 20", formatted for the
							// parameter.
							String s1 = formatter.formatParameterValue(key, false, thresholds.get(j - 1).getThreshold()
									.floatValue());
							String s2 = formatter.formatParameterValue(key, true, lastValue);
							s = s1 + " - " + s2;
							color = formatter.getColorFor(thresholds, lastValue);
						}
					} else if (low != null) {
						lastValue = low;
						lastValue++;
						s = " > " + formatter.formatParameterValue(key, true, low);
						color = formatter.getColorFor(thresholds, lastValue);
					}


					// Entries without a colour, such as a null threshold before any value, get no
					// label.
					if (color != null) {
						double alpha = formatter.getAlpha(key);
						// Builds #rrggbbaa with two hex digits per channel. The int cast of
						// getAlpha fills the alpha slot, which keeps two digits only for
						// values 0..255.
						String format = String.format("-fx-border-color: #%02x%02x%02x%02x", color.getRed(), color.getGreen(),
								color.getBlue(), (int) alpha);

						Label label = new Label(s);
						label.getStyleClass().add(textStyle);
						label.setStyle(format);
						pane.getChildren().add(label);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the time step box from all loaded sources. The current timestamp stays selected if
	 * it still exists; otherwise the first entry is selected.
	 */
	protected void buildComboTimesteps() {
		if (this.timeSteps != null) {
			// The set drops times shared by several sources, and sorting afterwards restores
			// chronological order.
			Set<Long> resultSet = new HashSet<>();

			Vector<GribSource> gribs = dataService.getItems();

			for (int i = 0; i < gribs.size(); i++) {
				ValueProvider data = gribs.get(i).getDataSet();
				ArrayList<Long> times = data.getTimes();

				for (int j = 0; j < times.size(); j++) {
					resultSet.add(times.get(j).longValue());
				}
			}

			allTimestamps = new ArrayList<>();
			for (Long resultElement : resultSet) {
				allTimestamps.add(resultElement);
			}
			Collections.sort(allTimestamps);

			ObservableList<DateNode> list = FXCollections.observableArrayList();
			DateNode timestampToSelect = null;

			for (int i = 0; i < allTimestamps.size(); i++) {
				Long timestamp = allTimestamps.get(i);
				DateNode citem = new DateNode(timestamp, sdf);
				list.add(citem);

				// Remembers the entry equal to the current timestamp so the selection survives the
				// rebuild.
				if (timestampProperty.getValue() != null && timestamp.longValue() == timestampProperty.getValue().longValue()) {
					timestampToSelect = citem;
				}
			}

			timeSteps.setItems(list);

			customizeTimesteps();

			if (first != null) {
				// Navigation buttons are disabled while no time exists. first and last may be
				// absent from the layout, while the animation button is used without a null check.
				first.disableProperty().set(list.size() == 0);
			}
			animation.disableProperty().set(list.size() == 0);
			if (last != null) {
				last.disableProperty().set(list.size() == 0);
			}

			if (list.size() > 0) {
				// The old listener is removed before a new one with the new count is added, so a
				// rebuild never leaves two listeners writing timestampProperty. With an empty
				// list, the previous listener stays attached.
				if (this.timestampChangeListener != null) {
					this.timeSteps.getSelectionModel().selectedItemProperty().removeListener(this.timestampChangeListener);
				}
				this.timestampChangeListener = new MainApplicationController.TimestepChangeListener(list.size());
				this.timeSteps.getSelectionModel().selectedItemProperty().addListener(this.timestampChangeListener);
			}

			// Selecting fires the listener, which writes the chosen time to timestampProperty.
			if (timestampToSelect != null)
				this.timeSteps.getSelectionModel().select(timestampToSelect);
			else if (list.size() > 0) {
				this.timeSteps.getSelectionModel().select(0);
			}
		}
	}

	@FXML
	public void actionFirstTimestamp() {
		if (timeSteps != null) {
			timeSteps.getSelectionModel().selectFirst();
		}
	}

	@FXML
	public void actionPreviousTimestamp() {
		// Steps back in the box when an entry above index 0 is selected. Otherwise it moves
		// timestampProperty directly to the registry's previous time or, failing that, to the
		// six-hour grid.
		if (timeSteps != null && timeSteps.getSelectionModel().selectedIndexProperty() != null &&
				timeSteps.getSelectionModel().selectedIndexProperty().intValue() != -1 &&
				timeSteps.getSelectionModel().selectedIndexProperty().intValue() > 0) {
			timeSteps.getSelectionModel().selectPrevious();
		} else {
			long timestamp = timestampProperty.longValue();
			Integer index = DataRegistry.getInstance().previousIndex(timestamp);

			if (index != null) {
				Long time = DataRegistry.getInstance().getTimes().get(index);
				timestampProperty.set(time);
			} else {
				// hours holds the milliseconds past the last six-hour boundary of epoch time. On a
				// boundary the step is a full six hours back, e.g. 12:00 UTC goes to 06:00;
				// otherwise it floors, e.g. 14:30 goes to 12:00.
				long hours = timestamp % SIX_HOURS;

				if (hours == 0) {
					timestampProperty.set(timestamp - SIX_HOURS);
				} else {
					timestampProperty.set(timestamp - hours);
				}
			}
		}
	}

	@FXML
	public void actionNextTimestamp() {
		// Steps forward in the box unless the last entry or nothing is selected; then it uses the
		// registry's next time or the six-hour grid.
		if (timeSteps != null && timeSteps.getSelectionModel().selectedIndexProperty() != null &&
				timeSteps.getSelectionModel().selectedIndexProperty().intValue() != -1 &&
				timeSteps.getSelectionModel().selectedIndexProperty().intValue() < timeSteps.getItems()
						.size() - 1) {
			timeSteps.getSelectionModel().selectNext();
		} else {
			long timestamp = timestampProperty.longValue();
			Integer index = DataRegistry.getInstance().nextIndex(timestamp);

			if (index != null) {
				Long time = DataRegistry.getInstance().getTimes().get(index);
				timestampProperty.set(time);
			} else {
				// Always moves to the next six-hour boundary: both 14:30 and 12:00 become 18:00.
				long hours = timestamp % SIX_HOURS;
				timestampProperty.set(timestamp - hours + SIX_HOURS);
			}
		}
	}

	@FXML
	public void actionLastTimestamp() {
		if (timeSteps != null) {
			timeSteps.getSelectionModel().selectLast();
		}
	}

	@FXML
	private void actionAnimation() {
		// Toggles the animation. It swaps the button icon, then either starts an endless timeline
		// that advances one time step every 2 s or stops the running one.
		animationRunning = !animationRunning;

		if (!animationRunning) {
			Image image = new Image(
					this.getClass().getResourceAsStream("/de/lorveria/viewer/application/images/Icon_02Aanimation b.png"),
					24, 24, true, true);
			animation.setGraphic(new ImageView(image));
		} else {
			Image image = new Image(this.getClass().getResourceAsStream(
					"/de/lorveria/viewer/application/images/Icon_03Aanimation stop b.png"), 24, 24, true, true);
			animation.setGraphic(new ImageView(image));
		}

		if (animationRunning) {
			animationTimeline = new Timeline(new KeyFrame(Duration.millis(2000), new EventHandler<ActionEvent>() {
				public void handle(ActionEvent actionEvent) {
					// count is the list size from the latest buildComboTimesteps, so index count −
					// 1 is the last entry and the animation wraps from there to the first.
					if (timeSteps.getSelectionModel().getSelectedIndex() == timestampChangeListener.count - 1) {
						timeSteps.getSelectionModel().selectFirst();
					} else {
						timeSteps.getSelectionModel().selectNext();
					}
				}
			}));
			animationTimeline.setCycleCount(Timeline.INDEFINITE);
			animationTimeline.play();
		} else {
			// Stops the timeline created by the previous toggle.
			animationTimeline.stop();

		}
	}


	/**
	 * Accepts copies of dragged files and passes every dropped file to onDragDropped.
	 */
	protected void initFileDragAndDrop(Scene scene) {
		scene.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();

				if (db.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					// Drags without files are consumed without accepting a transfer mode, so no
					// drop is offered for them.
					event.consume();
				}
			}
		});

		// Dropping over surface
		scene.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;

				if (db.hasFiles()) {
					// Success is reported as soon as files are present. An exception from
					// onDragDropped stops the remaining files and is only logged.
					success = true;
					File singleFile;
					try {
						List<File> dartboardFiles = db.getFiles();

						for (Iterator<File> i = dartboardFiles.iterator(); i.hasNext(); ) {
							singleFile = i.next();

							MainApplicationController.this.onDragDropped(singleFile);
						}
					} catch (Exception e) {
						LogDispatcher.getInstance().log(e.getMessage(), LogDispatcher.LogLevel.ERROR);
					}
				}

				event.setDropCompleted(success);
				event.consume();
			}
		});
	}


	/**
	 * Copies the file into weatherDir under its own name, replacing any file of that name, and
	 * returns the copy.
	 */
	protected File copyWeatherFile(File source) throws IOException {
		File output = new File(weatherDir + fileSeparator + source.getName());

		Files.copy(source.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);

		return output;
	}

	protected void setParameterValue(StringProperty fillProperty, String txtValue, String defValue) {
		// A null value shows defValue instead.
		if (txtValue != null)
			fillProperty.setValue(txtValue);
		else
			fillProperty.setValue(defValue);
	}

	/**
	 * Shows a weather icon from the resources in place of text. A null name or any failure to
	 * load, including a missing resource where getResource gives null, leaves no graphic and the
	 * text "---".
	 */
	protected void showImage(Label label, String imageFileName) {
		if (imageFileName != null) {
			String resName = "/de/lorveria/viewer/resources/images/weather3/" + imageFileName;
			try {
				URL resourceURL = this.getClass().getResource(resName);
				String url = resourceURL.toString();

				Image image = new Image(url);
				label.setGraphic(new ImageView(image));
				label.textProperty().set("");

				// Returning here skips the fallback below.
				return;
			} catch (Exception e) {
				LogDispatcher.getInstance().log("Error loading image '" + imageFileName + "'", LogDispatcher.LogLevel.ERROR);
			}

		}

		label.setGraphic(null);
		label.textProperty().set("---");
	}

	/**
	 * The title shows the current timestamp formatted with sdf, or a default title when none is
	 * set. The position text fills both the details label and chartPaneLabel, so setChartPaneTitle
	 * must have created that label first.
	 */
	protected void updateDetailsPaneTitle(String position) {
		Long timestamp = timestampProperty.getValue();

		if (timestamp != null) {
			String txt = MessageFormat.format(bundle.getString("weathermap.details.title"),
					new TimeZoneFormatter(sdf).format(new Date(timestamp)));

			detailsPane.setText(txt);
		} else {
			detailsPane.setText(bundle.getString("weathermap.details.title.default"));
		}

		if (position != null) {
			String txt = MessageFormat.format(bundle.getString("weathermap.details.pos"), position);

			detailsPositionLabel.setText(txt);

			txt = MessageFormat.format(bundle.getString("weathermap.chartPane.title"), position);

			chartPaneLabel.setText(txt);
		} else {
			detailsPositionLabel.setText(bundle.getString("weathermap.details.pos.default"));
			chartPaneLabel.setText(bundle.getString("weathermap.chartPane.title.default"));
		}
	}


	/**
	 * Replaces the chart pane's title with a header box: the label on the left, a growing spacer,
	 * and the point-report button on the right. The button is added only in multi-point mode or
	 * for the SP_WW product.
	 */
	public void setChartPaneTitle(String title) {
		HBox box = new HBox();

		HBox labelBox = new HBox();
		HBox buttonBox = new HBox();

		box.getChildren().add(labelBox);

		Region region = new Region();
		box.getChildren().add(region);

		box.getChildren().add(buttonBox);

		chartPaneLabel = new Label(title);
		labelBox.getChildren().add(chartPaneLabel);
		labelBox.setAlignment(Pos.CENTER_LEFT);

		Button button = new Button();
		button.setOnAction(pointForecastReportAction);
		// The ImageView from the constructor is reused as the graphic. A JavaFX node has only one
		// parent, so calling this again moves the icon to the new button.
		button.setGraphic(reportImageView);
		button.disableProperty().bind(pointForecastReportData.isNull());

		button.tooltipProperty().set(new Tooltip(bundle.getString("tooltip.forecast.point.report")));

		if (AppSettings.getInstance().isMultiPoint() ||
				AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW)
			buttonBox.getChildren().add(button);

		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		HBox.setHgrow(region, Priority.ALWAYS);

		// Header width follows the accordion width minus 50 px, so the spacer pushes the button to
		// the right edge.
		box.prefWidthProperty().bind(detailsAccordion.widthProperty().subtract(50));

		chartPane.setGraphic(box);

		// Text is set to null so only the graphic header shows.
		chartPane.setText(null);
	}


	/**
	 * Converts a screen rectangle given by any two opposite corners into two LATLON corners,
	 * upper-left first.
	 */
	protected ArrayList<GeoPosition> getArea(double fromX, double toX, double fromY, double toY) {

		// Normalises to the smaller x and y; for example, fromX 300 and toX 100 give ox 100 and
		// width 200.
		double ox = toX > fromX ? fromX : toX;
		double oy = fromY > toY ? toY : fromY;
		double width = Math.abs(toX - fromX);
		double height = Math.abs(fromY - toY);

		ArrayList<GeoPosition> area = new ArrayList<>(2);

		GeoPosition position = weatherMapCalculator.convert(
				new GeoPosition(ox, oy, GeoPosition.CoordinateType.VIEWPART),
				GeoPosition.CoordinateType.LATLON);
		// Longitudes past ±180 are shifted by one full turn, e.g. 190 becomes −170; only one shift
		// is made.
		if (position.getLongitude() > 180) {
			position = new GeoPosition(position.getLongitude() - 360, position.getLatitude(), position.getKind());
		}
		if (position.getLongitude() < -180) {
			position = new GeoPosition(position.getLongitude() + 360, position.getLatitude(), position.getKind());
		}
		area.add(0, position);

		GeoPosition lowerRight = weatherMapCalculator.convert(new GeoPosition(ox + width, oy + height, GeoPosition.CoordinateType.VIEWPART),
				GeoPosition.CoordinateType.LATLON);
		if (lowerRight.getLongitude() > 180) {
			lowerRight = new GeoPosition(lowerRight.getLongitude() - 360, lowerRight.getLatitude(), lowerRight.getKind());
		}
		if (lowerRight.getLongitude() < -180) {
			lowerRight = new GeoPosition(lowerRight.getLongitude() + 360, lowerRight.getLatitude(), position.getKind());
		}
		area.add(1, lowerRight);

		return area;
	}

	protected void toggleStreamLineVisibility() {
		// Each toggle only inverts its flag; nothing in these methods repaints.
		streamLineVisibility.set(!streamLineVisibility.get());
	}

	protected void togglePathfindingVisibility() {
		pathfindingVisibility.set(!pathfindingVisibility.get());
	}

	protected void toggleXPointsVisibility() {
		xPointsVisibility.set(!xPointsVisibility.get());
	}

	protected void toggleRoutingPointsVisibility() {
		routingPointsVisibility.set(!routingPointsVisibility.get());
	}


	protected void toggleAvoidingPointsVisibility() {
		avoidingPointsVisibility.set(!avoidingPointsVisibility.get());
	}

	protected void toggleIslandsVisibility() {
		islandsVisibility.set(!islandsVisibility.get());
	}

	protected void togglePortsVisibility() {
		portsVisibility.set(!portsVisibility.get());
	}

	protected void toggleECAVisibility() {
		ecaVisibility.set(!ecaVisibility.get());
	}

	protected void toggleHRVisibility() {
		hrVisibility.set(!hrVisibility.get());
	}


	protected void setWeatherVisibility(ActionEvent event) {
		// In multi-point mode, the wanted state comes from whichever control fired the event: the
		// toolbar toggle by default, and true when there is no event. Weather then shows only
		// outside route mode and with at least one source loaded. In other modes the controls are
		// ignored and weather shows everywhere except ADD_WPS and NEW_VOYAGE.
		if (AppSettings.getInstance().isMultiPoint()) {
			boolean visible = true;
			Object source = null;

			if (event != null) {
				source = event.getSource();

				if (source == weather) {
					visible = weather.isSelected();
				} else if (source == mainMenuItemToggleWeather) {
					visible = mainMenuItemToggleWeather.isSelected();
				} else {
					visible = weather.isSelected();
				}
			}

			weatherVisibility.set(visible && weatherTabModusProperty.get() != WeatherTabMode.ROUTE_MODUS
							      && propertyNumberOfLoadedWeatherSources.get() > 0);
		} else {
			weatherVisibility.set(weatherTabModusProperty.get() != WeatherTabMode.ADD_WPS
							      && weatherTabModusProperty.get() != WeatherTabMode.NEW_VOYAGE);
		}
	}

	@FXML
	private void actionToggleEca() {
		toggleECAVisibility();
	}

	@FXML
	private void actionToggleHr() {
		toggleHRVisibility();
	}

	@FXML
	protected void actionToggleWeather(ActionEvent event) {
		setWeatherVisibility(event);
	}


	/**
	 * Fills the waypoint's GridLocation at its timestamp with the requested parameters, then
	 * derives speed and direction for wind and current from their U/V components. Nothing happens
	 * when the registry has no data at the waypoint.
	 */
	protected void setWeather(ResourceBundle bundle, FeaturedWaypoint waypoint, int[] parameterIndexes) {
		if (DataRegistry.getInstance().hasItemAt(waypoint.getCoordinate())) {
			ArrayList<Integer> missing = new ArrayList<>(5);

			TimeBlend blend = TimeBlend.create(waypoint.getTimestamp(), waypoint.getCoordinate());
			if (blend != null) {
				setWPValues(blend, waypoint, parameterIndexes, missing);
			}

			// Parameters missing from the first blend are retried up to three times, each time
			// with a blend built for the first still-missing parameter. The loop stops early once
			// nothing is missing or no blend can be made.
			for (int attemp = 0; missing.size() > 0 && blend != null && attemp < 3; attemp++) {
				int[] newIndexes = new int[missing.size()];

				for (int j = 0; j < missing.size(); j++) {
					newIndexes[j] = missing.get(j);
				}

				missing.clear();

				blend = TimeBlend.createForValue(waypoint.getTimestamp(), waypoint.getCoordinate(),
						newIndexes[0]);
				if (blend != null) {
					setWPValues(blend, waypoint, newIndexes, missing);
				}
			}

			GridLocation gl = waypoint.getData();

			Long timestamp = waypoint.getTimestamp();

			// Derived values are written only when both components exist; for example, wind speed
			// and direction stay unset if only U was found.
			if (gl.getDataAt(timestamp) != null) {
				if (gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_U) != null &&
						gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_V) != null) {
					double mainWindSpeed = WindMath.vectorLength(gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_U),
							gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_V));
					double mainWindDirection = WindMath.directionDegrees(gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_U),
							gl.getDataAt(timestamp).get(GridLocation.PARAM_WIND_V));

					gl.setFloatValue(timestamp, GridLocation.PARAM_WIND_SPEED, (float) mainWindSpeed, 0);
					gl.setFloatValue(timestamp, GridLocation.PARAM_WIND_DIRECTION,
							(float) mainWindDirection,
							0);

				}

				if (gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_U) != null &&
						gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_V) != null) {
					double secWindSpeed = WindMath.vectorLength(gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_U),
							gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_V));
					double secWindDirection = WindMath.directionDegrees(gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_U),
							gl.getDataAt(timestamp).get(GridLocation.PARAM_CURRENT_V));

					gl.setFloatValue(timestamp, GridLocation.PARAM_CURRENT_SPEED, (float) secWindSpeed, 0);
					gl.setFloatValue(timestamp, GridLocation.PARAM_CURRENT_DIRECTION, (float) secWindDirection, 0);

				}
			}
		}
	}

	/**
	 * Writes each value the blend yields for the waypoint at its timestamp. A null value is queued
	 * in missing only when the registry has that parameter at all, so parameters no source
	 * provides are not retried.
	 */
	protected void setWPValues(TimeBlend blend, FeaturedWaypoint waypoint, int[] parameterIndexes, ArrayList<Integer> missing) {
		Float value;
		Long timestamp = waypoint.getTimestamp();
		GridLocation location = waypoint.getData();

		for (int parameterIndex : parameterIndexes) {
			value = blend.valueAt(waypoint, parameterIndex);

			if (value != null) {
				location.setFloatValue(timestamp, parameterIndex, value.floatValue(), 0);
			} else if (DataRegistry.getInstance().hasIndex(parameterIndex)) {
				missing.add(parameterIndex);
			}
		}
	}

	/**
	 * Copies the selected time step into timestampProperty and ignores a null selection. count
	 * keeps the list size at creation for the animation's wrap-around.
	 */
	protected class TimestepChangeListener implements ChangeListener<DateNode> {

		public int count = 0;

		public TimestepChangeListener(int count) {
			this.count = count;
		}

		@Override
		public void changed(ObservableValue<? extends DateNode> observable, DateNode oldValue, DateNode newValue) {
			if (newValue != null) {
				timestampProperty.setValue(newValue.getTimestamp());
			}
		}
	}

	/**
	 * Modes of the weather tab; setWeatherVisibility treats ROUTE_MODUS, ADD_WPS and NEW_VOYAGE
	 * specially.
	 */
	public enum WeatherTabMode {
		WEATHER_ONLY, ROUTE_MODUS, VOYAGE_MODUS, NEW_VOYAGE, ADD_WPS, SET_FORECAST_POINT
	}

	/**
	 * Add/Edit waypoint, set forecast point...
	 */
	public class MapInteractionHandler extends MapEventHandler {

		/**
		 * Passes the tab mode and divider properties to MapEventHandler along with the projection
		 * and map.
		 */
		public MapInteractionHandler(MapView weatherMapCalculator, MapView2 map) {
			super(weatherMapCalculator, map, weatherTabModusProperty, dividerProperty);
		}

		@Override
		protected void finishReleased() {
			// Ends a waypoint drag, so the next onWpDragging starts a new one.
			draggedWaypointProperty.set(null);
		}

		@Override
		protected void onDataReleased(Object object) {
		}

		@Override
		protected void onDataPressed(Object object) {
			// Default and reported waypoints become the selection. Any other type that is a
			// FeaturedWaypoint moves the display time to its timestamp instead.
			if (object instanceof Waypoint) {
				Waypoint waypoint = null;
				Waypoint featuredWaypoint = null;
				Waypoint testPoint = (Waypoint) object;


				if (testPoint.getWpType() == Waypoint.WaypointType.DEFAULT ||
						testPoint.getWpType() == Waypoint.WaypointType.REPORTED) {
					waypoint = testPoint;
				} else if (object instanceof FeaturedWaypoint) {
					featuredWaypoint = testPoint;
				}

				if (waypoint != null) {
					selectedWaypointProperty.set(waypoint);
				}

				if (featuredWaypoint != null) {
					Long timestamp = ((FeaturedWaypoint) featuredWaypoint).getTimestamp();
					goToTimestampBefore(timestamp);
				}
			} else if (object == forecastPositionProperty) {
			}
		}

		@Override
		protected Object preContextMenu(Object selectedObject) {
			// For default or reported waypoints, the context is the current selection, not the
			// clicked object. The forecast property is passed through, and anything else gives
			// null.
			Object context = null;

			if (selectedObject instanceof Waypoint &&
					(((Waypoint) selectedObject).getWpType() == Waypoint.WaypointType.DEFAULT ||
							((Waypoint) selectedObject).getWpType() == Waypoint.WaypointType.REPORTED)) {
				context = selectedWaypointProperty.get();
			} else if (selectedObject == forecastPositionProperty) {
				context = forecastPositionProperty;
			}

			return context;
		}

		@Override
		protected void onContextMenu(MouseEvent event, Object context, boolean customPopup) {

			// Stores the triggering event for the menu actions and shows the menu beside the
			// source node, offset by its preferred width plus the click x; otherwise any open menu
			// is hidden.
			if (customPopup) {
				adjustContextMenu(context);
				contextMenuPositionProperty.set(event);
				contextMenu.show((Node) event.getSource(), Side.LEFT,
						contextMenu.getPrefWidth() + event.getX(), event.getY());
			} else {
				if (contextMenu != null)
					contextMenu.hide();
			}
		}

		@Override
		protected void clearOtherClippingNodes() {
			// Painting appends points, so they are cleared along with removing the shape before
			// each new rectangle.
			MainApplicationController.this.map.removeTopShape(wodArea);
			wodArea.getPoints().clear();
		}

		@Override
		protected void paintOtherClippingNodes(GeoPosition position) {
			// Adds the four corners of the rectangle from the press point to position as x,y
			// pairs: press, (pos.x, press.y), pos, (press.x, pos.y).
			wodArea.getPoints().addAll(Arrays.asList(mousePressedCoordinates.getLongitude(),
					mousePressedCoordinates.getLatitude(), position.getLongitude(), mousePressedCoordinates.getLatitude(),
					position.getLongitude(), position.getLatitude(), mousePressedCoordinates.getLongitude(),
					position.getLatitude()));

			MainApplicationController.this.map.addTopShape(wodArea);
		}


		@Override
		protected void finishOtherClipping() {
			ObservableList<Double> points = wodArea.getPoints();
			// Points 0/1 are the press corner and 4/5 the opposite one. Only rectangles more than
			// 10 units wide and high trigger wod; a 5-unit drag keeps the mode active and the
			// shape shown.
			if (points.size() >= 6 && Math.abs(points.get(4) - points.get(0)) > 10 &&
					Math.abs(points.get(5) - points.get(1)) > 10) {
				wodActionIsActive.set(false);
				otherMapClipping.set(false);

				wod(points.get(0), points.get(4), points.get(1), points.get(5));

				// Remove boundary
				MainApplicationController.this.map.removeTopShape(wodArea);
			}
		}

		@Override
		protected void onWpDragging(Waypoint selectedWP, GeoPosition position) {
			// The first drag event only records the waypoint; later events move it to the
			// converted position.
			if (draggedWaypointProperty.get() == null && selectedWP != null) {
				draggedWaypointProperty.set(selectedWP);
			} else {
				GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
				draggedWaypointProperty.get().setCoordinate(geo);
			}
		}

		@Override
		protected void onObjectDragging(ObjectProperty<?> property, GeoPosition position) {
			if (property == forecastPositionProperty) {
				GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
				forecastPositionProperty.set(geo);
			} else if (property instanceof VoyageOverlay2.WaypointProperty &&
					dividerProperty != null &&
					dividerProperty.get() != null &&
					dividerProperty.get().getBaseRoute().getList().size() == 2) {
				GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
				((Waypoint) ((VoyageOverlay2.WaypointProperty) property).getValue()).setCoordinate(geo);
			}
		}

		@Override
		protected void finishWpDragging(MouseEvent event) {
			// On release, the dragged waypoint moves to the final pick. A release off the map
			// keeps the last dragged position.
			if (draggedWaypointProperty.get() != null) {
				GeoPosition position = MainApplicationController.this.weatherMapCalculator.pickPoint(event.getX(), event.getY());

				if (position != null) {
					GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);
					draggedWaypointProperty.get().setCoordinate(geo);
				}
			}
		}

		@Override
		protected void finishObjectDragging(MouseEvent event) {
		}

		@Override
		protected void addWp(MouseEvent event) {
			addWaypoint(event);
		}

		@Override
		protected void addDividerPoint(MouseEvent event) {
			GeoPosition position = MainApplicationController.this.weatherMapCalculator.pickPoint(event.getX(), event.getY());

			GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);

			String letter = "A";

			// Names the new point B when one point exists, otherwise A; an empty route gets A,
			// then B.
			if (dividerProperty.get().getBaseRoute().getList().size() == 1) {
				letter = "B";
			}

			dividerProperty.get().getBaseRoute().add(new Waypoint(letter, geo, GeoConstants.RouteType.GC));
		}

		@Override
		protected void setForecastPoint(MouseEvent event) {
			GeoPosition position = MainApplicationController.this.weatherMapCalculator.pickPoint(event.getX(), event.getY());
			GeoPosition geo = MainApplicationController.this.weatherMapCalculator.convert(position, GeoPosition.CoordinateType.LATLON);

			forecastPositionProperty.setValue(geo);
		}

		@Override
		protected Waypoint getDraggableWaypoint() {
			// The selected waypoint is the one a drag may move.
			return selectedWaypointProperty.get();
		}

	}

	/**
	 * Reports the pane's current size each time it is asked, so layout changes are seen without
	 * any update call.
	 */
	protected class PaneSizeProvider implements Sized {
		private Pane pane;

		public PaneSizeProvider(Pane pane) {
			this.pane = pane;
		}

		@Override
		public double getWidth() {
			return pane.getWidth();
		}

		@Override
		public double getHeight() {
			return pane.getHeight();
		}
	}


}
