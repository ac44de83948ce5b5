/*
 * Draws contour lines for one parameter index onto the overlay canvas, stroked with the paint and
 * width read from styles[1]. clear does the drawing: for each settings item that has an evaluation
 * result at the same position, and for each grid definition of its data, it builds threshold
 * levels from the result's minimum and maximum. For each level it gathers the matching area and
 * point lines and passes each one to drawPaths. addPolygon strokes each path through the gc and
 * current fields, so it works only while clear has set them.
 */
package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.format2.WeatherFormatter.Threshold;
import de.lorveria.viewer.common.geo.ContourLine;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.map.MapView;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;

/**
 * Iso-lines of one parameter (the isobars of parameter 0), each stroked in the style styles[1]
 * and labelled with its value in the style styles[0].
 */
public class BathymetryContour extends PathOverlay {

	private Object strokePaint;
	private Object strokeWidth;
	private GraphicsContext gc;
	/**
	 * The line drawPaths is working on; an open line is stroked without the corners drawPaths adds
	 * to close it.
	 */
	private ContourLine current;

	public BathymetryContour(MapView map, AnchorPane pane, Locale locale, int index, WeatherFormatter context, String[] styles) {
		super(map, pane, locale, index, context, styles);

		// The unattached Polygon only serves to resolve the stroke paint and width of styles[1];
		// either lookup may give null.
		Polygon poly = new Polygon();
		strokePaint = lookupStyle(poly, "-fx-stroke", styles[1]);
		strokeWidth = lookupStyle(poly, "-fx-stroke-width", styles[1]);
	}

	@Override
	public void clear() {
		// Nothing is drawn until a time is set and evaluation results exist.
		if (timestamp == null || !evaluated || results == null) {
			return;
		}
		updateTransforms(pane);
		gc = canvas.getGraphicsContext2D();
		gc.setStroke((Paint) strokePaint);
		gc.setLineWidth(strokeWidth != null ? (Double) strokeWidth : 1.0);

		for (int ci = 0; ci < settings.getItems().size(); ci++) {
			ValueProvider dataSet = settings.getItems().get(ci).getDataSet();
			// Results are matched to settings items by position, so an item past the end of
			// results is skipped.
			EvaluationResult result = ci < results.size() ? results.get(ci) : null;
			if (!dataSet.hasTime(timestamp) || result == null || result.minValue == null || result.maxValue == null) {
				continue;
			}
			GridData gData = (GridData) dataSet;
			HashMap<GridDefinition, ArrayList<GridLocation>> dataMap = gData.getLocationsByDescription();
			for (GridDefinition loc : gData.getDescriptions()) {
				Object points = dataMap.get(loc);
				// For a packed grid the points are this index's band at the timestamp instead of
				// the location list; a missing frame or band skips this definition.
				if (gData instanceof PackedGridLoader) {
					HashMap<Integer, Band> frame = ((PackedGridLoader) gData).getLevels(timestamp);
					points = frame != null ? frame.get(index) : null;
					if (points == null) {
						continue;
					}
				}
				updateTransforms(loc);

				ArrayList<Threshold> levels = context.buildPoints(getEvaluationMode(), index, result.minValue, result.maxValue);
				for (Threshold level : levels) {
					if (level.getThreshold() == null) {
						continue;
					}
					// The line groups are keyed by Float, so the threshold is narrowed to float to
					// find them.
					Float key = level.getThreshold().floatValue();
					ArrayList<ContourLine> lines = new ArrayList<>();
					if (result.areaGroups.get(key) != null) lines.addAll(result.areaGroups.get(key));
					if (result.pointGroups.get(key) != null) lines.addAll(result.pointGroups.get(key));
					for (ContourLine line : lines) {
						// A line of a single segment or none is not drawn.
						if (line.getSegmentCount() > 1) {
							current = line;
							drawPaths(loc, points, line, true, null, styles[1]);
						}
					}
				}
			}
		}
		// Cleared so that no later addPolygon call trims against a line of this pass.
		current = null;
	}

	@Override
	protected void addPolygon(Polygon polygon, String style, int pointCount, boolean closed) {
		// An open line ends at its last segment's end point, the first point after its segments.
		int count = closed ? pointCount : Math.min(pointCount, current.getSegmentCount() + 1);
		drawSmoothPath(polygon, gc, count, closed);
		// Each path is stroked at once, with the stroke paint and width that clear set on gc.
		gc.stroke();
	}
}
