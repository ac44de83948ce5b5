package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ParameterLayer;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.common.values.ValueStore;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;

/**
 * show values of single weather parameters
 *
 */
public class WindBarbLayer extends IndexedOverlay {

    private Object pageWidth;
    private Object pageHeight;
    private Object maxWidth;
    private Object maxHeight;
    private Object minWidth;
    private Object strokePaint;
    private GraphicsContext canvas2;
    private Object fillPaint;
    private Object labelFont;
    private Object translateX;
    private Object translateY;
    private Object altFillPaint;
    private Object altLabelFont;
    private Object altTranslateX;
    private Object altTranslateY;

    /**
     * create a marker for viewing numeric values
     *
     * @param bounds
     *            affected region
     * @param locale
     *            locale for numeric output
     * @param context
     *            text formatter
     */
    public WindBarbLayer(MapView map, AnchorPane outCanvas, Region2 bounds, Locale locale, int paramIndex, WeatherFormatter context,
	    String[] args) {
	super(map, outCanvas, bounds, locale, paramIndex, context, args);

	// prepare CSS access
	Label na = new Label();
	Polygon poly = new Polygon();
        // args[0] only supplies the minimum width; args[1] holds the arrow, label and size styles.
        // The alternate label style is set only when args[2] is given, and the limit branch of
        // drawValue relies on it.
        strokePaint = lookupStyle(poly, "-fx-stroke", args[1]);
	fillPaint = lookupStyle(poly, "-fx-fill", args[1]);
	labelFont = lookupStyle(na, "-fx-font", args[1]);
	translateX = lookupStyle(poly, "-fx-translate-x", args[1]);
	translateY = lookupStyle(poly, "-fx-translate-y", args[1]);
	if (args.length > 2) {
	    altFillPaint = lookupStyle(poly, "-fx-fill", args[2]);
	    altLabelFont = lookupStyle(na, "-fx-font", args[2]);
	    altTranslateX = lookupStyle(poly, "-fx-translate-x", args[2]);
	    altTranslateY = lookupStyle(poly, "-fx-translate-y", args[2]);
	}
	// The smallest view distance in pixels between drawn points, used by computeStep.
	minWidth= lookupStyle(new WebView(), "-fx-min-width", args[0]);

	WebView wv = new WebView();
	pageWidth = lookupStyle(wv, "-fx-pref-width", args[1]);
	pageHeight = lookupStyle(wv, "-fx-pref-height", args[1]);
	maxHeight = lookupStyle(wv, "-fx-max-height", args[1]);
	maxWidth = lookupStyle(wv, "-fx-max-width", args[1]);
    }

