/*
 * Loads the demo weather once, builds a 500 x 400 MapView at scale 8, and draws the pressure field
 * on the JavaFX thread with IsoAreaWeatherLayer and with BathymetryContour, both using the fixed
 * LEGEND formatter. Each test reads the drawn pixels back. Through eachGridPoint it compares them,
 * at the pixel of each on-map grid point, with that point's pressure: against the legend's fill
 * colour, or expecting no paint well between isobars. view and t0 are shared by both tests, and
 * the data registry is emptied after them.
 */
package de.lorveria.viewer.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.fx.components.panes.CanvasAnchorPane;
import de.lorveria.viewer.fx.components.panes.ImageAnchorPane;
import de.lorveria.viewer.fx.model.FxTestSupport;
import de.lorveria.viewer.map.MapView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.PixelReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Weather layers over the demo GRIB: pressure (parameter 0) at its first time, on a 500 x 400 map around 10 E 54 N. */
class IsoAreaWeatherLayerTest {

	/**
	 * Serves both as the layers' parameter key and as the index into the time's levels and into a
	 * frame's resolved values.
	 */
	private static final int PRESSURE = 0;
	private static final int W = 500, H = 400;

	/** Fill bands (first threshold at or above the value gives the colour) and iso-lines every 5 hPa. */
	private static final WeatherFormatter LEGEND = new WeatherFormatter(
			ResourceBundle.getBundle("de.lorveria.viewer.application.sp", Locale.ENGLISH), Locale.ENGLISH) {
		// Full alpha keeps fill pixels opaque, so their ARGB can equal the awt colour's getRGB,
		// which carries alpha 255.
		@Override public int getAlpha(int value) { return 255; }
		@Override protected ArrayList<Threshold> buildLinePoints(int key, double min, double max) {
			ArrayList<Threshold> t = new ArrayList<>();
			// Seven levels, 995 to 1025, whatever min and max are.
			for (double v = 995; v <= 1025; v += 5) t.add(new Threshold(v, null));
			return t;
		}
		@Override protected ArrayList<Threshold> buildFillPoints(int key, double min, double max) {
			ArrayList<Threshold> t = new ArrayList<>();
			t.add(new Threshold(1000.0, new Color(0, 0, 255)));
			t.add(new Threshold(1005.0, new Color(0, 200, 0)));
			t.add(new Threshold(1010.0, new Color(255, 255, 0)));
			t.add(new Threshold(1015.0, new Color(255, 128, 0)));
			t.add(new Threshold(1020.0, new Color(255, 0, 0)));
			t.add(new Threshold(null, new Color(128, 0, 128)));
			return t;
		}
	};

	private static MapView view;
	private static long t0;

	@BeforeAll
	static void loadDemoWeather() throws Exception {
		t0 = FxTestSupport.loadDemoWeather().getTimes().get(0);
		JsonObject state = new JsonObject();
		state.putValue("centerX", 10.0);
		state.putValue("centerY", 54.0);
		state.putValue("scale", 8 * 100000d);
		view = new MapView(new Sized() {
			public double getWidth() { return W; }
			public double getHeight() { return H; }
		}, state);
	}

	@AfterAll
	static void unloadWeather() {
		// Empties the shared registry so the demo data does not stay loaded for later test
		// classes.
		DataRegistry.getInstance().clear();
	}

