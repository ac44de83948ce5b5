/*
 * Shows a catalog of downloadable data files and lets the user fetch one, either from a map or
 * from a list. The catalog is requested online and stored in a temp file. When that fails, the
 * last stored copy is used, or else a bundled default that is copied into the temp directory on
 * first use. Packages that are not images each get a checkbox and a grid layer on the map. "img"
 * packages go into a tree on an extra list tab. A file picked on the map or in the tree ends up in
 * selectedFile or selectedInTree, and updateDownloadButtons derives the button states from it.
 * showMap must run after construction, because it creates the renderer that loadCatalog and
 * applyCatalog draw into.
 */
package de.lorveria.viewer.dlg;

import de.lorveria.viewer.request.CatalogRequest;
import de.lorveria.viewer.map.MapView2;
import de.lorveria.viewer.map.MapEventHandler;
import de.lorveria.viewer.map.MapRenderer;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.overlay.CountriesSimplifyLayer;
import de.lorveria.viewer.overlay.CountryLayer;
import de.lorveria.viewer.overlay.GridCellLayer;
import de.lorveria.viewer.overlay.LayerItem;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;
import de.lorveria.viewer.fx.model.Waypoint;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Dialog controller whose FXML fields are injected by the loader in the constructor; the map and
 * catalog are set up later by showMap.
 */
public class CatalogDlg extends BaseDialog {

	@FXML
	private StackPane mapStack;
	@FXML
	private GridPane packagePane;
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
	@FXML
	private AnchorPane guiPane;
	@FXML
	private AnchorPane ecaArea;
	@FXML
	private AnchorPane hrArea;
	@FXML
	private Label packagesHeader;
	@FXML
	private Label fileName;
	@FXML
	private Label fileSize;
	@FXML
	private Label fileFromLabel;
	@FXML
	private Label fileFrom;
	@FXML
	private Label state;
	@FXML
	private Label downloadState;
	@FXML
	private Tab mapTab;
	@FXML
	private Tab listTab;
	@FXML
	private TabPane tabPane;
	@FXML
	private TreeView<Object> othersTreeView;
	@FXML
	private CheckBox cbSaveWithDate;
	
	/**
	 * Shared by the download and the download-and-show buttons; true disables both.
	 */
	private SimpleBooleanProperty downloadDisabled = new SimpleBooleanProperty();
	private SimpleBooleanProperty subscriptionDisabled = new SimpleBooleanProperty();
	/**
	 * Controls whether the subscribe button is shown; reset from the settings and the catalog meta
	 * on every applyCatalog.
	 */
	private SimpleBooleanProperty subscriptionVisable = new SimpleBooleanProperty();
	/**
	 * Only handed to each package layer in this class; nothing here reads it.
	 */
	private SimpleObjectProperty<Object> enteredFile = new SimpleObjectProperty<>();
	/**
	 * The file entry picked on the map, set through MyMapEventHandler.onDataReleased;
	 * ChangedMapSelection reacts to every change.
	 */
	private SimpleObjectProperty<Object> selectedFile = new SimpleObjectProperty<>();
	/**
	 * The file entry picked in the list tree, set by ChangedTreeSelection; stays null while a
	 * group node is selected.
	 */
	private SimpleObjectProperty<Object> selectedInTree = new SimpleObjectProperty<>();
	
	/**
	 * Rebuilt together with packageLayers on each applyCatalog; each checkbox's user data is its
	 * package id as an int.
	 */
	private ArrayList<CheckBox> packageCheckBoxes = new ArrayList<>();
	private ArrayList<GridCellLayer> packageLayers = new ArrayList<>();
	/**
	 * Catalog packages of type "img", shown in the tree instead of on the map.
	 */
	private ArrayList<Object> otherPackages = new ArrayList<>();
	private Map map;
	private MapView weatherMapCalculator;
	private File tempDir;
	private String fileSeparator;
	/**
	 * One listener instance shared by all package checkboxes, so ChangedPackage can detach and
	 * reattach exactly this object by identity.
	 */
	private ChangedPackage changedPackage;
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdfFile;
	private DecimalFormat dfKb;
	private MyMapEventHandler myMapEventHandler;
	private License license;
	private File catalogFile;
	private CatalogRequest onlineCatalog;
	@FXML
	private ScrollPane scrollPane;
	private BorderPane contentPane;
	private PseudoClass online;
	private PseudoClass offline;
	/**
	 * HTTP status of the last catalog request; it stays 0 until loadCatalog runs, and any value
	 * other than 200 keeps the download buttons disabled and styles the state as offline.
	 */
	private int rc;
	/**
	 * Text of the bundled default catalog for the current product, used when no fetched catalog
	 * file exists.
	 */
	private String defaultCatalog;
	private File defaultCatalogFile;
	private File defaultCoastalCatalogFile;

