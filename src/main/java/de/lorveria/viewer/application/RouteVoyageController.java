/*
 * Keeps the route list and voyage list for the voyage side of the application and builds voyages
 * from routes. The constructor loads the routes, listens for removal of the selected route, and
 * loads the saved voyages unless the product is the demo. A new voyage goes through prepareItem,
 * which fills in defaults and names and saves its base route, and then through the finish dialog
 * in finishItem before addItem adds it. onModeChanged either reloads voyages or, in the demo
 * product, replaces all routes with a bundled demo route through initialize. Several route
 * operations of the base controller have empty bodies or return null.
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.application.dlg.VoyageFinishDlg;
import de.lorveria.viewer.application.support.Placeholder;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.AbstractVoyageController;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.RouteList;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.WindWaveSpeedProfile;
import de.lorveria.viewer.map.MapView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class RouteVoyageController extends AbstractVoyageController {

	
	// ---------------------------------------------------------------------
	// - Constants
	// ---------------------------------------------------------------------
	private static final double					DEFAULT_BASE_SPEED							= 6.0d;
	/**
	 * These are the defaults prepareItem writes into every new voyage before its first
	 * recalculation.
	 */
	private static final double					DEFAULT_CALCULATION_INTERVAL					= 3.0d;

	// ---------------------------------------------------------------------
	// - File formats
	// ---------------------------------------------------------------------
	/**
	 * Enum for file formats (filter)
	 */
	public enum FileFormat {

		// ----------------------------------------------
		// - Enum Constants
		// ----------------------------------------------
		MP3("MeteoPILOT 3.x"),
		MP4("MeteoPILOT 4.x"),
		JRC("JRC (.csv)"),
		FURUNOWP_CSV("FURUNO WP List (.csv)"),
		FURUNOWP_TXT("FURUNO WP List (.txt)"),
		/**
		 * The constructor replaces the label of UNKNOWN with the bundle text for "others.unknown".
		 */
		UNKNOWN("*");

		// ---------------------------------------------------------------------
		// - Members
		// ---------------------------------------------------------------------
		private String	label;

		// ---------------------------------------------------------------------
		// - Constructor
		// ---------------------------------------------------------------------

		/**
		 * Constructor for enum constants.
		 * 
		 * @param label The label of the enum
		 */
		private FileFormat(String label){
			this.label = label;
		}

		// ---------------------------------------------------------------------
		// - Accessors
		// ---------------------------------------------------------------------

		/**
		 * @return {@link String}
		 */
		@Override
		public String toString() {
			// Because toString returns the label, any string conversion of a format gives its
			// label, not its constant name.
			return this.label;
		}
	}

	// ---------------------------------------------------------------------
	// - Members
	// ---------------------------------------------------------------------
	private ObjectProperty<RouteList>			routes										= new SimpleObjectProperty<>();

	/**
	 * mainStage is the stage passed to loadVoyages and to the finish dialog, while ownerStage is
	 * passed only to loadVoyages.
	 */
	private Stage								mainStage;

	/**
	 * Filter for all files.
	 */
	private FileChooser.ExtensionFilter			allFilesFilter								= new FileChooser.ExtensionFilter("*.*", "*.*");

	private Stage								ownerStage									= null;

	public RouteVoyageController(	ResourceBundle resourceBundle,
									URL baseUrl,
									SimpleDateFormat dateFormat,
									String logFileName,
									Image dialogImage,
									Image headerImage,
									String userDir,
									MapView mapView,
									Stage mainStage,
									Stage ownerStage,
									LongProperty timestampProperty) {
		super(resourceBundle, baseUrl, dateFormat, logFileName, dialogImage, headerImage, userDir, mapView, timestampProperty);
		this.mainStage = mainStage;
		this.ownerStage = ownerStage;

		// The label field belongs to the shared enum constant, so this assignment changes UNKNOWN
		// for all code in the running application, and each new controller overwrites it again.
		FileFormat.UNKNOWN.label = resourceBundle.getString("others.unknown");

		// The removal listener below is attached to this list object, the one stored in routes and
		// returned by getRouteList.
		RouteList loadRoutes = RouteList.loadRoutes(null);
		this.routes.setValue(loadRoutes);

		// ---------------------------------------------
		// - Check if the selected route was deleted
		// ---------------------------------------------
		loadRoutes.getRoutes().addListener(new ListChangeListener<Object>() {
			@Override
			public void onChanged(Change<? extends Object> change) {
				// Only the first sub-change of a batched change is inspected. If the route held by
				// routeProperty is among the removed items, it is handed back to saveRoute and
				// deselectRoute() is called.
				change.next();
				final Route selectedWpItem = selectedRouteProperty.get();
				if (selectedWpItem != null && change.getRemoved().contains(selectedWpItem)) {
					saveRoute(selectedWpItem);
					deselectRoute();
				}
			}
		});

		// In the demo product no voyages are read, and the new list stays empty until items are
		// added.
		voyages = new VoyageList();
		if (AppSettings.getInstance().getProduct() != AppSettings.ProductType.SP_DEMO) {
			loadVoyages();
		}

	}

	/**
	 * Loads the voyages from the current voyage directory file.
	 */
	private void loadVoyages() {

		// The local list shadows the voyages field. Its entries reach this controller only one by
		// one through addItem. The path is the same one saveVoyages writes.
		VoyageList voyages = VoyageList.loadVoyages(
				new FileStorage().readFile(	voyageDirectory
											+ FileStorage.FILE_SEPARATOR
											+ AppSettings.getInstance().getVoyagesFile(), "voyages list"),
				resourceBundle,
				baseUrl,
				dialogImage,
				mainStage,
				ownerStage);

		List<Voyage> loadedVoyages = voyages.getVoyages();
		
		// ---------------------------------------------
		// - Insert them
		// ---------------------------------------------
		loadedVoyages.forEach(t -> this.addItem(t));
    		
	}

	// ---------------------------------------------------------------------
	// - Override methods
	// ---------------------------------------------------------------------
	@Override
	public Route loadRoute(boolean asCopy) {
		// Loading, clearing, showing, creating, resetting and copying routes are empty here or
		// return null, so callers of these methods get no route and no effect.
		return null;
	}

	@Override
	public void clearRoute() {
	}

	@Override
	public void showRoute(Route route) {
	}

	@Override
	public Route createRoute(boolean isDeviationRoute) {
		return null;
	}

	@Override
	public void resetRoutes() {
	}

	@Override
	public Route copyRoute(Route route, boolean select) {
		return null;
	}

	/**
	 * Saves the voyage list.
	 */
	public void saveVoyages() {
		// Writes the JSON from voyages.toJson() for the whole list. The "voyage list" string is
		// the label passed to FileStorage.
		new FileStorage().writeFile(voyageDirectory
									+ FileStorage.FILE_SEPARATOR
									+ AppSettings.getInstance().getVoyagesFile(),
									voyages.toJson(),
									"voyage list");
	}

	@Override
	public void updateDisplay() {
	}

	@Override
	public Route newRoute() {
		// The new name comes from Route.getName, checked against the current voyages, so it
		// depends on which voyages are loaded.
		return this.newRoute(Route.getName(resourceBundle, voyages.getVoyages()));
	}

	@Override
	public Route newRoute(String name) {
		return new Route(name);
	}

	@Override
	public Voyage createItem(Route route) {
		
		// A null route yields null, so createItemFromSelectedRoute gives null without a selection.
		if (route != null) {
			Voyage voyage = new Voyage(route);
			// The voyage name is derived from its base route, its current name and the existing
			// voyages.
			voyage.nameProperty().set(Route.getName(voyage.getBaseRoute(), voyage.getName(), voyages.getVoyages()));
			return voyage;
		}
		return null;
	}

	@Override
	public Voyage createItemFromSelectedRoute() {
		return this.createItem(selectedRouteProperty.get());
	}

	@Override
	public void finishItem(	SimpleDateFormat format,
							Voyage m,
							WindWaveSpeedProfile speedProfile,
							ConsumptionProfile consumptionProfile,
							ObservableList<SpeedProfile> profileList,
							ObservableList<ConsumptionProfile> consumptionProfileList,
							JsonObject mp4_current_trip,
							JsonObject mp4_version_info,
							HashMap<String, GeoPosition> positionMap) {

		// prepareItem runs with select false, so it saves the base route but does not add the
		// voyage. Adding happens below only when the dialog ends with OK, so a cancelled dialog
		// leaves the route saved but the voyage unlisted.
		this.prepareItem(m, speedProfile, consumptionProfile, profileList, consumptionProfileList, mp4_current_trip, mp4_version_info, positionMap, false);

		if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
			// In demo mode the departure time prepareItem set to the current time is replaced by
			// the first registry timestamp. With no timestamps the current time stays.
			Vector<Long> times = DataRegistry.getInstance().getTimes();
			if (times.size() > 0) {
				m.setDepartureTime(times.get(0));
			}
		}

		final VoyageFinishDlg dlg = new VoyageFinishDlg(resourceBundle, format, baseUrl, mainStage, dialogImage, headerImage, profileList, consumptionProfileList, m);
		if (dlg.resultIsOk(dlg.showAndWait())) {
			dlg.updateVoyageData();
			// The listener refreshes the voyage with the dialog's date format whenever the base
			// route reports a change, and it is registered before addItem.
			m.getBaseRoute().addListener((a, b, c) -> m.refresh(resourceBundle, format));
			this.addItem(m);
		}
	}

	@Override
	public void prepareItem(	Voyage m,
							WindWaveSpeedProfile speedProfile,
							ConsumptionProfile consumptionProfile,
							ObservableList<SpeedProfile> profileList,
							ObservableList<ConsumptionProfile> consumptionProfileList,
							JsonObject currentTrip,
							JsonObject versionInfo,
							HashMap<String, GeoPosition> positionMap,
							boolean select) {

		// Departure defaults to now, in milliseconds since the epoch from new Date().getTime().
		m.setDepartureTime(new Date().getTime());
		m.setBaseSpeed(DEFAULT_BASE_SPEED);
		m.setCalculationInterval(DEFAULT_CALCULATION_INTERVAL);
		// The base route is named from the "route.name.new" bundle text, checked against the
		// existing voyages, and saved before the voyage is recalculated with df.
		final String name = Route.getName(m.getBaseRoute(), resourceBundle.getString("route.name.new"), this.getVoyageList().getVoyages());
		m.getBaseRoute().setName(name);
		m.getBaseRoute().save();
		m.recalculate(resourceBundle, df);
		// With select true the voyage is added at once, with a refresh listener that uses df.
		// finishItem passes false and adds the voyage itself after the dialog.
		if(select) {
			m.getBaseRoute().addListener((a, b, c) -> m.refresh(resourceBundle, df));
			this.addItem(m);
		}
	}

	@Override
	public void restoreItem(Voyage track, ResourceBundle resourceBundle) {
		track.restoreSnapshot(resourceBundle);
	}

	// ---------------------------------------------------------------------
	// - Accessors
	// ---------------------------------------------------------------------

	/**
	 * @return route list {@link RouteList}
	 */
	RouteList getRouteList() {
		return this.routes.get();
	}

	public void onModeChanged(Object mode) {
		// Any non-null mode must be a ProductType, or the cast throws ClassCastException. When the
		// running product is the demo, the demo route is loaded whatever the mode. Otherwise
		// voyages are reloaded for a null or demo mode, and any other mode does nothing. For
		// example, a full product with mode SP_DEMO reaches the second branch and calls
		// loadVoyages.
		AppSettings.ProductType pt = mode == null ? null : (AppSettings.ProductType) mode;
		if (AppSettings.getInstance().getProduct() == ProductType.SP_DEMO) {
			this.initialize();
		}
		else if (pt == ProductType.SP_DEMO) {
			this.loadVoyages();
		}
		else if (pt == null) {
			this.loadVoyages();
		}
	}

	@Override
	public void initialize() {
		try {
			// The resource is read and parsed before the route list is touched, so a failure here
			// leaves the existing routes in place.
			String jroute = new FileStorage().readResource(new Placeholder(), "route.json", "demo route", false);
			Route route = new Route(new JsonObject(jroute));
			// Clearing fires the removal listener set in the constructor. That listener saves and
			// deselects a selected route before the demo route is added and selected.
			this.getRouteList().getRoutes().clear();
			this.getRouteList().getRoutes().add(route);
			this.selectRoute(route);
		}
		catch (Exception e) {
			// Any failure is only logged at ERROR level, and the method returns normally with the
			// route list in whatever state it had reached.
			LogDispatcher.getInstance().log("Switching to demo route", LogDispatcher.LogLevel.ERROR);
		}
	}

}
