/*
 * Keeps a list of voyages and tracks one selected voyage and one selected route as JavaFX
 * properties, exposed through the RoutePlanner methods. Waypoint lookups and edits act on the
 * selected route when there is one, and otherwise on the selected voyage's base route. A lookup
 * that finds a waypoint in another voyage makes that voyage the selected one. Switching routes or
 * voyages first checks for unsaved changes and shows a dialog whose answer saves, restores or
 * cancels the switch. Voyages are read from and written to JSON files through file choosers, and
 * each load or save remembers its folder for the next dialog.
 */
package de.lorveria.viewer.control;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.ValueFunction;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.ConfirmationDlg;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.VoyageList;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

public abstract class AbstractVoyageController implements RoutePlanner {


	/**
	 * Starting folder for the load and save file choosers; it begins as the route folder and is
	 * updated after each successful load or save.
	 */
	protected String lastDirectory;
	protected ResourceBundle resourceBundle;
	protected URL baseUrl;
	protected SimpleDateFormat df;
	protected Image dialogImage;
	protected Image headerImage;

	protected File voyageDirectory;
	protected File routeDirectory;
	protected ValueFunction userModel;
	protected ConsumptionProfile consumptionProfile;

	protected MapView mapView;
	/**
	 * Bound in the constructor to the property passed in, so it mirrors that value and cannot be
	 * set directly.
	 */
	private LongProperty timestampProperty = new SimpleLongProperty();
	/**
	 * Null means no route is selected, so waypoint edits fall back to the selected voyage's base
	 * route.
	 */
	protected ObjectProperty<Route> selectedRouteProperty = new SimpleObjectProperty<Route>();
	/**
	 * Selected voyage, published as selectedItemProperty; waypoint lookups and selectItemOf also
	 * change it as a side effect.
	 */
	private ObjectProperty<Voyage> voyageProperty = new SimpleObjectProperty<Voyage>();
	/**
	 * Each voyage's sequence number equals its index in this list; addItem and renumberVoyages
	 * keep that true.
	 */
	protected VoyageList voyages = new VoyageList();
	protected Stage primaryStage;

	protected ExtensionFilter allFiles = new ExtensionFilter("*.*", "*.*");

	public AbstractVoyageController(ResourceBundle bundle, URL baseUrl, SimpleDateFormat df, String logFileName, Image dialogImage, Image headerImage, String userDir, MapView mapView, LongProperty timestampProperty) {
		this.resourceBundle = bundle;
		this.baseUrl = baseUrl;
		this.df = df;
		this.dialogImage = dialogImage;
		this.headerImage = headerImage;
		this.mapView = mapView;
		// The voyage folder comes from the routing-dir setting and the route folder from the
		// voyages-dir setting; each is created with its parent folders when it does not exist.
		this.voyageDirectory = new File(userDir + FileStorage.FILE_SEPARATOR + AppSettings.getInstance().getRoutingDir());
		if (!voyageDirectory.exists()) {
			voyageDirectory.mkdirs();
		}
		this.routeDirectory = new File(userDir + FileStorage.FILE_SEPARATOR + AppSettings.getInstance().getVoyagesDir());
		if (!routeDirectory.exists()) {
			routeDirectory.mkdirs();
		}
		this.lastDirectory = routeDirectory.getPath();
		// The parameter has the same name as the field, so this.timestampProperty is the field
		// being bound to the caller's property.
		this.timestampProperty.bind(timestampProperty);
	}

	@Override
	public boolean confirmUnsavedRoute() {
		// Returns false only when the user cancels the unsaved-route dialog.
		return askSaveRoute();
	}

	@Override
	public Waypoint locateWaypoint(final GeoPosition p, final double maxDistance) {

		// Only FeaturedWaypoint hits count here; a plain waypoint within range is ignored and the
		// search goes on. The selected voyage's route is checked first so that it wins where
		// voyages overlap.
		Waypoint closestWaypoint = null;
		if (voyageProperty.get() != null) {
			closestWaypoint = voyageProperty.get().getRoute().getWaypoint(p, maxDistance);
			if (closestWaypoint != null && closestWaypoint instanceof FeaturedWaypoint) {
				return closestWaypoint;
			}
		}
		for (final Voyage voyage : voyages.getVoyages()) {
			// The first other voyage with a featured hit becomes the selected voyage before the
			// waypoint is returned.
			closestWaypoint = voyage.getRoute().getWaypoint(p, maxDistance);
			if (closestWaypoint != null && closestWaypoint instanceof FeaturedWaypoint) {
				voyageProperty.set(voyage);
				return closestWaypoint;
			}
		}

		return null;
	}