    /**
     * draw the parameter values for the current time
     *
     */
    @Override
    public void clear() {
	if (timestamp != null) {
	    updateTransforms(pane);

	    canvas2 = canvas.getGraphicsContext2D();
	    // drawWindArrow replaces this stroke with a translucent copy, so each arrow sets its own
	    // stroke.
	    canvas2.setStroke((Paint) strokePaint);

	    // draw the parameter value at each location

	    // iterate over data sources
	    for (GribSource source : settings.getItems()) {
		ValueProvider dataSet = source.getDataSet();
		if (dataSet.hasTime(timestamp)) {
		    if (dataSet instanceof GridData) {
			GridData gData = (GridData) dataSet;
			ArrayList<GridDefinition> locations = gData.getDescriptions();
			HashMap<GridDefinition, ArrayList<GridLocation>> dataMap = gData.getLocationsByDescription();
			locations.forEach((loc) -> {
			    int step=1;
			    // A single-column grid has no neighbour to measure and is drawn at every point.
			    if (loc.getColumns() >= 2) {
				step = computeStep(loc);
			    }

			    updateTransforms(loc);
			    if (gData instanceof PackedGridLoader) {
				HashMap<Integer, Band> frame = ((PackedGridLoader) gData).getLevels(timestamp);
				if (frame != null) {
				    Band data = frame.get(index);
				    if (data != null) {
					// ix and iy track the column and row of the row-major index ii, and a point is
					// drawn only when both are multiples of step. With 4 columns and step 2, ii 0
					// and 2 of row 0, no point of row 1, and ii 8 and 10 of row 2 are drawn.
					int ix = 0;
					int iy = 0;
					for (int ii = 0; ii < loc.getColumns() * loc.getRows(); ii++) {
					    if (ix % step == 0 && iy % step == 0) {
						ParameterLayer refData = data.getFrame(ii);
					        drawValues(refData.resolveValues(data), projection.toViewPart(refData), refData);
					        }
					    if (ix == loc.getColumns() - 1) {
						ix = 0;
						iy++;
					    } else {
						ix++;
					    }
					}
				    }
				}
			    } else {
				ArrayList<GridLocation> points = dataMap.get(loc);
				int ix = 0;
				int iy = 0;
				// Points are taken to be in the same row-major order as the packed bands.
				for (GridLocation refData : points) {
				    if (ix % step == 0 && iy % step == 0) {
				        drawValues(refData.getDataAt(timestamp.longValue()), projection.toViewPart(refData), refData);
				    }
				    if (ix == loc.getColumns() - 1) {
					ix = 0;
					iy++;
				    } else {
					ix++;
				    }
				}
			    }
			});
		    }
		}
	    }

	}
    }

    private void drawValues(ValueStore values, GeoPosition pos, GeoPosition opos) {
	// Each transform's X shift gives one candidate copy, and a point is drawn once for every shift
	// that lands inside the projection.
	for (int ti = 0; ti < transforms.size(); ti++) {
	    double dx = transforms.get(ti).getTranslateX();
	    if (projection.contains(pos.getLongitude() + dx, pos.getLatitude())) {
		// this is a regional overlap for keeping labels on both sides in view
		// adjusted position refers to visible area but is not in view
		GeoPosition adjPos = new GeoPosition(pos.getLongitude() + dx, pos.getLatitude(), pos.getType());

		// Read once for the whole chain; some branches read their own index again, and the arrow
		// branches use this value as the angle.
		Float fValue = WindMath.magnitudeAt(values, index);
		if (GridLocation.PARAM_WIND_GUST == index) {
		    if (fValue != null) {
			// Values at or above the max-height of the args[1] style switch to the alternate
			// style.
			drawValue(adjPos, fValue, (Double) maxHeight);
		    }
		} else if (GridLocation.PARAM_WIND_SPEED == index) {
		    Float windSpeed = WindMath.magnitudeAt(values, index);
		    Float windDirection = WindMath.magnitudeAt(values, GridLocation.PARAM_WIND_DIRECTION);
		    if (windSpeed != null && windDirection != null) {
			double speed = windSpeed.doubleValue();
			double direction = windDirection.doubleValue();
			double xShift = WeatherFormatter.getWindIconXShift();
			double yShift = WeatherFormatter.getWindIconYShift();
			String iconFile = WeatherFormatter.getWindIconFile(speed);
			drawWeatherIcon(canvas2, adjPos, iconFile, false, direction, xShift, yShift);
		    }
		} else if (GridLocation.PARAM_CURRENT_SPEED == index) {
		    if (!isClipped(opos, adjPos)) {
			Float currentSpeed = WindMath.magnitudeAt(values, index);
			Float currentDirection = WindMath.magnitudeAt(values, GridLocation.PARAM_CURRENT_DIRECTION);
			if (currentSpeed != null && currentDirection != null) {
			    double speed = currentSpeed.doubleValue();
			    Double direction = currentDirection.doubleValue();
			    double xShift = WeatherFormatter.getCurrentIconXShift();
			    double yShift = WeatherFormatter.getCurrentIconYShift();
			    String iconFile = WeatherFormatter.getCurrentIconFile(speed);
			    drawWeatherIcon(canvas2, adjPos, iconFile, false, direction, xShift, yShift);
			}
		    }
		} else if (GridLocation.PARAM_TEMPERATURE == index || GridLocation.PARAM_VISIBILITY == index) {
		    if (fValue != null) {
			drawValue(adjPos, fValue);
		    }
		} else if (GridLocation.PARAM_WAVE_HS_SSW == index) {
		    if (fValue != null && !isClipped(opos, opos)) {
			drawValue(adjPos, fValue);
		    }
		} else if (GridLocation.PARAM_WAVE_DIR_SW == index) {
		    if (fValue != null && !isClipped(opos, adjPos)) {
			// draw wind arrow
			drawArrowAt(values, fValue, adjPos, GridLocation.PARAM_WAVE_HS_W);
		    }
		} else if (GridLocation.PARAM_WAVE_DIR_SEA == index) {
		    if (fValue != null && !isClipped(opos, adjPos)) {
			// draw wind arrow
			drawArrowAt(values, fValue, adjPos, GridLocation.PARAM_WAVE_HS_SEA);
		    }
		} else if (GridLocation.PARAM_WAVE_MEAN_DIR == index) {
		    if (fValue != null && !isClipped(opos, adjPos)) {
			// draw wind arrow
			drawArrowAt(values, fValue, adjPos, GridLocation.PARAM_WAVE_HS_SSW);
		    }
		} else if (GridLocation.PARAM_WEATHER_WW == index) {
		    // Index 7 is rounded to a whole number before it is combined with the value into a
		    // weather code. Nothing is drawn when no code results.
		    if (fValue != null && values.get(GridLocation.PARAM_NE) != null) {
			Integer weatherCode = WeatherFormatter.getWeatherCode(fValue, Float.valueOf(Math.round(values.get(GridLocation.PARAM_NE).floatValue())));
			if (weatherCode != null) {
			    String iconFile = WeatherFormatter.getWeatherIconName(weatherCode.intValue());
			    drawWeatherIcon(canvas2, adjPos, iconFile, true, null, 0, 0);
			}
		    }
		} else {
		    // Interpolable parameters are drawn even when the original position lies outside.
		    if (fValue != null && (!isClipped(opos, adjPos) || GridLocation.isInterpolable(index))) {
			drawValue(adjPos, fValue);
		    }
		}
	    }
	}

    }

