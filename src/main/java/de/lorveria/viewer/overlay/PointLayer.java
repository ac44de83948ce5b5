/*
 * Base for overlays whose features carry a bounding box. clear redraws the features rather than
 * removing them: it projects each visible feature's box to pixels and calls the feature's own draw
 * once for every wrapped map copy that meets the clip polygon.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Locale;

import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

public abstract class PointLayer extends BaseOverlay {
	/**
	 * Stays null until a subclass fills it; clear then draws nothing.
	 */
	protected ArrayList<MapFeature> items = null;

	public PointLayer(MapView projection, AnchorPane pane, Locale locale, WeatherFormatter msgCreator) {
		super(projection, pane, locale, msgCreator);
	}

	@Override
	public void clear() {
		Polygon clip = new Polygon();
		projection.updateFxPolygon(clip);
		updateTransforms(pane);
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				MapFeature feat = items.get(i);
				if (feat.isVisible()) {
					drawItem(clip, feat);
				}
			}
		}
	}

	protected void drawItem(Polygon clip, MapFeature item) {
		JsonArray minP = item.getMin();
		JsonArray maxP = item.getMax();
		// The corners are crossed: geoPosMin takes max[0] with min[1], and geoPosMax takes min[0]
		// with max[1]; the casts expect each stored value to be a Double.
		GeoPosition geoPosMin = new GeoPosition((double) maxP.getValue(0), (double) minP.getValue(1), CoordinateType.LATLON);
		GeoPosition geoPosMax = new GeoPosition((double) minP.getValue(0), (double) maxP.getValue(1), CoordinateType.LATLON);
		GeoPosition posMin = toPixel(geoPosMin);
		GeoPosition posMax = toPixel(geoPosMax);
		ArrayList<AffineTransform> wraps = projection.wrapTransforms(posMax, posMin);

		for (int j = 0; j < wraps.size(); j++) {
			// The test rectangle starts at posMax shifted by this copy's translation, with width
			// and height from posMin minus posMax; if two copies meet the clip, the item is drawn
			// twice.
			if (clip.intersects(posMax.getLongitude() + (wraps.get(j)).getTranslateX(), posMax.getLatitude(), (posMin.getLongitude() - posMax.getLongitude()), (posMin.getLatitude() - posMax.getLatitude()))) {
				item.draw(projection, wraps.get(j), canvas);
			}
		}
	}

	private GeoPosition toPixel(GeoPosition loc) {
		return projection.projectPoint(loc);
	}
}