	/**
	 * Prepares the default catalog files, creates the four buttons and their bound states, and
	 * loads the FXML content with this object as controller; the map itself is created later in
	 * showMap.
	 */
	public CatalogDlg(Stage mainStage, ResourceBundle bundle, URL stylesheets, Image appIcon, Image iconFX, File tempDir, String fileSeparator,
			SimpleDateFormat sdf, SimpleDateFormat sdfFile, JsonObject catalog, int index, int id, License license) {
		super(mainStage, bundle, stylesheets, appIcon, iconFX);

		this.tempDir = tempDir;
		this.fileSeparator = fileSeparator;
		this.sdf = sdf;
		this.sdfFile = sdfFile;
		this.license = license;
		this.online = PseudoClass.getPseudoClass("online");
		this.offline = PseudoClass.getPseudoClass("offline");
		// The number format follows the bundle's locale; its pattern comes from the bundle and is
		// reused for every kilobyte figure.
		this.dfKb = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
		this.dfKb.applyPattern(bundle.getString("others.kb.pattern"));
		
		catalogFile = new File(tempDir + fileSeparator + "catalog.json");
		defaultCatalogFile = new File(tempDir + fileSeparator + "offline_catalog.json");
		defaultCoastalCatalogFile = new File(tempDir + fileSeparator + "offline_catalog_coastal.json");
		// The bundled catalog is only copied when missing, so a copy already in the temp directory
		// is kept.
		if (!defaultCatalogFile.exists()) {
			FileStorage fs = new FileStorage();
			fs.copyResource("/de/lorveria/viewer/application/defaultCatalogs/offline_catalog.json", defaultCatalogFile.getAbsolutePath());
		}
		// The coastal default is only copied for multi-point setups.
		if (!defaultCoastalCatalogFile.exists() && AppSettings.getInstance().isMultiPoint()) {
			FileStorage fs = new FileStorage();
			fs.copyResource("/de/lorveria/viewer/application/defaultCatalogs/offline_catalog_coastal.json", defaultCoastalCatalogFile.getAbsolutePath());
		}
		
		// The coastal product reads the coastal default; every other product reads the general
		// one.
		if(AppSettings.getInstance().getProduct()==ProductType.COASTAL) {
			defaultCatalog = new FileStorage().readFile(defaultCoastalCatalogFile.getPath(), "loading default catalog");
		} else {
			defaultCatalog = new FileStorage().readFile(defaultCatalogFile.getPath(), "loading default catalog");
		}
		onlineCatalog = new CatalogRequest(mainStage, bundle, stylesheets, appIcon);

		ButtonType cancel = new ButtonType(bundle.getString("button.cancel"), ButtonData.CANCEL_CLOSE);
		String subscribeText = bundle.getString("button.subscribe");
		ButtonType subscribe = new ButtonType(subscribeText, ButtonData.OTHER);
		String downloadAndShowText = bundle.getString("button.downloadAndShow");
		ButtonType downloadAndShow = new ButtonType(downloadAndShowText, ButtonData.YES);
		String downloadText = bundle.getString("button.download");
		ButtonType download = new ButtonType(downloadText, ButtonData.NO);
		// The ButtonData values decide where the button bar places each button and which one
		// closes the dialog as cancel.
		getDialogPane().getButtonTypes().addAll(cancel, download, downloadAndShow, subscribe);
		
		bindButtonDisableProperty(subscribeText, subscriptionDisabled);
		bindButtonVisibilityProperty(subscribeText, subscriptionVisable);
		bindButtonDisableProperty(downloadAndShowText, downloadDisabled);
		bindButtonDisableProperty(downloadText, downloadDisabled);
		// Both download buttons and subscribe start disabled until a file with the right flags is
		// selected.
		downloadDisabled.set(true);
		subscriptionDisabled.set(true);
		subscriptionVisable.set(AppSettings.getInstance().isMultiPoint());

		setTitle(bundle.getString("dlg.catalog.title"));
		setHeaderText(bundle.getString("dlg.catalog.header"));
		setHelp(bundle.getString("dlg.catalog.help"));

		// Registered before any catalog is loaded, so it also fires when applyCatalog resets
		// selectedFile to null.
		selectedFile.addListener(new ChangedMapSelection());

		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setController(this);
		loader.setLocation(getClass().getResource("CatalogDlg.fxml"));

		try {
			// loads dialog's content
			contentPane = loader.load();
			// The list tab starts hidden; applyCatalog adds it back only when the catalog contains
			// "img" packages.
			tabPane.getTabs().remove(listTab);
			
			// Changing tabs changes which selection counts (tree or map), so the buttons are
			// re-evaluated.
			ChangeListener<Boolean > tabsSelectedListener = (ov, oldV, newV) -> {
				updateDownloadButtons();
			};
			mapTab.selectedProperty().addListener(tabsSelectedListener);
			listTab.selectedProperty().addListener(tabsSelectedListener);

			getDialogPane().setContent(contentPane);
			
			setPrefHeight(mainStage, scrollPane, scrollPane.getPrefHeight(), 238);
		} catch (Exception e) {
			LogDispatcher.getInstance().log("Error load catalog dialog: " + e.getMessage(), LogLevel.ERROR);
		}
	}