    /**
     * check clipping status of current position
     * @param opos original position
     * @param pos current scrolled position
     * @return whether clipped
     */
    private boolean isClipped(GeoPosition opos, GeoPosition pos) {
	// The result depends only on the original position, so all scrolled copies of a point share
	// it.
	return listener.containsPoint(opos);
    }

    /**
     * draw a string value at the wind arrow base
     * @param position position to convert to pixel point
     * @param fValue value to output
     */
    private void drawValue(GeoPosition position, Float fValue) {
	drawValue(position, fValue, null);
    }

    private void drawValue(GeoPosition position, Float fValue, Double limit) {
	String text = context.formatParameterValue(index, true, fValue);
	// limit is null for every call except the one passing maxHeight.
	if (limit != null && fValue >= limit.floatValue()) {
	    // apply alternate format
	    canvas2.setFill((Paint) altFillPaint);
	    canvas2.setFont((Font) altLabelFont);
	    drawText(canvas2, position, text, (double) altTranslateX, (double) altTranslateY);
	} else {
	    canvas2.setFill((Paint) fillPaint);
	    canvas2.setFont((Font) labelFont);
	    drawText(canvas2, position, text, (double) translateX, (double) translateY);
	}
    }

    /**
     * draw an arrow whose line width depends on the value at the given index
     *
     * @param values
     *            values at the location
     * @param angle
     *            arrow angle (degrees)
     * @param adjPos
     *            position of the arrow
     * @param lengthType
     *            parameter index of the value controlling the line width
     */

