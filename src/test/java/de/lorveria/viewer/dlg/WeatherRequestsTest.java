package de.lorveria.viewer.dlg;

import static de.lorveria.viewer.dlg.DialogsTest.BUNDLE;
import static de.lorveria.viewer.dlg.DialogsTest.ICON;
import static de.lorveria.viewer.dlg.DialogsTest.css;
import static de.lorveria.viewer.dlg.DialogsTest.field;
import static de.lorveria.viewer.dlg.DialogsTest.onFx;
import static de.lorveria.viewer.dlg.DialogsTest.sdf;
import static de.lorveria.viewer.dlg.DialogsTest.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.request.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Weather catalogue and weather on demand against the data-server stand-in, the dialogs joined as
 * MainApplicationController (catalogue) and the application's map rectangle handler (wod, subscribe) join them.
 */
class WeatherRequestsTest {

	@BeforeAll
	static void setUp() throws Exception {
		DialogsTest.setUp();
		StandIn.url();
		DataRegistry.getInstance().setBundle(BUNDLE);
		AppSettings.getInstance().setProduct(ProductType.SP_WW); // licensed: the jobs below are behind the licence check
	}

	@AfterEach
	void closeWindowsAndData() throws Exception {
		onFx(() -> {
			List.copyOf(Window.getWindows()).forEach(Window::hide);
			return null;
		});
		DataRegistry.getInstance().clear();
		StandIn.url();
	}

	@Test
	void catalogueComesFromTheStandInElseTheOfflineOne() throws Exception {
		for (boolean reachable : new boolean[] { true, false }) {
			if (!reachable) {
				StandIn.use("http://localhost:1/");
			}
			File dir = Files.createTempDirectory("catalog").toFile();
			CatalogDlg dlg = catalog(dir);
			onFx(() -> {
				Label state = field(dlg, "state");
				assertEquals(reachable, state.getPseudoClassStates().contains(PseudoClass.getPseudoClass("online")));
				assertEquals(reachable, new File(dir, "catalog.json").exists());
				GridPane packages = field(dlg, "packagePane");
				assertTrue(packages.getChildren().stream().anyMatch(n -> n instanceof CheckBox && ((CheckBox) n).getText().equals("North Sea and Baltic")));
				return null;
			});
		}
	}

	@Test
	void chosenCatalogueFileDownloadsAndLoads() throws Exception {
		CatalogDlg dlg = catalog(Files.createTempDirectory("catalog").toFile());
		pick(dlg, 101);
		File file = onFx(() -> {
			Button downloadAndShow = button(dlg.getDialogPane(), ButtonData.YES);
			assertFalse(downloadAndShow.isDisable(), "a licensed product may download");
			downloadAndShow.fire();
			// as MainApplicationController's catalogue listener on YES: download, check, load
			File downloaded = dlg.download();
			assertTrue(DataRegistry.getInstance().loadFile(downloaded));
			return downloaded;
		});
		// file 101: North Sea and Baltic, -5..31 E, 48..66 N every 0.5 degrees, 72 h every 3 h
		assertGrid(load(file), -5, 48, 31, 66, 0.5);
		List<Long> times = DataRegistry.getInstance().getTimes();
		assertEquals(25, times.size());
		assertEquals(3 * 3600_000L, times.get(1) - times.get(0));
	}

	@Test
	void catalogueSubscriptionGoesThroughSubscriptionDlgToTheStandIn() throws Exception {
		File dir = Files.createTempDirectory("subscription").toFile();
		CatalogDlg dlg = catalog(dir);
		ViewerController controller = DialogsTest.controller(dir);
		long mark = StandIn.mark();
		pick(dlg, 102);
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				Button subscribe = button(dlg.getDialogPane(), ButtonData.OTHER);
				assertTrue(subscribe.isVisible() && !subscribe.isDisable());
				subscribe.fire();
				// as the application's subscribe(dlg.getRequest())
				Stage stage = stage();
				SubscriptionDlg request = new SubscriptionDlg(BUNDLE, sdf("UTC"), css, ICON, ICON, false, stage, dlg.getRequest(), controller,
						FXCollections.observableArrayList(), null, false);
				request.load(stage, dir, File.separator, controller.getLastRequestVia(), "captain@ship.example");
				((TextField) field(request, "days")).setText("3");
				controller.handleRequest(request, "catalog_request", "catalogue request", stage, new JsonObject());
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		press(showing(BUNDLE.getString("dlg.subscription.header")), ButtonData.OK_DONE);
		press(showing(BUNDLE.getString("msg.request.catalog.deliver.201.header")), null);
		done.get(30, TimeUnit.SECONDS);
		String record = StandIn.recorded(mark, "catalogue subscription");
		assertTrue(record.contains("\"catalogueFileId\":\"102\"") && record.contains("\"to\":\"captain@ship.example\""), record);
	}

