/*
 * Places a text marker on the contour lines of gridded data sets and paints the markers on the
 * canvas. clear() walks each configured data set that has the current time and an evaluation
 * result. For each grid location it collects the contour lines of every threshold and passes each
 * line to drawPaths with an L or H marker. addPolygon records text and polygon pairs. A label
 * whose polygon covers the first point of a later label is dropped, and the rest are drawn at
 * their polygon centres.
 */
package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.format2.WeatherFormatter.Threshold;
import de.lorveria.viewer.common.geo.ContourLine;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;
import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

/**
 * paints a label for each contour line or contour area
 */

public class ValueLabelLayer extends PathOverlay {

	/**
	 * These are parallel lists: text i belongs to polygon i. clear() recreates both for each grid
	 * location.
	 */
	private ArrayList<String> labelTexts;
	private ArrayList<Polygon> labelPolygons;
	private Object fillPaint;
	private Object labelFont;
	private Object translateX;
	private Object translateY;

	/**
	 * Only records the label and its polygon for the overlap check and painting in clear(); type
	 * and aprl are unused here.
	 */
	@Override
	protected void addPolygon(Polygon polygon, String label, final int type, boolean aprl) {
		labelTexts.add(label);
		labelPolygons.add(polygon);
	}

	/**
	 * args[0] names the style class that supplies the label fill, font and x/y offsets.
	 */
	public ValueLabelLayer(MapView map, AnchorPane outCanvas, Locale locale, int id,
			WeatherFormatter context, String[] args) {
		super(map, outCanvas, locale, id, context, args);

		// prepare CSS access
		Polygon poly = new Polygon();
		Label obsLabel = new Label();
		fillPaint = lookupStyle(poly, "-fx-fill", args[0]);
		labelFont = lookupStyle(obsLabel, "-fx-font", args[0]);
		translateX = lookupStyle(poly, "-fx-translate-x", args[0]);
		translateY = lookupStyle(poly, "-fx-translate-y", args[0]);
	}

	@Override
	public void clear() {
		if (timestamp != null && evaluated) {
			updateTransforms(pane);

			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFill((Color) fillPaint);
			gc.setFont((Font) labelFont);

			// draw the contour labels of each data set

			for (int ci = 0; ci < settings.getItems().size(); ci++) {
				ValueProvider dataSet = settings.getItems().get(ci).getDataSet();

				// results is indexed in step with settings.getItems(), so position ci holds the
				// evaluation of data set ci.
				EvaluationResult result = results.get(ci);
				if (dataSet.hasTime(timestamp) && result != null) {
					// The cast to GridData is unchecked, so only gridded sources are expected
					// here.
					GridData gData = (GridData) dataSet;
					ArrayList<GridDefinition> locations = gData.getDescriptions();
					HashMap<GridDefinition, ArrayList<GridLocation>> dataMap = gData.getLocationsByDescription();
					for (int i = 0; i < locations.size(); i++) {
						final GridDefinition loc = locations.get(i);
						ArrayList<GridLocation> gridPoints = dataMap.get(loc);
						Band data = null;
						// Packed loaders hold one band map per time, and the band for this
						// overlay's index is used; when no band exists, drawing is skipped for
						// that location.
						if (gData instanceof PackedGridLoader) {
							HashMap<Integer, Band> frame = ((PackedGridLoader) gData).getLevels(timestamp);
							if (frame != null) {
								data = frame.get(index);
							}
						}

						updateTransforms(loc);

						List<ContourLine> lines = new ArrayList<>();

						// A result without a value range has no thresholds, so the location is
						// skipped after updateTransforms.
						if (result.minValue == null || result.maxValue == null) {
							// no data to process
							continue;
						}

						// collect the contour lines of all thresholds
						ArrayList<Threshold> gradient = context.buildPoints(getEvaluationMode(), index, result.minValue, result.maxValue);
						for (int li = 0; li < gradient.size(); li++) {
							Float lim = gradient.get(li).getThreshold().floatValue();
							// Groups are keyed by the threshold as a Float, so the lookup uses the
							// float form of each threshold.
							ArrayList<ContourLine> areas = result.areaGroups.get(lim);
							ArrayList<ContourLine> points = result.pointGroups.get(lim);
							lines.addAll(areas);
							lines.addAll(points);
						}

						// draw line labels
						Collections.sort(lines);
						// The lists are recreated per location, so labels of different locations
						// never meet in the overlap check.
						labelTexts = new ArrayList<>(lines.size());
						labelPolygons = new ArrayList<>(lines.size());
						// map labels
						for (int li = 0; li < lines.size(); li++) {
							ContourLine cl = lines.get(li);
							// label offset relative to the contour level
							double labelThreshold = cl.getLabelOffset(
									context.computeStepSize(getEvaluationMode(), index, cl.getLevel(), result.minValue, result.maxValue));
							// The label offset compared with the line's level picks the marker:
							// below gives "L", above gives "H", and an equal value gives no label.
							if (labelThreshold < cl.getLevel()) {
								if (gData instanceof PackedGridLoader) {
									if (data != null) {
										drawPaths(loc, data, cl, ready, li, "L");
									}
								} else {
									drawPaths(loc, gridPoints, cl, ready, li, "L");
								}
							}
							if (labelThreshold > cl.getLevel()) {
								if (gData instanceof PackedGridLoader) {
									if (data != null) {
										drawPaths(loc, data, cl, ready, li, "H");
									}
								} else {
									drawPaths(loc, gridPoints, cl, ready, li, "H");
								}
							}
						}

						// remove covered labels
						for (int oi = 0; oi < labelTexts.size(); oi++) {
							// Later labels win. If the first vertex of label li lies inside label
							// oi, oi's text is set to null; with labels 0 and 1 overlapping, only
							// label 1 is painted. Entries are nulled rather than removed so both
							// lists stay aligned.
							Polygon cp = labelPolygons.get(oi);
							for (int li = oi + 1; li < labelTexts.size(); li++) {
								Polygon lp = labelPolygons.get(li);
								Double x = lp.getPoints().get(0);
								Double y = lp.getPoints().get(1);
								if (cp.contains(x, y)) {
									// remove
									labelTexts.set(oi, null);
									break;
								}
							}
						}

						// paint labels
						for (int ci2 = 0; ci2 < labelTexts.size(); ci2++) {
							String text = labelTexts.get(ci2);
							if (text != null) {
								Bounds bounds = labelPolygons.get(ci2).getBoundsInLocal();
								// The text is centred on the polygon's bounding box in VIEWPART
								// coordinates, then shifted by the style offsets.
								drawText(gc, new GeoPosition(bounds.getMinX() + bounds.getWidth() / 2,
										bounds.getMinY() + bounds.getHeight() / 2, CoordinateType.VIEWPART), text, (double) translateX,
										(double) translateY);
							}
						}

					}

				}
			}
		}

	}
}