    private void drawArrowAt(ValueStore values, Float angle, GeoPosition adjPos, int lengthType) {
	double length = 1.0;
	Float speed = WindMath.magnitudeAt(values, lengthType);
	if (speed != null) {
	    // Width is capped at maxWidth truncated to int. Without a speed the line is 1 wide.
	    length = Math.min(((Double) maxWidth).intValue(), speed.doubleValue());
	}
	drawWindArrow(adjPos.getLongitude(), adjPos.getLatitude(), ((Double) pageWidth).intValue(), ((Double) pageHeight).intValue(), length, angle);
    }

    /**
     * draw a large wind arrow based on canvas coordinates
     *
     * @param x
     *            center X
     * @param y
     *            center Y
     * @param pageWidth
     *            viewpage width
     * @param pageHeight
     *            viewpage height
     * @param length
     *            line width
     * @param theta
     *            wind angle (degrees)
     */
    public void drawWindArrow(double x, double y, int pageWidth, int pageHeight, double length, double theta) {
	// Converts degrees to radians, so 90 becomes π/2.
	theta = theta * GeoConstants.DEG_TO_RAD;
	// Deltas along the arrow use pageHeight and those across it use pageWidth, each halved. At
	// theta 0 the shaft runs vertically from (x, y − h/2) to (x, y + h/2).
	double widthDelta = Math.sin(theta) * pageHeight / 2;
	double heightDelta = Math.cos(theta) * pageHeight / 2;
	double leftDelta = Math.sin(theta) * pageWidth / 2;
	double topDelta = Math.cos(theta) * pageWidth / 2;

	GraphicsContext gc = canvas2;
	gc.setLineWidth(length);

	Color gr = (Color) strokePaint;
	// Opacity grows with width: with maxWidth 8, width 2 gives 0.5, and widths from 4 up are
	// opaque. strokePaint must resolve to a Color.
	Color ct = new Color(gr.getRed(), gr.getGreen(), gr.getBlue(), Math.min(1.0, 2 * length / (double) maxWidth));
	gc.setStroke(ct);

	// draw base in the point center
	gc.strokeLine(x + (double) translateX + widthDelta, y + (double) translateY - heightDelta, x + (double) translateX - widthDelta,
		y + (double) translateY + heightDelta);
	// Both head strokes start half the page width to either side of the centre and end at the
	// shaft end (x − widthDelta, y + heightDelta), which forms the tip.
	gc.strokeLine(x + (double) translateX + topDelta, y + (double) translateY + leftDelta, x + (double) translateX - widthDelta,
		y + (double) translateY + heightDelta);
	gc.strokeLine(x + (double) translateX - topDelta, y + (double) translateY - leftDelta, x + (double) translateX - widthDelta,
		y + (double) translateY + heightDelta);
    }

    /**
     * compute stepping factor based on pixel distance
     * works in units of data points only
     * assumes the same step value for X and Y
     * @param loc location to investigate
     * @return stepping factor to map single grid points to a larger value
     */
    protected int computeStep(GridDefinition loc) {
	// compare the minimum width with the view distance of one grid increment
	GeoPosition refLatLon = projection.getReference();
	GeoPosition refView = projection.convert(refLatLon, CoordinateType.VIEW);
	GeoPosition xLatLon = new GeoPosition(refLatLon.getLongitude() + loc.getLonIncrement(), refLatLon.getLatitude(),
		CoordinateType.LATLON);
	GeoPosition xView = projection.convert(xLatLon, CoordinateType.VIEW);
	double viewDist = xView.getLongitude() - refView.getLongitude();
	// One longitude increment is measured in view pixels at the projection reference, and step is
	// the smallest number of increments whose distance exceeds minWidth. E.g. minWidth 30 and 12
	// pixels per increment give floor(2.5) + 1 = 3.
	return (int) Math.floor((double) minWidth / viewDist) + 1;
    }
}
