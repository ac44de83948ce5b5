package de.lorveria.viewer.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.spatial.LandMaskImpl;
import de.lorveria.viewer.fx.components.panes.CanvasAnchorPane;
import de.lorveria.viewer.map.MapView;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoLayersTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyRunning) {
		}
	}

	@Test
	void mapPaintsLandLakeAndCityNameWhereTheGeodataPutsThem() throws Exception {
		CompletableFuture<String> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				CanvasAnchorPane pane = new CanvasAnchorPane();
				Scene scene = new Scene(pane, 600, 400);
				scene.getStylesheets().add(getClass().getResource("/de/lorveria/viewer/application/sp.css").toExternalForm());
				pane.resize(600, 400);
				JsonObject state = new JsonObject();
				state.putValue("centerX", 10.3);
				state.putValue("centerY", 54.2);
				state.putValue("scale", 64 * 100000d);
				MapView view = new MapView(new Sized() {
					public double getWidth() { return 600; }
					public double getHeight() { return 400; }
				}, state);
				String[] countryStyles = { "countries", "tileRouteMode" };
				LayerItem[] layers = {
						new CountryLayer(view, new SimpleObjectProperty<>(), pane, Locale.GERMANY, null, countryStyles),
						new LakesLayer(view, pane, Locale.GERMANY, null, new String[] { "lakes" }, "_seamanpro"),
						new CityNamesLayer2(view, pane, Locale.GERMANY, null, new String[] { "citynames" }) };
				for (LayerItem layer : layers) {
					layer.refresh();
					layer.moveTo(0, 0, false);
				}
				SnapshotParameters transparent = new SnapshotParameters();
				transparent.setFill(Color.TRANSPARENT);
				PixelReader pixels = pane.getCanvas().snapshot(transparent, null).getPixelReader();
				assertColor(Color.web("#f2efe4"), pixels, view, 10.0, 54.0);   // Holstein
				assertColor(Color.web("#a8cce8"), pixels, view, 10.43, 54.155); // Grosser Ploener See
				assertEquals(0.0, at(pixels, view, 10.55, 54.55).getOpacity()); // Kiel Bight stays unpainted
				// the label "Kiel" is drawn in the citynames colour to the right of and above its point
				GeoPosition kiel = view.projectPoint(new GeoPosition(10.134, 54.321, GeoPosition.CoordinateType.LATLON));
				int dark = 0;
				for (int x = 4; x < 25; x++)
					for (int y = -9; y < 0; y++)
						if (pixels.getColor((int) kiel.getLongitude() + x, (int) kiel.getLatitude() + y).getBrightness() < 0.5)
							dark++;
				assertTrue(dark > 10, "label pixels: " + dark);
				done.complete("ok");
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		done.get(60, TimeUnit.SECONDS);
	}

	@Test
	void landMaskOverTheCountryPolygonsTellsLandFromSea() {
		new CountriesLayer(null, null, null, null, null, null, false).refresh();
		LandMaskImpl mask = new LandMaskImpl(CountriesLayer.countryPolygons, true);
		assertTrue(mask.containsCoords(10.0, 54.0));   // Holstein
		assertTrue(mask.containsCoords(10.39, 55.4));  // Funen
		assertTrue(mask.containsCoords(13.4, 52.5));   // Berlin
		assertTrue(mask.containsCoords(-100.0, 40.0)); // North America
		assertFalse(mask.containsCoords(10.55, 54.55)); // Kiel Bight
		assertFalse(mask.containsCoords(7.5, 54.5));    // German Bight
		assertFalse(mask.containsCoords(18.0, 55.5));   // Baltic Sea
		assertFalse(mask.containsCoords(-30.0, 40.0));  // Atlantic
	}

	private static Color at(PixelReader pixels, MapView view, double lon, double lat) {
		GeoPosition p = view.projectPoint(new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON));
		return pixels.getColor((int) p.getLongitude(), (int) p.getLatitude());
	}

	private static void assertColor(Color expected, PixelReader pixels, MapView view, double lon, double lat) {
		Color c = at(pixels, view, lon, lat);
		assertTrue(Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen())
				+ Math.abs(c.getBlue() - expected.getBlue()) < 0.05 && c.getOpacity() > 0.95, lon + "," + lat + ": " + c);
	}
}