	/**
	 * Downloads the file selected on the visible tab into the temp directory and returns it. It
	 * returns null when nothing is selected or the server does not answer 200. It also returns
	 * null on any exception, after showing an error dialog.
	 */
	public File download() {
		Object o = null;
		File result = null;

		if (listTab.isSelected()) {
			o = selectedInTree.get();
		} else if (mapTab.isSelected()) {
			o = selectedFile.get();
		}

		if (o != null) {
			try {
				// The entry is a file object from the catalog; applyCatalog copied type, source
				// and subscription from its package into it.
				JsonObject entry = (JsonObject) o;
				JsonObject request = new JsonObject();

				// The SP_DEMO product sends "demo" as product id and no customer id.
				if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
					request.putValue("productId", "demo");
				} else {
					request.putValue("productId", license.getProductId());
					request.putValue("customerId", Integer.valueOf(license.getCustomerId().intValue()));
				}
				request.putValue("productClass", AppSettings.getInstance().getProductKind());
				request.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
				request.putValue("productVersion", AppSettings.getInstance().getVersion());
				request.putValue("msgType", new Integer(RequestDialog.Request_Msg_Type.CATALOG_FILE.ordinal()));
				request.putValue("requestType", new Integer(RequestDialog.Request_Msg_WOD_Type.WOD_SINGLE.ordinal()));
				// JSON numbers arrive as Double and are sent as an integer string, e.g. id 42.0
				// becomes "42".
				request.putValue("catalogueFileId",
						new Integer(new Double((Double) (entry.getValue("id"))).intValue()).toString());
				request.putValue("catalogueFileType", entry.getValue("type"));
				request.putValue("source", entry.getValue("source"));

				StringBuilder sb = new StringBuilder();
				// The target directory is passed with a trailing separator.
				sb.append(tempDir + fileSeparator);

				JsonObject response = new JsonObject();
				// This local rc shadows the field; the catalog status kept in the field is not
				// changed by a file download.
				int rc = onlineCatalog.downloadCatalogFile(request, response, sb.toString());

				if (rc != 200) {
					result = null;
				} else {
					// The server response names the path of the stored file under the key "file".
					File temp = new File((String) response.getValue("file"));
					// The date stamp is only added for map selections with the checkbox ticked;
					// tree selections always keep the returned name.
					if (mapTab.isSelected() && cbSaveWithDate.isSelected()) {
						// Create time stamp value
						Long updateTime = ((Double) (entry.getValue("time"))).longValue() * 1000;
						String extension = sdfFile.format(new Date(updateTime));
						// Create new file name with timeStamp
						String path = temp.getPath();
						// The stamp goes before the last dot, e.g. "report.csv" with stamp "S"
						// becomes "report-S.csv".
						int insertPos = path.lastIndexOf(".");
						StringBuilder sb2 = new StringBuilder();
						sb2.append(path.substring(0, insertPos));
						sb2.append("-");
						sb2.append(extension);
						sb2.append(path.substring(insertPos));
						File newFileWithTime = new File(sb2.toString());
						// Copy temp file with new filename
						Files.copy(temp.toPath(), newFileWithTime.toPath(), StandardCopyOption.REPLACE_EXISTING);
						result = newFileWithTime;
					} else {
						// Just map the returned file
						result = new File((String) (response.getValue("file")));
					}
				}
			} catch (Exception e) {
				new AlertDlg(AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.catalog2.title"),
						bundle.getString("dlg.catalog2.header"), bundle.getString("dlg.catalog2.txt") + e.getMessage(),
						stage).showAndWait();
				LogDispatcher.getInstance().log("Download the selected file: " + e.getMessage(), LogLevel.ERROR);
				result = null;
			}
		}

