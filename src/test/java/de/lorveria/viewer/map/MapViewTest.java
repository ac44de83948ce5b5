/*
 * Builds an 800 x 600 MapView centred on 10 E 54 N. Through the pixel positions toViewPart gives,
 * it checks how zoom steps, panning, conversion back to lat/lon, zooming at a point, the zoom
 * limits and zooming to a box move the map. view(s) stores s times 100000 as the state's scale,
 * and getScaleProperty() is expected to give s back.
 */
package de.lorveria.viewer.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

import org.junit.jupiter.api.Test;

class MapViewTest {

	private static MapView view(double scale) {
		JsonObject state = new JsonObject();
		state.putValue("centerX", 10.0);
		state.putValue("centerY", 54.0);
		state.putValue("scale", scale * 100000d);
		return new MapView(new Sized() {
			public double getWidth() { return 800; }
			public double getHeight() { return 600; }
		}, state);
	}

	private static GeoPosition px(MapView view, double lon, double lat) {
		// The pixel comes back in the GeoPosition's longitude field as x and its latitude field as
		// y.
		return view.toViewPart(new GeoPosition(lon, lat, CoordinateType.LATLON));
	}

	@Test
	void zoomAndPanMoveWhereAPointIsDrawn() {
		MapView view = view(10);
		GeoPosition centre = px(view, 10, 54);
		assertEquals(400, centre.getLongitude(), 1e-6);
		assertEquals(300, centre.getLatitude(), 1e-6);
		double east = px(view, 11, 54).getLongitude() - 400;
		assertTrue(east > 0 && px(view, 10, 55).getLatitude() < 300, "east is right, north is up");

		view.zoomStep(1);   // zoom in: twice the distance from the centre
		assertEquals(2 * east, px(view, 11, 54).getLongitude() - 400, 1e-6);
		view.zoomStep(-1);
		view.zoomStep(-1);  // zoom out: half
		assertEquals(east / 2, px(view, 11, 54).getLongitude() - 400, 1e-6);

		view.panBy(100, -50); // the map follows the drag
		assertEquals(500, px(view, 10, 54).getLongitude(), 1e-6);
		assertEquals(250, px(view, 10, 54).getLatitude(), 1e-6);
		GeoPosition back = view.convert(new GeoPosition(500, 250, CoordinateType.VIEWPART), CoordinateType.LATLON);
		assertEquals(10, back.getLongitude(), 1e-6);
		assertEquals(54, back.getLatitude(), 1e-6);

		// the wheel zooms at the cursor: that point becomes the centre
		view.zoomStepAt(1, new GeoPosition(11, 54, CoordinateType.LATLON));
		assertEquals(400, px(view, 11, 54).getLongitude(), 1e-6);
		// Scale trace: starting at 10, the three steps give 20, 10 and 5, and this zoomStepAt(1)
		// brings it back to 10.
		assertEquals(10, view.getScaleProperty().get(), 1e-9);
	}

	@Test
	void zoomStopsAtItsLimitsAndIgnoresRectanglesOffTheMap() {
		MapView view = view(1);
		view.zoomStep(-1);
		// 1 and 100000 are the limits here: a step past either leaves the scale unchanged.
		assertEquals(1, view.getScaleProperty().get(), 1e-9);
		view = view(100000);
		view.zoomStep(1);
		assertEquals(100000, view.getScaleProperty().get(), 1e-9);

		view = view(10);
		assertNull(view.pickPoint(-5, 300));
		// A zero-size box at negative pixels lies off the map and leaves the scale at 10.
		view.zoomToRect(-300, -100, -300, -100);
		assertEquals(10, view.getScaleProperty().get(), 1e-9);
		view.zoomToRect(300, 500, 250, 350); // a 200 px wide box fills the 800 px map
		// 10 times 800 / 200 gives 40.
		assertEquals(40, view.getScaleProperty().get(), 1e-6);
		assertEquals(400, px(view, 10, 54).getLongitude(), 1);
	}
}
