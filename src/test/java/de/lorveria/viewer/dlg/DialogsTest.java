/*
 * Shared fixtures and tests for the package's WodDlg, ConfigurationDlg and SubscriptionDlg, all
 * built and run on the FX thread through onFx. setUp starts the toolkit and keeps it alive when
 * windows close. It installs an AppSettings only if none exists and loads the program's
 * stylesheet. WeatherRequestsTest reuses these static helpers and calls setUp itself. Private
 * dialog state is read by reflection through field, so renaming a dialog field breaks these tests
 * at run time, not at compile time.
 */
package de.lorveria.viewer.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.fx.components.dlg.RequestDialog.RequestVia;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dialogs of the package, built and driven on the FX thread as the program does. */
class DialogsTest {

	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.lorveria.viewer.application.sp", Locale.ENGLISH);
	static final Image ICON = new WritableImage(16, 16);
	static URL css;
	static File tempDir;

	@BeforeAll
	static void setUp() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyRunning) {
		}
		Platform.setImplicitExit(false);
		// Another test class in the same JVM may already have installed an instance; this keeps
		// the first one.
		if (AppSettings.getInstance() == null) {
			AppSettings.setInstance(new AppSettings() {
				@Override protected void initialize() { }
			});
		}
		css = DialogsTest.class.getResource("/de/lorveria/viewer/application/sp.css");
		// One temporary folder for every test here, passed to WodDlg.load, SubscriptionDlg.load
		// and the controller.
		tempDir = Files.createTempDirectory("dlg").toFile();
	}

	/**
	 * Failures inside job complete done exceptionally, so an assertion error surfaces from get as
	 * an ExecutionException rather than as a timeout.
	 */
	static <T> T onFx(Callable<T> job) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				done.complete(job.call());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done.get(60, TimeUnit.SECONDS);
	}

	/** An owner window as the program's: dialogs take the stylesheets of its scene. */
	static Stage stage() {
		Stage stage = new Stage();
		stage.setScene(new Scene(new Pane()));
		return stage;
	}

	/**
	 * Only fields declared by the dialog's own class are found, not inherited ones. The unchecked
	 * cast fails only where the caller uses the value as the wrong type.
	 */
	static <T> T field(Object dlg, String name) throws Exception {
		Field f = dlg.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(dlg);
	}

	static SimpleDateFormat sdf(String zone) {
		// Day, month, year, hours and minutes in the given zone, so hour fields can be checked
		// across time zones.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone(zone));
		return sdf;
	}

	/** WOD settings as the program ships them (ApplicationController reads section "wod"). */
	static JsonObject wodSettings() throws Exception {
		String text = new FileStorage().readResource(new DialogsTest(), "/de/lorveria/viewer/application/WOD-Settings.json", "wod", false);
		return (JsonObject) new JsonObject(text).getValue("wod");
	}

	/** Wind (U, V) and pressure boxes, as the application's parameter pane marks them. */
	static ParameterCheckBoxesPane parameters() {
		// The instance initializer sets the pane's fields directly. Each check box carries its
		// parameter ids as user data, and only the wind box starts selected.
		return new ParameterCheckBoxesPane(BUNDLE, css, null) {
			{
				pane = new GridPane();
				parameterCheckBoxes = new ArrayList<>();
				cbWind = box(new int[] { 3, 4 });
				cbPressure = box(new int[] { 0 });
				cbWeather = box(new int[] { 17 });
				cbWind.setSelected(true);
			}

			CheckBox box(int[] ids) {
				CheckBox cb = new CheckBox();
				cb.setUserData(ids);
				parameterCheckBoxes.add(cb);
				pane.addColumn(0, cb);
				return cb;
			}
		};
	}

	static WodDlg wod(double west, double north, double east, double south, int maxSizeKb) throws Exception {
		// Each corner is given as longitude then latitude: the first is the north-west corner, the
		// second the south-east.
		ArrayList<GeoPosition> area = new ArrayList<>(List.of(new GeoPosition(west, north, GeoPosition.CoordinateType.LATLON),
				new GeoPosition(east, south, GeoPosition.CoordinateType.LATLON)));
		Stage stage = stage();
		WodDlg dlg = new WodDlg(BUNDLE, css, ICON, ICON, area, wodSettings(), stage);
		// load is given the parameter pane and the size limit in kB that the dialog's size
		// estimate is compared with.
		dlg.load(stage, parameters(), tempDir, File.separator, maxSizeKb);
		return dlg;
	}

	static boolean continueDisabled(WodDlg dlg) {
		// The Continue button is found by its NEXT_FORWARD button data, not its text, and its
		// disabled state is what the size check sets.
		ButtonType next = dlg.getDialogPane().getButtonTypes().stream()
				.filter(b -> b.getButtonData() == ButtonData.NEXT_FORWARD).findFirst().get();
		return dlg.getDialogPane().lookupButton(next).isDisable();
	}

	/** The program's controller, writing its request files into workDir. */
	static ViewerController controller(File workDir) {
		JsonObject settings = new JsonObject();
		settings.putValue("email", new JsonObject());
		// The settings carry an empty email object, enough for building the controller here, and
		// editSpeedProfiles is emptied.
		return new ViewerController(BUNDLE, css, sdf("UTC"), ICON, ICON, new SimpleDoubleProperty(0), new SimpleObjectProperty<>(Locale.ENGLISH),
				new SimpleStringProperty("kn"), settings, new JsonObject(), "", workDir, File.separator, null) {
			@Override
			public void editSpeedProfiles(Stage parentStage) { }
		};
	}

	static SubscriptionDlg subscription(String zone) throws Exception {
		JsonObject request = new JsonObject();
		request.putValue("msgType", 2);
		Stage stage = stage();
		SubscriptionDlg dlg = new SubscriptionDlg(BUNDLE, sdf(zone), css, ICON, ICON, false, stage, request, controller(tempDir),
				FXCollections.observableArrayList(), FXCollections.observableArrayList(), true);
		// Built for the INTERNET channel. The address passed here comes back as the request's to
		// field.
		dlg.load(stage, tempDir, File.separator, RequestVia.INTERNET, "captain@ship.example");
		return dlg;
	}

	@Test
	void wodSizeEstimateRefusesAnAreaOverTheLicenceLimit() throws Exception {
		AppSettings.getInstance().setProduct(ProductType.SP_WW);
		onFx(() -> {
			// West -10 to east 10 and north 60 to south 40 is 20 by 20 degrees, or 400 square
			// degrees. The large area is 60 by 50, or 3000 square degrees, 7.5 times as much with
			// the same wind selection.
			WodDlg small = wod(-10, 60, 10, 40, 100);
			assertFalse(continueDisabled(small), "20 x 20 degrees of wind fit in 100 kB");
			WodDlg large = wod(-40, 70, 20, 20, 100);
			assertTrue(continueDisabled(large), "60 x 50 degrees exceed 100 kB");
			Node size = field(large, "fileSize");
			assertTrue(size.getStyleClass().contains("edit-highlight"));
			return null;
		});
	}

	@Test
	void multiPointConfigurationSavesTheWodSizeLimit() throws Exception {
		JsonObject wod = new JsonObject();
		onFx(() -> {
			// MP_WW is set inside the FX job, before the dialog is built. The wod object passed in
			// is what the save button writes into.
			AppSettings.getInstance().setProduct(ProductType.MP_WW);
			ConfigurationDlg mp = new ConfigurationDlg(BUNDLE, css, new SimpleDoubleProperty(0), new SimpleObjectProperty<>(Locale.ENGLISH),
					new SimpleStringProperty("kn"), null, new JsonObject(), wod, "", sdf("UTC"), ICON, ICON, stage());
			((TextField) field(mp, "maxAllowedSize")).setText("300");
			((Button) field(mp, "saveWodButton")).fire();
			return null;
		});
		// The text 300 typed into the field is saved as the Double 300.0, the number type JSON
		// values read back as.
		assertEquals(300.0, wod.getValue(ConfigurationDlg.WOD_MAX_ALLOWED_SIZE));
	}

	@Test
	void recurringSendHourIsSentInUtcAndFoldedOnlyForTwiceADay() throws Exception {
		AppSettings.getInstance().setProduct(ProductType.SP_WW);
		onFx(() -> {
			SubscriptionDlg dlg = subscription("GMT+2");
			((TextField) field(dlg, "days")).setText("5");
			ComboBox<?> hour = field(dlg, "comboRequestTime");
			((RadioButton) field(dlg, "rbTwice")).fire();
			// Twice a day lists 12 hours, each choice standing for a pair 12 hours apart; index 1
			// is local 01.
			assertEquals(12, hour.getItems().size());
			hour.getSelectionModel().select(1);
			assertEquals(11.0, dlg.getRequest().getValue("sendTime"), "01 local = 23 UTC, same pair as 11 UTC");
			((RadioButton) field(dlg, "rbEveryTwoDays")).fire();
			assertEquals(24, hour.getItems().size());
			// Every two days lists all 24 hours. Index 15 is local 15, which minus the two hours
			// of GMT+2 gives 13 UTC, kept as it is because only twice a day folds the hour.
			hour.getSelectionModel().select(15);
			JsonObject request = dlg.getRequest();
			assertEquals(13.0, request.getValue("sendTime"));
			assertEquals(3, request.getValue("requestType"));
			assertEquals("captain@ship.example", request.getValue("to"));
			return null;
		});
	}
}