		return result;
	}

	/**
	 * Works out the button states from the selection on the visible tab. Download needs a non-demo
	 * setup, an entry whose "available" is true, and a catalog status of 200. Subscribe needs the
	 * map tab, a map selection and an entry whose "subscription" equals 1.
	 */
	public void updateDownloadButtons() {
		JsonObject o = null;

		if (listTab.isSelected() && selectedInTree.get() != null) {
			o = (JsonObject) selectedInTree.get();
		}
		// Checked after the list tab, so a map selection wins if both tabs report selected.
		if (mapTab.isSelected() && selectedFile.get() != null) {
			o = (JsonObject) selectedFile.get();
		}

		boolean downloadable = false;

		if (AppSettings.getInstance().isDemo() == false && o != null) {
			// "available" is read as a Boolean.
			Boolean available = (Boolean) (o.getValue("available"));
			downloadable = available;
		}
		downloadDisabled.set((!downloadable || rc != 200));
		
		boolean activatable = false;

		if (o != null) {
			Object subscr = o.getValue("subscription");
			if (subscr != null) {
				// Subscription is read as a number taken over from the package, so only the value
				// 1 enables the button.
				Double d = (Double) (subscr);
				if (d == 1f) {
					activatable = true;
				}
			}
		}
		subscriptionDisabled.set(( !activatable ||!mapTab.isSelected() || selectedFile.get() == null));
	}

	/**
	 * Builds the map view on the top pane, zooms out two steps, creates the renderer and installs
	 * the mouse handler. After that it loads the catalog. It must run before loadCatalog, which
	 * paints through map.
	 */
	public void showMap(JsonObject catalog, WeatherFormatter presentation) {
		this.weatherMapCalculator = new MapView(new MapWrapper(top), catalog);
		this.weatherMapCalculator.zoomStep(-1);
		this.weatherMapCalculator.zoomStep(-1);

		map = new Map(weatherMapCalculator, top, background, areas, trajectory, others, raster,
				weatherData, route, voyages, guiPane, ecaArea, hrArea, bundle.getLocale(), bundle, presentation);
		map.setMovePanes(false);
		myMapEventHandler = new MyMapEventHandler(weatherMapCalculator, map);
		myMapEventHandler.installOn(guiPane);

		loadCatalog();
	}

	/**
	 * Requests the catalog into catalogFile and applies it if an online, cached or default copy is
	 * available. It ends by refreshing the buttons and repainting. Errors show an alert, but the
	 * button refresh and painting still run.
	 */
	@FXML
	private void loadCatalog() {
		try {
			// Get catalog
			JsonObject request = new JsonObject();
			// Here the demo case depends on isDemo, while download and getRequest check the
			// SP_DEMO product.
			if (AppSettings.getInstance().isDemo()) {
				request.putValue("productId", "demo");
			} else {
				request.putValue("productId", license.getProductId());
				request.putValue("customerId", Integer.valueOf(license.getCustomerId().intValue()));
			}
			request.putValue("productClass", AppSettings.getInstance().getProductKind());
			request.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
			request.putValue("productVersion", AppSettings.getInstance().getVersion());
			request.putValue("msgType", new Integer(RequestDialog.Request_Msg_Type.CATALOG.ordinal()));

			rc = onlineCatalog.requestCatalog(request, catalogFile);
			LogDispatcher.getInstance().log("online catalog requested, rc: " + rc, LogLevel.INFO);

			// Any one of a 200 answer, an earlier stored file or the bundled text is enough to
			// show a catalog, so the dialog still works offline.
			if (rc == 200 || catalogFile.exists() || this.defaultCatalog != null) {
				applyCatalog();
			}
		} catch (Exception e) {
			new AlertDlg(AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.catalog3.title"),
					bundle.getString("dlg.catalog3.header"), e.getMessage(), stage).showAndWait();
			e.printStackTrace();
			LogDispatcher.getInstance().log("Load the LorveRia catalog: " + e.getMessage(), LogLevel.ERROR);
		}
		
		updateDownloadButtons();
		map.paint();
	}
	
	/**
	 * Rebuilds all package checkboxes, map layers and the list tree from the catalog text. The id
	 * of the ticked package is kept across the rebuild. The current map and tree selections are
	 * cleared.
	 */
	private void applyCatalog() {
		Integer selectedPackage = null;
		// ChangedPackage allows at most one ticked box, so at most one id is remembered.
		for(CheckBox cba : packageCheckBoxes) {
			if(cba.isSelected()) {
				selectedPackage = (Integer) cba.getUserData();
			}
		}
		// Clearing selectedFile fires ChangedMapSelection, which blanks the detail labels.
		selectedFile.set(null);
		selectedInTree.set(null);
		// Old layers are emptied and removed from the renderer before new ones are added, so
		// packages from an earlier catalog are no longer drawn.
		packageLayers.forEach((layer) -> layer.clearShapes());
		packageLayers.forEach((layer) -> map.getLayers().remove(layer));
		packageLayers.clear();
		packageCheckBoxes.forEach((checkBox) -> packagePane.getChildren().remove(checkBox));
		packageCheckBoxes.clear();
		otherPackages.clear();
		state.setText("Last Update: ");
		if (catalogFile.exists() || this.defaultCatalog != null) {
			try {
				// The online and offline pseudo-classes let the stylesheet color the status by the
				// last request result.
				state.pseudoClassStateChanged(online, rc == 200 ? true : false);
				state.pseudoClassStateChanged(offline, rc != 200 ? true : false);

				fileFromLabel.setVisible(rc == 200 ? true : false);
				fileFrom.setVisible(rc == 200 ? true : false);

				String json = this.defaultCatalog;
				// A stored catalog file wins over the bundled text; the shown update time is the
				// file's modification time in either case.
				if (catalogFile.exists()) {
					FileStorage fs = new FileStorage();
					json = fs.readFile(catalogFile.getPath(), "loading catalog");
					state.setText(
							bundle.getString("dlg.catalog.last.update") + " " + sdf.format(new Date(catalogFile.lastModified())));
				} else {
					File shownDefault = AppSettings.getInstance().getProduct() == ProductType.COASTAL ? defaultCoastalCatalogFile : defaultCatalogFile;
					state.setText(bundle.getString("dlg.catalog.last.update") + " " + sdf.format(new Date(shownDefault.lastModified())));
				}
				// Boolean literals of these two keys are rewritten into single-quoted form before
				// parsing; only the exact spacing "key": value is matched.
				json = json.replace("\"available\": true", "\"available\": 'true'");
				json = json.replace("\"available\": false", "\"available\": 'false'");
				json = json.replace("\"subscription\": true", "\"subscription\": 'true'");
				json = json.replace("\"subscription\": false", "\"subscription\": 'false'");
				JsonObject catalog = new JsonObject(json);
				
				Integer remaining = null;
				
				// Reset to the settings value; the meta block below can only turn it on.
				subscriptionVisable.set(AppSettings.getInstance().isMultiPoint());
				
				JsonObject meta = (JsonObject) (catalog.getValue("meta"));
				
				if (meta != null) {
					meta.getValue("time");

					Object subscriptionObj = meta.getValue("subscription");
					// The catalog's subscription flag only matters for single-point setups, since
					// multi-point already shows the button.
					if (subscriptionObj != null && !AppSettings.getInstance().isMultiPoint()) {
						Boolean subscriptionBool = (Boolean) (subscriptionObj);
						if (subscriptionBool) {
							subscriptionVisable.set(true);
						}
					}

					// remaining_files is read as a JSON number, e.g. 0.0 gives 0; a non-number is
					// logged and ignored.
					if (meta.getValue("remaining_files") != null) {
						try {
							Double remainCntdbl = (Double) (meta.getValue("remaining_files"));
							remaining = new Integer(remainCntdbl.intValue());
						} catch (Exception e) {
							LogDispatcher.getInstance().log("Error reading number of remaining files", LogLevel.WARNING);
						}
					}
				}
				
				// The hint is shown only when the count is exactly 0; a missing or unreadable
				// count hides it.
				boolean download = remaining != null && remaining.intValue() == 0;
				if(download) {
					downloadState.setText(bundle.getString("dlg.catalog.download.hint"));
					downloadState.setWrapText(true);
				}
				downloadState.setVisible(download);
				downloadState.pseudoClassStateChanged(online, !download);
				downloadState.pseudoClassStateChanged(offline, download);
				
				CheckBox first = null;
				Integer minPosition = null;
				// Rows are offset by shiftUp, e.g. "pos" 1 goes to row 4, and with 5 packages one
				// without "pos" goes to row 9.
				int shiftUp = 3;
				
				JsonArray packages = (JsonArray) (catalog.getValue("packages"));

				for (int i = 0; i < packages.getValues().size(); i++) {
					JsonObject pkg = (JsonObject) (packages.getValues().get(i));
					
					JsonArray files = (JsonArray) pkg.getValue("files");
					if(files != null) {
						// Each file gets its package's type, source and subscription, so one
						// selected file carries everything download and updateDownloadButtons
						// read.
						for (int j = 0; j < files.getValues().size(); j++) {
							JsonObject file = (JsonObject)files.getValues().get(j);
							file.putValue("type", pkg.getValue("type"));
							file.putValue("source", pkg.getValue("source"));
							file.putValue("subscription", pkg.getValue("subscription"));
						}
					}
					
					boolean onMap = true;
					
					// Type "img" in any letter case sends the package to the list tab; a missing
					// type keeps it on the map.
					if (pkg.getValue("type") != null) {
						String type = (String) (pkg.getValue("type"));
						if ("img".equalsIgnoreCase(type)) {
							onMap = false;
						}
					}

					// The name object is keyed by the locale's string form, such as "de" or
					// "en_US".
					String name = (String) ((JsonObject) (pkg.getValue("name"))).getValue(bundle.getLocale().toString());
					Object positionObj = pkg.getValue("pos");
					// without a position the package is placed after all others
					Integer position = new Integer(shiftUp+packages.getValues().size()+1);
					if (positionObj != null) {
						Double position_d = (Double) (pkg.getValue("pos"));
						position = new Integer(shiftUp+position_d.intValue());
					} else {
						System.out.println("No position for "+name);
					}
					
					Object descriptionObj = pkg.getValue("description");
					
					if (onMap) { // Package
						// unescapeJava turns escape sequences in the catalog text into real
						// characters.
						CheckBox cb = new CheckBox(StringEscapeUtils.unescapeJava(name));
						if (descriptionObj != null) {
							if(descriptionObj instanceof JsonObject) {
								String description = (String) (((JsonObject) descriptionObj).getValue(bundle.getLocale().toString()));
								cb.setTooltip(new Tooltip(StringEscapeUtils.unescapeJava(description)));
							} else if (descriptionObj instanceof String) {
								cb.setTooltip(new Tooltip(StringEscapeUtils.unescapeJava((String) descriptionObj)));
							}
						}

						cb.setPrefWidth(packagesHeader.getWidth());
						cb.setWrapText(true);
						cb.setAlignment(Pos.TOP_LEFT);
						// The package id (a JSON Double) is stored as an int, so the Integer
						// comparison after the loop can restore the selection.
						cb.setUserData(((Double) (pkg.getValue("id"))).intValue());
						changedPackage = changedPackage == null ? new ChangedPackage() : changedPackage;
						cb.selectedProperty().addListener(changedPackage);
						// The layer is bound to the checkbox's selected property, so ticking a box
						// is what shows its package.
						GridCellLayer addedLayer = map.addPackageLayer(pkg, weatherMapCalculator, cb.selectedProperty());
						packageLayers.add(addedLayer);

						// Packages with the same position share a grid cell.
						packagePane.add(cb, 0, position);
						
						// The checkbox in the lowest row becomes the default selection.
						if (minPosition == null || position < minPosition.intValue()) {
							minPosition = position.intValue();
							first = cb;
						}

						packageCheckBoxes.add(cb);
					} else { // "others"
						otherPackages.add(pkg);
					}
				}

				// Without an earlier choice the top package is ticked; otherwise the package with
				// the same id is ticked again, and if that id is gone, none is.
				if (selectedPackage == null) {
					if (first != null) {
						first.setSelected(true);
					}
				} else {
					for(CheckBox cba : packageCheckBoxes) {
						if(selectedPackage.equals(cba.getUserData())) {
							cba.setSelected(true);
						}
					}
				}


				if (otherPackages.size() > 0) {
					if (!tabPane.getTabs().contains(listTab)) {
						tabPane.getTabs().add(listTab);
					}
					// The OthersTree constructor fills the tree view directly; the object itself
					// is not kept.
					new OthersTree(bundle, sdf, othersTreeView, otherPackages);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogDispatcher.getInstance().log("Error loading LorveRia catalog: " + e.getMessage(), LogLevel.ERROR);
				new AlertDlg(AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.catalog4.title"),
						bundle.getString("dlg.catalog4.header"), bundle.getString("dlg.catalog4.txt"), stage)
								.showAndWait();
			}
		}
	}

	@SuppressWarnings("unused")
	private void resizeMap() {
		this.weatherMapCalculator.refresh();
		this.map.paint();
	}
	
	

	/*
	 * FX
	 */
	@FXML
	protected void actionZoomToWorld() {
		// Fits the whole world into the view and repaints.
		this.weatherMapCalculator.fitWorld();
		this.map.paint();
	}
	
	/*
	 * others
	 */
	
	public JsonObject getRequest() {
		Object o = null;
		if (mapTab.isSelected()) {
			o = selectedFile.get();
		}
		
		if (o != null) {
			JsonObject entry = (JsonObject) o;
			JsonObject request = new JsonObject();

			if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
				request.putValue("productId", "demo");
			} else {
				request.putValue("productId", license.getProductId());
				request.putValue("customerId", Integer.valueOf(license.getCustomerId().intValue()));
			}
			request.putValue("msgType", new Integer(RequestDialog.Request_Msg_Type.CATALOG_FILE.ordinal()));
			request.putValue("catalogueFileId", new Integer(new Double((Double) (entry.getValue("id"))).intValue()).toString());
			request.putValue("catalogueFileType", entry.getValue("type"));
			request.putValue("source", entry.getValue("source"));
			return request;
		}
		return null;
	}
		
	/*
	 * inner classes
	 */
	protected class MapWrapper implements Sized {

		private Pane map;

		public MapWrapper(Pane mapPane) {
			this.map = mapPane;
		}

		@Override
		public double getWidth() {
			return this.map.getWidth();
		}

		@Override
		public double getHeight() {
			return this.map.getHeight();
		}
	}

	/**
	 * Renderer for the dialog's map. It starts with the two country layers; each package layer is
	 * appended through addPackageLayer and removed again by applyCatalog.
	 */
	private class Map extends MapRenderer {

		private WeatherFormatter presentation;
		private Locale locale;

		public Map(MapView mapCalculator, AnchorPane top, AnchorPane background, AnchorPane areas,
				AnchorPane trajectory, AnchorPane others, AnchorPane raster, AnchorPane weatherData,
				AnchorPane route, AnchorPane voyages, AnchorPane guiPane, AnchorPane ecaAreas, AnchorPane hrAreas, Locale locale,
				ResourceBundle bundle, WeatherFormatter presentation) {
			super(mapCalculator, top, background, areas, trajectory, others, raster, weatherData, route, voyages, guiPane, ecaAreas, hrAreas);

			this.locale = locale;
			this.presentation = presentation;

			// create content layers
			layers = new ArrayList<>(10);

			// background layer
			SimpleObjectProperty selectedPosition = new SimpleObjectProperty();
			CountryLayer countryLayer = new CountryLayer(mapCalculator, selectedPosition, others, locale, presentation, new String[]{"countries", "tileRouteMode"});
			this.layers.add(countryLayer);
			CountriesSimplifyLayer countryLayer2 = new CountriesSimplifyLayer(mapCalculator, selectedPosition, others, locale, presentation, new String[]{"countries", "tileRouteMode"});
			this.layers.add(countryLayer2);

			// Maps
			setTilesAndLandMask(null);
			
			// refresh layer data
			for (LayerItem layer : this.layers) {
				layer.refresh();
			}
			
			// finish initialization
			this.initialised.set(true);
		}

		public ArrayList<LayerItem> getLayers() {
			return layers;
		}

		/**
		 * Creates a grid layer for one package with the two style classes and an optional "rgb"
		 * color. It shares the dialog's entered and selected file properties. The layer is added
		 * to the renderer's list, and the caller keeps it so it can be removed later.
		 */
		public GridCellLayer addPackageLayer(JsonObject pkg, MapView mapView2, BooleanProperty selected) {
			String[] classes = new String[] { "dataPackage", "dataPackage-disabledFile"};
			String rgb = null;
			if(pkg.getValue("rgb")!=null) {
				rgb = (String) pkg.getValue("rgb");
			}
			GridCellLayer packageLayer = new GridCellLayer(mapView2, selected, enteredFile, selectedFile, pkg, CatalogDlg.this.others, CatalogDlg.this.guiPane, locale, presentation, rgb, classes);
			layers.add(packageLayer);
			return packageLayer;
		}
	}

	/**
	 * Fills the list tree with one node per "img" package, sorted by localized name, and one row
	 * per file, sorted by file name. Each file row holds its JSON entry as value and an HBox
	 * graphic with name, size and time.
	 */
	private class OthersTree {

		@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
		private OthersTree(ResourceBundle bundle, SimpleDateFormat sdf, TreeView tree, ArrayList<Object> others) {
			tree.setEditable(false);
			tree.setCellFactory(new Callback<TreeView<Object>, TreeCell<Object>>() {
				@Override
				public TreeCell<Object> call(TreeView<Object> param) {
					return new OthersTreeCell();
				}
			});

			tree.getSelectionModel().selectedItemProperty().addListener(new ChangedTreeSelection());

			TreeItem topRoot = new TreeItem(bundle.getString("dlg.catalog.tab.list.title"));
			tree.setRoot(topRoot);

			HashMap<String, JsonArray> nodes = new HashMap<>();

			for (Object obj : others) {
				JsonObject plainPkg = (JsonObject) obj;
				// Packages with the same localized name collapse into one node; the last one wins.
				nodes.put(
						(String) ((JsonObject) (plainPkg.getValue("name"))).getValue(bundle.getLocale().toString()),
						(JsonArray) (plainPkg.getValue("files")));
			}

			Set<String> keys = new TreeSet<>(nodes.keySet());

			for (Object node : keys) {
				TreeItem nodeItem = new TreeItem<>((String) node);
				topRoot.getChildren().add(nodeItem);
				nodeItem.setExpanded(true);

				// special case: set package name as tab title, if there is only one
				if (others.size() == 1) {
					tree.setRoot(nodeItem);
					CatalogDlg.this.listTab.setText(nodeItem.getValue().toString());
				}

				JsonArray files = nodes.get(node);
				HashMap<String, JsonObject> filesMap = new HashMap<>();

				for (Object obj : files.getValues()) {
					JsonObject plainPkg = (JsonObject) obj;
					// Files with the same name collapse into one row; the last one wins.
					filesMap.put((String) plainPkg.getValue("name"), plainPkg);
				}

				Set<String> keys_files = new TreeSet<>(filesMap.keySet());

				for (Object file : keys_files) {
					JsonObject csvFile = filesMap.get(file);
					Double id = ((Double) csvFile.getValue("id"));
					Double size = ((Double) csvFile.getValue("size"));
					Double time = (Double) (csvFile.getValue("time"));
					HBox hbox = new HBox();
					Label name = new Label((String) file);
					name.setPrefWidth(400);
					name.setWrapText(true);
					// Here the size in bytes is divided by 1000 before formatting.
					Label sizeLabel = new Label(CatalogDlg.this.dfKb.format(size / 1000) + " " + bundle.getString("unit.kb"));
					sizeLabel.setPrefWidth(100);
					sizeLabel.setAlignment(Pos.CENTER_RIGHT);
					// Seconds are turned into milliseconds for Date.
					Label timeLabel = new Label(sdf.format(new Date(time.longValue() * 1000)));
					timeLabel.setPrefWidth(200);
					timeLabel.setAlignment(Pos.CENTER_RIGHT);
					timeLabel.setWrapText(true);
					hbox.getChildren().add(name);
					hbox.getChildren().add(sizeLabel);
					hbox.getChildren().add(timeLabel);
					// The JSON entry is the item value; ChangedTreeSelection checks for this type
					// to tell file rows from group nodes.
					TreeItem csvItem = new TreeItem(csvFile, hbox);
					nodeItem.getChildren().add(csvItem);
				}
			}
			topRoot.setExpanded(true);
		}

		/**
		 * Shows a row's graphic when its tree item has one, and text otherwise; empty cells are
		 * cleared because cells are reused while scrolling.
		 */
		private class OthersTreeCell extends TreeCell<Object> {

			@Override
			public void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);

				// allow graphics to be used
				if (empty) {
					setText(null);
					setGraphic(null);
				} else {
					if (this.getTreeItem().getGraphic() != null) {
						setText(null);
					} else {
						setText(getItem() == null ? null : getItem().toString());
					}
					setGraphic(this.getTreeItem().getGraphic());
				}
			}
		}
	}

	/**
	 * Sets selectedInTree for file rows and clears it for group or root nodes. A null value leaves
	 * it unchanged. The buttons are refreshed in every case.
	 */
	private class ChangedTreeSelection implements ChangeListener<Object> {

		@Override
		public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {

			if (newValue instanceof TreeItem) {
				TreeItem item = (TreeItem) newValue;
				if (item.getValue() instanceof JsonObject) {
					JsonObject selected = (JsonObject) item.getValue();
					selectedInTree.set(selected);
				} else {
					selectedInTree.set(null);
				}
			}
			updateDownloadButtons();
		}
	}

	/**
	 * Fills the name, size and time labels for a selected file entry and clears them for anything
	 * else, including null. It then repaints and refreshes the buttons. Size is bytes divided by
	 * 1024, e.g. 2048 bytes gives 2 kB before formatting.
	 */
	private class ChangedMapSelection implements ChangeListener<Object> {

		@Override
		public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
			if (newValue instanceof JsonObject) {
				JsonObject entry = (JsonObject) newValue;
				String name = (String) entry.getValue("name");
				fileName.setText(name);

				Double size = (Double) entry.getValue("size") / 1024.0;
				fileSize.setText(dfKb.format(size) + " " + bundle.getString("unit.kb"));

				Double date = (Double) entry.getValue("time");

				fileFrom.setText(sdf.format(new Date(date.longValue() * 1000)));
				map.paint();
			} else {
				fileName.setText("");
				fileSize.setText("");
				fileFrom.setText("");
				map.paint();
			}
			updateDownloadButtons();
		}
	}

	/**
	 * Makes the package checkboxes act like radio buttons. Ticking one unticks all others, while
	 * unticking leaves no package selected. The shared listener is detached during each untick, so
	 * that change is not handled again, and the map is repainted after every change.
	 */
	private class ChangedPackage implements ChangeListener<Object> {

		@Override
		public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {

			if ((Boolean) (newValue)) {
				for(CheckBox cba : packageCheckBoxes) {
					if(cba.selectedProperty() != observable) {
						if (cba.isSelected()) {
							cba.selectedProperty().removeListener(changedPackage);
							cba.setSelected(false);
							cba.selectedProperty().addListener(changedPackage);
						}
					}
				}
			}
			map.paint();
		}
	}

	/**
	 * Mouse handler for the catalog map; it only uses the release on a data object, and every
	 * other hook does nothing.
	 */
	private class MyMapEventHandler extends MapEventHandler {

		public MyMapEventHandler(MapView mapCalculator, MapView2 map) {
			super(mapCalculator, map, null, null);
		}

		@Override
		protected void finishReleased() {
			// nothing to be done here
		}

		@Override
		protected void onDataReleased(Object data) {
			// Setting the same entry again does not fire ChangedMapSelection, because property
			// change listeners only fire when the value differs.
			selectedFile.set(data);
		}

		@Override
		protected Object preContextMenu(Object obj) {
			// nothing needs to be done
			return null;
		}

		@Override
		protected Waypoint getDraggableWaypoint() {
			// nothing needs to be done
			return null;
		}

		@Override
		protected void onDataPressed(Object data) {
			// nothing needs to be done here
		}

		@Override
		protected void onContextMenu(MouseEvent event, Object data, boolean ongoingAction) {
			// context menu not available
		}

		@Override
		protected void clearOtherClippingNodes() {
			// nothing needs to be done here
		}

		@Override
		protected void paintOtherClippingNodes(GeoPosition pos) {
			// nothing needs to be done here
		}

		@Override
		protected void finishOtherClipping() {
			// nothing needs to be done here
		}

		@Override
		protected void onObjectDragging(ObjectProperty<?> draggedObj, GeoPosition pos) {
			// nothing needs to be done here
		}

		@Override
		protected void finishObjectDragging(MouseEvent event) {
			// nothing needs to be done here
		}

		@Override
		protected void addWp(MouseEvent event) {
			// nothing needs to be done here
		}

		@Override
		protected void setForecastPoint(MouseEvent event) {
			// nothing needs to be done here
		}

		@Override
		protected void addDividerPoint(MouseEvent event) {
			// nothing needs to be done here
		}

		@Override
		protected void onWpDragging(Waypoint wp, GeoPosition position) {
			// nothing needs to be done here
		}

		@Override
		protected void finishWpDragging(MouseEvent event) {
			// nothing needs to be done here
		}
	}
}