	@Override
	public Waypoint findWaypoint(GeoPosition p, final double maxDistance) {
		Waypoint closestWaypoint = null;
		// When a route is selected, only that route is searched and its result is returned even if
		// null; voyages are not tried.
		final Route route = selectedRouteProperty.get();
		if (route != null) {
			return route.getWaypoint(p, maxDistance);
		}
		if (voyageProperty.get() != null) {
			closestWaypoint = voyageProperty.get().getBaseRoute().getWaypoint(p, maxDistance);
			if (closestWaypoint != null) {
				return closestWaypoint;
			}
		}
		// Base routes are searched in list order, and the first voyage with a hit becomes
		// selected.
		for (final Voyage voyage : voyages.getVoyages()) {
			final Waypoint waypoint = voyage.getBaseRoute().getWaypoint(p, maxDistance);
			if (waypoint != null) {
				voyageProperty.set(voyage);
				return waypoint;
			}
		}

		return null;
	}

	@Override
	public Waypoint getPreviousWaypoint(Waypoint target) {
		// The route is searched as the selected route, or else as the selected voyage's base
		// route.
		Route activeRoute = this.selectedRouteProperty.get();
		if (activeRoute == null) {
			activeRoute = voyageProperty.get().getBaseRoute();
		}
		int editWaypointIndex = -1;
		if (activeRoute != null) {
			for (int i = 0; i < activeRoute.getList().size(); i++) {
				final Waypoint route = activeRoute.getList().get(i);
				// Matching is by instance, not equals; there is no break, so if the same instance
				// appears twice the last index wins.
				if (route == target) {
					editWaypointIndex = i;
				}
			}
		}

		// No predecessor exists for the first waypoint (index 0) or for a waypoint not in the
		// route (-1), so both give null.
		if (editWaypointIndex > 0) {
			return activeRoute.getList().get(editWaypointIndex - 1);
		}
		return null;
	}

	@Override
	public Waypoint insertWaypoint(final Waypoint editWaypoint, GeoPosition p) {

		Waypoint creationWaypoint = null;

		Route activeRoute = this.selectedRouteProperty.get();
		if (activeRoute == null) {
			activeRoute = voyageProperty.get().getBaseRoute();
		}
		if (activeRoute != null) {
			// The default of size() appends at the end when there is no edit waypoint or it is not
			// found. Example: route [A,B,C] with editWaypoint B gives insertAfter 2, so the result
			// is [A,B,new,C].
			int insertAfter = activeRoute.getList().size();
			if (editWaypoint != null) {
				for (int i = 0; i < activeRoute.getList().size(); i++) {
					final Waypoint route = activeRoute.getList().get(i);
					if (route == editWaypoint) {
						insertAfter = i + 1;
						break;
					}
				}
				// The new waypoint takes the edit waypoint's leg type; without an edit waypoint
				// the single-argument constructor is used.
				creationWaypoint = new Waypoint(null, p, editWaypoint.getLegType());

			} else {
				creationWaypoint = new Waypoint(p);
			}
			activeRoute.add(insertAfter, creationWaypoint);
		}

		return creationWaypoint;

	}

	@Override
	public void selectRoute(final Route route) {
		// The route changes only if the unsaved-route check was not cancelled; deselectRoute has
		// already set the selection to null by then.
		if (deselectRoute()) {
			selectedRouteProperty.set(route);
		}
	}