	/**
	 * Runs job on the JavaFX application thread, where snapshot() must be called, and hands back
	 * its result or what it threw, wrapped in ExecutionException; after 60 s, get throws
	 * TimeoutException.
	 */
	private static <T> T onFx(Callable<T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	private interface GridPointCheck {
		void check(float hPa, int x, int y);
	}

	/** Visits the pressure of every grid point that lies on the map, with its pixel. */
	private static void eachGridPoint(GridPointCheck check) {
		// Takes the first registry item to be the demo set loaded in loadDemoWeather.
		PackedGridLoader data = (PackedGridLoader) DataRegistry.getInstance().getItems().get(0).getDataSet();
		PackedGridLoader.Band band = data.getLevels(t0).get(PRESSURE);
		GridDefinition grid = data.getDescriptions().get(0);
		for (int i = 0; i < grid.getColumns() * grid.getRows(); i++) {
			GeoPosition p = view.toViewPart(grid.getPoint(i));
			// Only pixels inside 0..W-1 and 0..H-1 count; the casts truncate, so x 499.7 checks
			// column 499.
			if (p.getLongitude() >= 0 && p.getLatitude() >= 0 && p.getLongitude() < W && p.getLatitude() < H) {
				check.check(band.getFrame(i).resolveValues(band).get(PRESSURE), (int) p.getLongitude(), (int) p.getLatitude());
			}
		}
	}

	private static double distanceToLevel(float hPa) {
		// Distance to the nearest multiple of 5 hPa, e.g. 1003.2: round(200.64) = 201, 5 x 201 =
		// 1005, distance 1.8.
		return Math.abs(hPa - 5 * Math.round(hPa / 5));
	}

	@Test
	void isoAreasFillThePressureFieldInTheLegendColours() throws Exception {
		PixelReader pixels = onFx(() -> {
			ImageAnchorPane areas = new ImageAnchorPane();
			new Scene(new Group(areas));
			areas.resize(W, H);
			IsoAreaWeatherLayer layer = new IsoAreaWeatherLayer(view, new CanvasAnchorPane(), areas, Locale.ENGLISH, PRESSURE, LEGEND, false, new String[] { "isoarea" });
			layer.setTimestamp(t0);
			layer.setActive(true);
			layer.clear();
			return areas.getImageView().getImage().getPixelReader();
		});
		ArrayList<WeatherFormatter.Threshold> bands = LEGEND.buildPoints(null, PRESSURE, 0, 0);
		HashSet<Color> seen = new HashSet<>();
		eachGridPoint((hPa, x, y) -> {
			// The fill edges 1000 to 1020 are multiples of 5, so a point within 0.3 hPa of one,
			// such as 1004.8, is skipped, as it may be drawn on either side.
			if (distanceToLevel(hPa) > 0.3) { // clear of the band edges
				Color expected = LEGEND.getColorFor(bands, hPa);
				int argb = pixels.getArgb(x, y);
				assertEquals(expected.getRGB(), argb, hPa + " hPa at " + x + "," + y);
				seen.add(expected);
			}
		});
		// At least three band colours must occur, so a single flat fill would not pass.
		assertTrue(seen.size() >= 3, "bands seen: " + seen);
	}

	@Test
	void isobarsAreStrokedInTheirStyleAndLabelledWithTheirValue() throws Exception {
		CanvasAnchorPane pane = new CanvasAnchorPane();
		PixelReader pixels = onFx(() -> {
			Scene scene = new Scene(new Group(pane));
			scene.getStylesheets().add(getClass().getResource("/de/lorveria/viewer/application/sp.css").toExternalForm());
			pane.resize(W, H);
			BathymetryContour isobars = new BathymetryContour(view, pane, Locale.ENGLISH, PRESSURE, LEGEND, new String[] { "isolineText", "isobar" });
			isobars.setTimestamp(t0);
			isobars.setActive(true);
			isobars.clear();
			// The default snapshot fill is white; transparent keeps unpainted canvas pixels at
			// opacity 0, which the check between isobars relies on.
			SnapshotParameters clear = new SnapshotParameters();
			clear.setFill(javafx.scene.paint.Color.TRANSPARENT);
			return pane.getCanvas().snapshot(clear, null).getPixelReader();
		});
		javafx.scene.paint.Color isobar = javafx.scene.paint.Color.web("#20204a");
		int stroked = 0;
		// Counts pixels that are nearly opaque, have blue more than twice red, and lie within 0.15
		// of #20204a in brightness.
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				if (pixels.getColor(x, y).getOpacity() > 0.9 && pixels.getColor(x, y).getBlue() > 2 * pixels.getColor(x, y).getRed()
						&& Math.abs(pixels.getColor(x, y).getBrightness() - isobar.getBrightness()) < 0.15)
					stroked++;
		assertTrue(stroked > 300, "isobar pixels: " + stroked);
		// grid points well between two isobars stay unpainted
		eachGridPoint((hPa, x, y) -> {
			// More than 1.5 hPa from the nearest 5 hPa level, e.g. 1002.5, which is 2.5 from both
			// 1000 and 1005; such a pixel must be fully transparent.
			if (distanceToLevel(hPa) > 1.5)
				assertEquals(0.0, pixels.getColor(x, y).getOpacity(), hPa + " hPa at " + x + "," + y);
		});
		// The value label is its own Label node on the pane, not paint on the canvas, and is found
		// by its text and the isolineText class.
		assertTrue(pane.getChildren().stream().anyMatch(n -> n instanceof Label && ((Label) n).getText().startsWith("1005")
				&& n.getStyleClass().contains("isolineText")));
	}
}
