/*
 * Opens CatalogDlg with StandIn pointed at a local port where no server is expected to listen. It
 * checks that the dialog marks its state label offline, writes no catalog.json, and still lists
 * packages from the catalogue it ships. It reuses DialogsTest's toolkit setup and helpers. After
 * each test the windows are hidden and StandIn.url() is called, as LicenseCheckTest does before it
 * sends anything.
 */
package de.lorveria.viewer.dlg;

import static de.lorveria.viewer.dlg.DialogsTest.BUNDLE;
import static de.lorveria.viewer.dlg.DialogsTest.ICON;
import static de.lorveria.viewer.dlg.DialogsTest.css;
import static de.lorveria.viewer.dlg.DialogsTest.field;
import static de.lorveria.viewer.dlg.DialogsTest.onFx;
import static de.lorveria.viewer.dlg.DialogsTest.sdf;
import static de.lorveria.viewer.dlg.DialogsTest.stage;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.request.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The weather catalogue without the data server: the dialog, opened as MainApplicationController opens it, falls back on
 * the offline catalogue it ships.
 */
class WeatherRequestsTest {

	@BeforeAll
	static void setUp() throws Exception {
		DialogsTest.setUp();
		AppSettings.getInstance().setProduct(ProductType.SP_WW); // licensed: the catalogue is behind the licence check
	}

	@AfterEach
	void closeWindows() throws Exception {
		onFx(() -> {
			// Copied before hiding, since hiding a window shrinks Window.getWindows while the loop
			// runs.
			List.copyOf(Window.getWindows()).forEach(Window::hide);
			return null;
		});
		StandIn.url();
	}

	@Test
	void catalogueComesFromTheOfflineOneWhenTheServerIsUnreachable() throws Exception {
		// Port 1 on the local host, so the catalogue download cannot reach a server.
		StandIn.use("http://localhost:1/");
		File dir = Files.createTempDirectory("catalog").toFile();
		CatalogDlg dlg = catalog(dir);
		onFx(() -> {
			Label state = field(dlg, "state");
			assertTrue(state.getPseudoClassStates().contains(PseudoClass.getPseudoClass("offline")));
			// No catalog.json means nothing was saved from the failed download; the packages
			// checked next come from the shipped catalogue.
			assertFalse(new File(dir, "catalog.json").exists());
			GridPane packages = field(dlg, "packagePane");
			assertTrue(packages.getChildren().stream().anyMatch(n -> n instanceof CheckBox && ((CheckBox) n).getText().equals("North Sea and Baltic")));
			return null;
		});
	}

	/** The catalogue dialog as MainApplicationController.actionLoadCatalog opens it, with the licence it passes. */
	static CatalogDlg catalog(File dir) throws Exception {
		// license.zip is only a path in the temporary folder and is never written. The product id
		// is the same value LicenseCheckTest uses as HASH.
		License license = new License(new File(dir, "license.zip"));
		license.setProductId("5716e8448cde87a7af1b47683360068a");
		license.setCustomerId(7);
		return onFx(() -> {
			JsonObject state = new JsonObject();
			state.putValue("centerX", 10.0);
			state.putValue("centerY", 56.0);
			// The map centre is 10 E, 56 N; 64 * 100000 is 6,400,000.
			state.putValue("scale", 64 * 100000d);
			CatalogDlg dlg = new CatalogDlg(stage(), BUNDLE, css, ICON, ICON, dir, File.separator, sdf("UTC"), sdf("UTC"), state, 800, 600, license);
			// The dialog is shown first and then given the same state through showMap. The dialog
			// is returned from onFx, so its fields are read on the FX thread afterwards.
			dlg.show();
			dlg.showMap(state, null);
			return dlg;
		});
	}
}