	@Override
	public void addItem(final Voyage voyage) {
		boolean voyageChangePossible;
		final boolean routingMode = AppSettings.getInstance().isMultiPoint();
		// In multi-point mode or with the SP_WW product, voyages accumulate and only the route
		// selection has to be given up. In other modes the new voyage replaces the selected one.
		if ((routingMode || AppSettings.getInstance().getProduct() == ProductType.SP_WW)) {
			voyageChangePossible = deselectRoute();
		} else {
			final Voyage lastSelectedVoyage = voyageProperty.get();
			if (lastSelectedVoyage != null) {
				boolean cancelled = false;
				// The demo product and voyages that are already saved skip the prompt and go
				// straight to removal.
				if (AppSettings.getInstance().getProduct() != ProductType.SP_DEMO && !lastSelectedVoyage.savedProperty().get()) {
					final String text = MessageFormat.format(resourceBundle.getString("application.unsaved.voyage.alert.header"), lastSelectedVoyage.getName());
					final ConfirmationDlg alert = new ConfirmationDlg(AlertType.CONFIRMATION, resourceBundle, baseUrl, dialogImage, resourceBundle.getString("application.unsaved.voyage.alert.title"), text, resourceBundle.getString("application.unsaved.voyage.alert.txt"), primaryStage);
					final Optional<ButtonType> answer = alert.showAndWait();
					if (answer.get().getButtonData() == ButtonData.YES) {
						saveVoyage(lastSelectedVoyage, primaryStage, resourceBundle, baseUrl, headerImage);
						// A save that failed or was cancelled keeps the voyage.
						cancelled = !lastSelectedVoyage.savedProperty().get();
					} else if (answer.get().getButtonData() == ButtonData.NO) {
						restoreItem(lastSelectedVoyage, resourceBundle);
					} else {
						cancelled = true;
					}
				}
				// On NO or a successful save, the previous voyage is removed from the list before
				// the new one is added. A cancel keeps everything unchanged.
				voyageChangePossible = !cancelled && removeItem(lastSelectedVoyage);
			} else {
				voyageChangePossible = true;
			}
		}
		if (voyageChangePossible) {
			// The sequence is set to the size before adding, so it equals the new index; with two
			// voyages in the list, the new one gets sequence 2.
			voyage.sequenceProperty().set(voyages.getVoyages().size());
			voyages.getVoyages().add(voyage);
			selectItem(voyage);

			if (voyage.getFile() != null) {
				// A voyage that came from a file moves the file choosers' starting folder to that
				// file's folder.
				lastDirectory = voyage.getFile().getParent();
			}
		}
	}

	private void renumberVoyages() {
		// Run after a removal so that sequences are again 0..n-1 in list order, with no gaps.
		int sequenceNumber = 0;
		for (final Voyage voyage : voyages.getVoyages()) {
			voyage.sequenceProperty().set(sequenceNumber++);
		}
	}

	@Override
	public void selectItem(final Voyage voyage) {
		voyageProperty.set(voyage);
	}

	@Override
	public boolean deselectRoute() {
		// The selection is cleared only when the unsaved-route check lets the change go ahead.
		boolean proceed = askSaveRoute();
		if (proceed) {
			selectedRouteProperty.set(null);
		}
		return proceed;
	}

	@Override
	public boolean removeItem(Voyage voyage) {
		// Returns true in every case.
		boolean removalPossible = true;
		if (removalPossible) {
			// The selection is cleared before removal so listeners never see a selected voyage
			// that is no longer in the list. Afterwards the first remaining voyage is selected, or
			// none if the list is empty.
			final boolean isSelected = voyage == voyageProperty.get();
			if (isSelected) {
				voyageProperty.set(null);
			}
			voyages.getVoyages().remove(voyage);
			renumberVoyages();

			if (isSelected) {
				if (voyages.getVoyages().size() > 0) {
					selectItem(voyages.getVoyages().get(0));
				}
			}

		}
		return removalPossible;
	}

	private boolean askSaveRoute() {
		// Returns true when no route is selected, when the route is saved, or when the user picks
		// YES (save) or NO (restore). Any other button gives false.
		final Route lastSelectedRoute = selectedRouteProperty.get();
		boolean routingChangePossible;
		if (lastSelectedRoute != null) {
			if (!lastSelectedRoute.getSavedProperty().get()) {
				final String text = MessageFormat.format(resourceBundle.getString("application.unsaved.route.alert.header"), lastSelectedRoute.getName());
				// previous (selected) route has changed - ask the user to save
				final ConfirmationDlg alert = new ConfirmationDlg(AlertType.CONFIRMATION, resourceBundle, baseUrl, dialogImage, resourceBundle.getString("application.unsaved.route.alert.title"), text, resourceBundle.getString("application.unsaved.route.alert.txt"), primaryStage);
				// showAndWait blocks until the user answers, so the save or restore finishes
				// before the caller changes the selection.
				final Optional<ButtonType> answer = alert.showAndWait();
				if (answer.get().getButtonData() == ButtonData.YES) {
					saveRoute(lastSelectedRoute);
					routingChangePossible = true;
				} else if (answer.get().getButtonData() == ButtonData.NO) {
					restoreRoute(lastSelectedRoute);
					routingChangePossible = true;
				} else {
					routingChangePossible = false;
				}
			} else {
				// previous route did not change - no need to confirm
				routingChangePossible = true;
			}
		} else {
			routingChangePossible = true;
		}
		return routingChangePossible;

	}