	@Test
	void weatherOnDemandForTheMapRectangleLoadsTheGribTheStandInReturns() throws Exception {
		File dir = Files.createTempDirectory("wod").toFile();
		ViewerController controller = DialogsTest.controller(dir);
		JsonObject response = new JsonObject();
		CompletableFuture<JsonObject> sent = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// as the application's wod() for the rectangle MapInteractionHandler.finishOtherClipping hands on: 2..8 E, 52..56 N
				WodDlg wod = DialogsTest.wod(2, 56, 8, 52, 500);
				JsonObject request = null;
				if (wod.showAndWait().get().getButtonData() == ButtonData.NEXT_FORWARD) {
					Stage stage = stage();
					request = wod.getRequest();
					SubscriptionDlg subscription = new SubscriptionDlg(BUNDLE, sdf("UTC"), css, ICON, ICON, false, stage, request, controller,
							FXCollections.observableArrayList(), null, true);
					subscription.load(stage, dir, File.separator, controller.getLastRequestVia(), "captain@ship.example");
					controller.handleRequest(subscription, "wod_request", "wod request", stage, response);
				}
				sent.complete(request);
			} catch (Throwable t) {
				sent.completeExceptionally(t);
			}
		});
		press(showing(BUNDLE.getString("dlg.wod.header")), ButtonData.NEXT_FORWARD);
		press(showing(BUNDLE.getString("dlg.subscription.header")), ButtonData.OK_DONE);
		JsonObject request = sent.get(60, TimeUnit.SECONDS);
		assertEquals(200.0, response.getValue("rc"));
		double grid = ((Number) request.getValue("grid")).doubleValue();
		assertGrid(load(new File((String) response.getValue("file"))), 2, 52, 8, 56, grid);
		List<Long> times = DataRegistry.getInstance().getTimes();
		assertEquals(request.getValue("timeSteps"), times.size());
		double step = ((Number) ((JsonArray) request.getValue("timeResolution")).getValues().get(0)).doubleValue();
		assertEquals((long) (step * 3600_000), times.get(1) - times.get(0));
		assertTrue(DataRegistry.getInstance().hasIndex(3) && DataRegistry.getInstance().hasIndex(4), "wind (U, V) as chosen");
		assertFalse(DataRegistry.getInstance().hasIndex(0), "no pressure: not chosen");
	}

	/** The catalogue dialog as MainApplicationController.actionLoadCatalog opens it, with the licence it passes. */
	static CatalogDlg catalog(File dir) throws Exception {
		License license = new License(new File(dir, "license.zip"));
		license.setProductId("5716e8448cde87a7af1b47683360068a");
		license.setCustomerId(7);
		return onFx(() -> {
			JsonObject state = new JsonObject();
			state.putValue("centerX", 10.0);
			state.putValue("centerY", 56.0);
			state.putValue("scale", 64 * 100000d);
			CatalogDlg dlg = new CatalogDlg(stage(), BUNDLE, css, ICON, ICON, dir, File.separator, sdf("UTC"), sdf("UTC"), state, 800, 600, license);
			dlg.show();
			dlg.showMap(state, null);
			return dlg;
		});
	}

	/** Clicks the map label of catalogue file id once the map shows it, as the user picks a file. */
	static void pick(CatalogDlg dlg, int id) throws Exception {
		AnchorPane map = field(dlg, "guiPane");
		for (int i = 0; i < 100; i++) {
			Node label = onFx(() -> map.getChildren().stream().filter(n -> n instanceof Label && n.getUserData() instanceof JsonObject
					&& ((Double) ((JsonObject) n.getUserData()).getValue("id")).intValue() == id).findFirst().orElse(null));
			if (label != null) {
				onFx(() -> {
					for (boolean press : new boolean[] { true, false }) {
						Event.fireEvent(label, new MouseEvent(press ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, 5, 5, 0, 0,
								MouseButton.PRIMARY, 1, false, false, false, false, press, false, false, false, false, true, null));
					}
					return null;
				});
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("file " + id + " not on the map");
	}

	/** Loads the file as MainApplicationController.loadFile does and waits for it. */
	static GridData load(File file) throws Exception {
		DataRegistry registry = DataRegistry.getInstance();
		registry.clear();
		registry.loadFileAsync(file, null, false);
		for (int i = 0; i < 300 && registry.getTimes().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return (GridData) registry.getItems().get(0).getDataSet();
	}

	static void assertGrid(GridData data, double west, double south, double east, double north, double step) {
		GridDefinition grid = data.getDescriptions().get(0);
		assertEquals(west, grid.getFirstLon(), 1e-6);
		assertEquals(south, grid.getFirstLat(), 1e-6);
		assertEquals(step, grid.getLonIncrement(), 1e-6);
		assertEquals(east, grid.getFirstLon() + (grid.getColumns() - 1) * step, 1e-6);
		assertEquals(north, grid.getFirstLat() + (grid.getRows() - 1) * step, 1e-6);
	}

	static Button button(DialogPane pane, ButtonData data) {
		return (Button) pane.lookupButton(pane.getButtonTypes().stream().filter(b -> data == null || b.getButtonData() == data).findFirst().get());
	}

	static void press(DialogPane pane, ButtonData data) throws Exception {
		onFx(() -> {
			button(pane, data).fire();
			return null;
		});
	}

	/** The shown dialog with this header, waiting up to 20 s for it. */
	static DialogPane showing(String header) throws Exception {
		for (int i = 0; i < 200; i++) {
			DialogPane pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
					.filter(p -> p instanceof DialogPane && header.equals(((DialogPane) p).getHeaderText())).map(DialogPane.class::cast)
					.findFirst().orElse(null));
			if (pane != null) {
				return pane;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + header);
	}
}
