package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;

import javafx.scene.canvas.Canvas;

/**
 * A feature held by a PointLayer. Min and max are the corners of its bounding box as [lon, lat].
 */
public interface MapFeature {

	void draw(MapView view, AffineTransform transform, Canvas canvas);

	boolean isVisible();

	JsonArray getMin();

	JsonArray getMax();
}