	@Override
	public ObjectProperty<Route> selectedRouteProperty() {
		return this.selectedRouteProperty;
	}

	@Override
	public VoyageList getVoyageList() {
		return voyages;
	}

	@Override
	public ObjectProperty<Voyage> selectedItemProperty() {
		return this.voyageProperty;
	}

	@Override
	public void removeWaypoint(Waypoint waypoint) {
		Route activeRoute = selectedRouteProperty.get();
		if (activeRoute == null) {
			activeRoute = this.voyageProperty.get().getBaseRoute();
		}
		if (activeRoute != null) {
			activeRoute.remove(waypoint);
		}
	}

	@Override
	public Route copyRouteWithUniqueName(Route route, ObservableList<Route> routes) {
		// The copy is built from the route's JSON form rather than by sharing the object, then
		// given a name made unique against the routes list.
		JsonObject json = route.asJSONObject();
		Route returnRoute = new Route(json);
		returnRoute.setName(Route.getName(returnRoute, returnRoute.getName(), routes));
		return returnRoute;
	}

	@Override
	public Route createReturnRoute(final Route route, final ObservableList<Route> routes) {
		// The name is the original name plus the localized postfix, then made unique against the
		// routes list.
		String newName = route.getName() + resourceBundle.getString("route.name.return.postfix");
		Route routeReturn = new Route(newName);
		routeReturn.setName(Route.getName(routeReturn, routeReturn.getName(), routes));

		ObservableList<Waypoint> turningPoints = route.getList();
		Object[] lpActual = turningPoints.toArray();
		// Waypoints are copied through JSON in reverse order. Each copy takes the leg type of the
		// waypoint before it in the original, and the original first waypoint gets the default.
		// Example: A(t1),B(t2),C(t3) becomes C(t2),B(t1),A(default).
		for (int lp = lpActual.length - 1; lp >= 0; lp--) {
			Waypoint mergeWaypoint = new Waypoint(((Waypoint) lpActual[lp]).asJSONObject());
			int lpBefore = lp-1;
			if (lpBefore >= 0) {
				mergeWaypoint.setLegType(turningPoints.get(lpBefore).getLegType());
			} else {
				mergeWaypoint.setLegType(Waypoint.DEFAULT_LEGTYPE);
			}
			routeReturn.add(mergeWaypoint);
		}
		return routeReturn;
	}

	@Override
	public void restoreRoute(Route route) {
		route.restore();
	}

	@Override
	public void saveRoute(Route route) {
		route.save();
	}

	@Override
	public void loadVoyage() {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Voyage");
		if (lastDirectory != null) {
			fileChooser.setInitialDirectory(new File(lastDirectory));
		}
		fileChooser.getExtensionFilters().add(new ExtensionFilter("*.json", "*.json"));
		fileChooser.getExtensionFilters().add(allFiles);
		final File result = fileChooser.showOpenDialog(primaryStage);
		if (result != null) {
			try {
				// The file is read, parsed into a Voyage, linked to its file and recalculated. It
				// then goes through addItem, which may prompt and may decline to add it.
				final String data = new FileStorage().readFile(result.getPath(), "voyage");

				final Voyage newVoyage = new Voyage(new JsonObject(data));
				newVoyage.fileProperty().set(result);
				newVoyage.recalculate(resourceBundle, df);
				// Later replacements of the base route trigger a refresh of the voyage's values.
				newVoyage.getBaseRoute().addListener((ChangeListener<Route>) (observable, oldValue, newValue) -> {
					newVoyage.refresh(resourceBundle, df);
				});
				addItem(newVoyage);
			} catch (final Exception e) {
				// Any failure shows an error dialog. The exception message is included when it is
				// non-empty; otherwise the file path is appended to the generic text.
				if (e.getMessage() != null && e.getMessage().length() > 0) {
					String alertMessage = MessageFormat.format(resourceBundle.getString("application.load.voyages.alert.txt.withMsg"), result.getName(), e.getMessage());
					new AlertDlg(AlertType.ERROR, resourceBundle, baseUrl, dialogImage, resourceBundle.getString("application.load.voyages.alert.title"), resourceBundle.getString("application.load.voyages.alert.header"), alertMessage, primaryStage).showAndWait();
				} else {
					new AlertDlg(AlertType.ERROR, resourceBundle, baseUrl, dialogImage, resourceBundle.getString("application.load.voyages.alert.title"), resourceBundle.getString("application.load.voyages.alert.header"), resourceBundle.getString("application.load.voyages.alert.txt") + " " + result, primaryStage).showAndWait();
				}
			}
		}
	}

	@Override
	public void saveVoyage(final Voyage lastSelectedVoyage, final Stage primaryStage2, final ResourceBundle resourceBundle2, final URL baseUrl2, final Image dialogImage2) {
		// A voyage with a file is written there without a dialog. Otherwise the save dialog
		// proposes name.json, and cancelling it leaves the voyage unsaved and unchanged.
		File storeVoyageFile = lastSelectedVoyage.getFile();
		if (lastSelectedVoyage.getFile() == null) {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(MessageFormat.format(resourceBundle2.getString("application.saved.voyage.title"), lastSelectedVoyage.getName()));
			if (lastDirectory != null) {
				fileChooser.setInitialDirectory(new File(lastDirectory));
			}
			fileChooser.setInitialFileName(lastSelectedVoyage.getName() + ".json");
			storeVoyageFile = fileChooser.showSaveDialog(primaryStage2);
		}
		if (storeVoyageFile != null) {
			try {
				// The file is set before writing, so the error path can reset it.
				lastSelectedVoyage.setFile(storeVoyageFile);
				final String data = lastSelectedVoyage.toJsonObject().toJsonString();
				final String error = new FileStorage().writeFile(storeVoyageFile.getPath(), data, "saving voyage");
				// writeFile reports failure through a returned message, which is turned into an
				// IOException so it shares the catch block below.
				if (error != null) {
					throw new IOException(error);
				}
				final AlertDlg alert = new AlertDlg(AlertType.INFORMATION, resourceBundle2, baseUrl2, dialogImage, resourceBundle2.getString("application.saved.voyage.title"), resourceBundle2.getString("application.saved.voyage.header"), resourceBundle2.getString("application.saved.voyage.txt") + " " + storeVoyageFile.getPath(), primaryStage2);
				alert.showAndWait();
				lastDirectory = lastSelectedVoyage.getFile().getParent();
				// The snapshot is taken only after the write succeeded and the information dialog
				// was closed.
				lastSelectedVoyage.saveSnapshot();
			} catch (final Exception e) {
				// Even a voyage that already had a file loses it here, so the next save opens the
				// file chooser again.
				lastSelectedVoyage.setFile(null);
				LogDispatcher.getInstance().log("Error writing voyage file: " + e.getMessage(), LogLevel.ERROR);
				new AlertDlg(AlertType.ERROR, resourceBundle2, baseUrl2, dialogImage, MessageFormat.format(resourceBundle2.getString("application.saved.voyage.title"), lastSelectedVoyage.getName()), resourceBundle2.getString("application.saved.voyage.alert.header"), storeVoyageFile.getPath() + ": " + e.getMessage(), primaryStage2).showAndWait();
			}
		}
	}

	@Override
	public void setUserModel(ValueFunction userModel) {
		this.userModel = userModel;
	}

	@Override
	public void setConsumptionProfile(ConsumptionProfile profile) {
		this.consumptionProfile = profile;
	}

	@Override
	public Voyage selectItemOf(Waypoint selectedWaypoint) {
		// Matching is by instance across base routes in list order; the first voyage containing
		// the waypoint becomes selected. Null leaves the selection unchanged.
		for (final Voyage voyage : voyages.getVoyages()) {
			for (Object waypoint : voyage.getBaseRoute().getList()) {
				if (selectedWaypoint == waypoint) {
					voyageProperty.set(voyage);
					return voyage;
				}
			}
		}
		return null;
	}

}
