package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.ContourLine;
import de.lorveria.viewer.common.geo.GridSegment;
import de.lorveria.viewer.common.geo.IsolineBuilder;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.ArrayLayer;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.map.MapView;

/**
 * Abstract base class for path based overlays (isolines and areas).
 * Subclasses implement {@link #addPolygon(Polygon, String, int, boolean)}
 * to add polygons to the overlay. {@link #getEvaluationMode()} decides
 * whether lines or areas are evaluated.
 */
public abstract class PathOverlay extends IndexedOverlay {
	/**
	 * One entry per source, in the same order as settings.getItems(). An entry is null when its
	 * source has no data for the timestamp. The whole vector is null after a timestamp change
	 * while the overlay is hidden.
	 */
	protected Vector<EvaluationResult> results;
	protected boolean ready = false;
	protected boolean evaluated = false;

	/**
	 * Adds a polygon to the overlay.
	 * @param polygon the polygon to be added
	 * @param style the style of the polygon
	 * @param pointCount the number of points of the polygon
	 * @param closed whether the path is closed
	 */
	protected abstract void addPolygon(Polygon polygon, String style, int pointCount, boolean closed);

	public PathOverlay(MapView mapView, AnchorPane pane, Locale locale, int index, WeatherFormatter formatter, String[] styles) {
		super(mapView, pane, null, locale, index, formatter, styles);
	}

	/**
	 * Sets the timestamp and evaluates the paths if the overlay is visible.
	 * @param timestamp the timestamp
	 */
	@Override
	public void setTimestamp(Long timestamp) {
		// The timestamp is stored even while hidden, so setActive can evaluate it later.
		this.timestamp = timestamp;

		// evaluate the paths for the new timestamp
		if (visible){
			this.evaluatePaths(timestamp);
		}
		else {
			// paths will be evaluated when the overlay gets active
			evaluated = false;
			// Drops results of the previous timestamp so they cannot be drawn for the new one.
			this.results = null;
		}
	}

	@Override
	public void setActive(boolean active) {
		this.visible = active;
		//evaluate the paths if they have not been evaluated yet
		if (active && !this.evaluated) {
			this.evaluatePaths(this.timestamp);
		}
	}

	/**
	 * Before each new row, inserts a copy of the first point of the previous
	 * row that carries the given break value.
	 */
	protected ArrayList<GridLocation> addBreakPoints(ArrayList<ArrayLayer> layers, int rowLength,
			int breakPointCount, double breakValue) {
		// Before each index that is a multiple of rowLength (except 0), this inserts a copy of the
		// element rowLength positions back. Example: rowLength 3 and 7 layers gives copies of
		// layers 0 and 3 before layers 3 and 6, so 9 elements in all. breakPointCount only sizes
		// the list.
		ArrayList result = new ArrayList(
				layers.size() + breakPointCount);
		for (int i = 0; i < layers.size(); i++) {
			// i > 0 keeps a copy from being added before the first row. A rowLength of 0 throws
			// ArithmeticException on the modulo.
			if (i > 0 && i % rowLength == 0) {
				ArrayLayer source = layers
						.get(i - rowLength);
				ArrayLayer copy = new ArrayLayer(breakValue,
						source.getLatitude(), source.getType());
				copy.setPointArrays(source.getPointArrays());
				copy.setRangeArrays(source.getRangeArrays());
				result.add(copy);
			}
			result.add(layers.get(i));
		}
		return result;
	}

	private void evaluatePaths(Long timestamp) {
		int count = settings.getItems().size();

		this.results = new Vector<>();
		// setSize fills the vector with nulls so that set(i) below works for every index. With a
		// null timestamp, every entry stays null.
		this.results.setSize(count);

		if (timestamp != null) {
			for (int i = 0; i < count; i++) {
				// Every configured source must be a GribSource, or the read below throws
				// ClassCastException.
				GribSource source = settings.getItems().get(i);
				if (source.hasTime(timestamp)) {
					LogDispatcher.getInstance().log("Evaluating paths for " + source.getName() + " at " + new Date(timestamp) + " for param " + index, LogDispatcher.LogLevel.DEBUG);

					HashMap areas = new HashMap(10);
					HashMap lines = new HashMap(10);
					HashMap points = new HashMap(10);
					// The builder fills the three maps passed in, and the result keeps those same
					// maps.
					IsolineBuilder builder = new IsolineBuilder(areas, lines, points, this.index, this.context);
					builder.calculate(source, timestamp, getEvaluationMode());

					Float min = builder.getMinValue();
					Float max = builder.getMaxValue();

					EvaluationResult result = new EvaluationResult(areas, lines, points, min, max);
					this.results.set(i, result);
				} else {
					this.results.set(i, null);
				}
			}

		}
		// This is set even for a null timestamp, so setActive does not retry until the next
		// setTimestamp.
		this.evaluated = true;
	}

	/**
	 * Returns the evaluation mode: lines for bathymetry contours and
	 * value labels, areas otherwise.
	 * @return the evaluation mode
	 */
	protected IsolineBuilder.ResultKind getEvaluationMode() {
		if ((this instanceof BathymetryContour) || (this instanceof ValueLabelLayer)) {
			return IsolineBuilder.ResultKind.LINES;
		}
		return IsolineBuilder.ResultKind.AREAS;
	}

	protected Label createLabel(GeoPosition position, String text) {
		// Uses the first style, so styles must not be empty.
		return createLabel(position, null, text, this.styles[0], null, null);
	}

	/**
	 * Projects the start point of a grid segment into the view.
	 * @param grid the grid definition
	 * @param locations the grid locations
	 * @param segment the grid segment
	 * @return the projected position
	 */
	protected GeoPosition projectPoint(GridDefinition grid, ArrayList<GridLocation> locations, GridSegment segment) {
		// The start point is offset left and up from the grid location. projectPointAlt offsets
		// right and down to get the end point.
		GridLocation loc = locations.get(segment.getCellIndex());
		GeoPosition p = new GeoPosition(
				segment.offsetLeft(loc.getLongitude(), grid.getLonIncrement()),
				segment.offsetUp(loc.getLatitude(), grid.getLatIncrement()),
				GeoPosition.CoordinateType.LATLON);
		return this.projection.toViewPart(p);
	}

	/**
	 * Projects the start point of a grid segment into the view.
	 * @param gds the grid definition
	 * @param band the band holding the grid locations
	 * @param segment the grid segment
	 * @return the projected position
	 */
	protected GeoPosition projectPoint(GridDefinition gds, PackedGridLoader.Band band, GridSegment segment) {
		GridLocation loc = band.getFrame(segment.getCellIndex());
		GeoPosition p = new GeoPosition(
				segment.offsetLeft(loc.getLongitude(), gds.getLonIncrement()),
				segment.offsetUp(loc.getLatitude(), gds.getLatIncrement()),
				GeoPosition.CoordinateType.LATLON);
		return this.projection.toViewPart(p);
	}

	/**
	 * Projects the end point of a grid segment into the view.
	 * @param grid the grid definition
	 * @param locations the grid locations
	 * @param segment the grid segment
	 * @return the projected position
	 */
	protected GeoPosition projectPointAlt(GridDefinition grid, ArrayList<GridLocation> locations, GridSegment segment) {
		GridLocation loc = locations.get(segment.getCellIndex());
		GeoPosition p = new GeoPosition(
				segment.offsetRight(loc.getLongitude(), grid.getLonIncrement()),
				segment.offsetDown(loc.getLatitude(), grid.getLatIncrement()),
				GeoPosition.CoordinateType.LATLON);
		return this.projection.toViewPart(p);
	}

	/**
	 * Projects the end point of a grid segment into the view.
	 * @param grid the grid definition
	 * @param band the band holding the grid locations
	 * @param segment the grid segment
	 * @return the projected position
	 */
	protected GeoPosition projectPointAlt(GridDefinition grid, PackedGridLoader.Band band, GridSegment segment) {
		GridLocation loc = band.getFrame(segment.getCellIndex());
		GeoPosition p = new GeoPosition(
				segment.offsetRight(loc.getLongitude(), grid.getLonIncrement()),
				segment.offsetDown(loc.getLatitude(), grid.getLatIncrement()),
				GeoPosition.CoordinateType.LATLON);
		return this.projection.toViewPart(p);
	}

	/**
	 * Draws the paths of the given contour line with the given style.
	 * @param grid the grid definition
	 * @param locationsOrBand {@link ArrayList} of grid locations or a {@link PackedGridLoader.Band}
	 * @param contour the contour line, or {@code null} to draw the whole grid area
	 * @param drawLabels whether a value label is added at the first visible point
	 * @param values not used
	 * @param style the style of the polygons
	 */
	protected void drawPaths(GridDefinition grid, Object locationsOrBand, ContourLine contour, boolean drawLabels, Integer values, String style) {
		// A null contour leaves segCount at 0, so the segment loop is skipped and only the grid
		// frame is drawn.
		int segCount = 0;
		double firstX = 0.0D;
		double firstY = 0.0D;
		if (contour != null) {
			segCount = contour.getSegmentCount();
		}
		// One polygon is built per transform, with every x shifted by that transform's horizontal
		// translation.
		for (int i = 0; i < this.transforms.size(); i++) {
			double shift = this.transforms.get(i).getTranslateX();
			GeoPosition pointInView = null;
			Polygon polygon = new Polygon();
			for (int s = 0; s < segCount; s++) {
				GeoPosition gp = null;
				if ((locationsOrBand instanceof PackedGridLoader.Band)) {
					gp = projectPoint(grid, (PackedGridLoader.Band)locationsOrBand, contour.getSegment(s));
				} else {
					gp = projectPoint(grid, (ArrayList)locationsOrBand, contour.getSegment(s));
				}
				if (s == 0) {
					// The start point is stored with its shift, so it can close open contours
					// below.
					firstX = gp.getLongitude() + shift;
					firstY = gp.getLatitude();
				}

				// The label anchor is the first segment point that lies in view after shifting.
				// The anchor itself is kept unshifted.
				if ((drawLabels) &&
						(pointInView == null) && (this.projection.contains(gp.getLongitude() + shift, gp.getLatitude()))) {
					pointInView = gp;
				}

				// Points are stored as flat x,y pairs, which is why point counts are size / 2.
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp.getLongitude() + shift), Double.valueOf(gp.getLatitude()) });
			}
			int cols = IsolineBuilder.columnCount(grid);
			// latSE holds the longitude of the last grid column. Example: first longitude -10,
			// increment 0.5 and 81 columns gives -10 + 80 * 0.5 = 30.
			double latSE = grid.getFirstLon() + (cols - 1) * grid.getLonIncrement();

			int upperLeft;
			if (contour == null) {
				// The frame walks the four grid corners in turn: (first lon, last lat), (latSE,
				// last lat), (latSE, first lat), (first lon, first lat). The last latitude is
				// first lat + (rows - 1) * lat increment, e.g. 40 + 40 * 0.25 = 50.
				GeoPosition gp0 = new GeoPosition(grid
						.getFirstLon(), grid
						.getFirstLat() + (
						grid.getRows() - 1) * grid.getLatIncrement(), 
						GeoPosition.CoordinateType.LATLON);
				GeoPosition gp1 = new GeoPosition(latSE, grid
						.getFirstLat() + (
						grid.getRows() - 1) * grid.getLatIncrement(), 
						GeoPosition.CoordinateType.LATLON);
				GeoPosition gp2 = new GeoPosition(latSE, grid
						.getFirstLat(), 
						GeoPosition.CoordinateType.LATLON);
				GeoPosition gp3 = new GeoPosition(grid
						.getFirstLon(), grid
						.getFirstLat(), 
						GeoPosition.CoordinateType.LATLON);
				gp0 = this.projection.toViewPart(gp0);
				// Each corner is added twice, so the frame polygon has 8 points.
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				gp0 = this.projection.toViewPart(gp1);
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				gp0 = this.projection.toViewPart(gp2);
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				gp0 = this.projection.toViewPart(gp3);
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp0.getLongitude() + shift), Double.valueOf(gp0.getLatitude()) });
				addPolygon(polygon, style, polygon.getPoints().size() / 2, true);
			}
			else if (contour.isClosed()) {
				// No closing point is appended, because a JavaFX Polygon always joins its last
				// point to its first.
				addPolygon(polygon, style, polygon.getPoints().size() / 2, contour.isClosed());
			} else {
				GeoPosition gp = null;
				// close the polygon by connecting the end of the last segment,
				// via the grid corners if needed, with the first point
				if ((locationsOrBand instanceof PackedGridLoader.Band)) {
					// For an open contour, the end point of the last segment is appended. This
					// needs at least one segment.
					gp = projectPointAlt(grid, (PackedGridLoader.Band)locationsOrBand, contour.getSegment(segCount - 1));
				} else {
					gp = projectPointAlt(grid, (ArrayList)locationsOrBand, contour.getSegment(segCount - 1));
				}
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp.getLongitude() + shift), Double.valueOf(gp.getLatitude()) });
				polygon.getPoints().addAll(new Double[] { Double.valueOf(gp.getLongitude() + shift), Double.valueOf(gp.getLatitude()) });
				// Kind 1 closes straight back to the start point. Kind 2 with line type 1 goes
				// through one corner, and with line type 2 through two corners. Any other
				// combination adds no polygon for this transform.
				if (contour.getKind() == 1) {
					polygon.getPoints().addAll(new Double[] { Double.valueOf(firstX), Double.valueOf(firstY) });
					addPolygon(polygon, style, polygon.getPoints().size() / 2, contour.isClosed());
				} else if ((contour.getKind() == 2) && (contour.getLineType() == 1))
				{
					// The default branch comes before case 3. Edge type 2 and every value other
					// than 0, 1 and 3 use the (latSE, first lat) corner.
					switch (contour.getEdgeType()) {
					case 0: 
						gp = new GeoPosition(grid
								.getFirstLon(), grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
						break;
					case 1: 
						gp = new GeoPosition(latSE, grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
						break;
					default: 
						gp = new GeoPosition(latSE, grid
								.getFirstLat(), 
								GeoPosition.CoordinateType.LATLON);
						break;
					case 3: 
						gp = new GeoPosition(grid
								.getFirstLon(), grid
								.getFirstLat(), 
								GeoPosition.CoordinateType.LATLON);
					}

					if (gp != null) {
						gp = this.projection.toViewPart(gp);
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp.getLongitude() + shift), Double.valueOf(gp.getLatitude()) });
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp.getLongitude() + shift), Double.valueOf(gp.getLatitude()) });
						polygon.getPoints().addAll(new Double[] { Double.valueOf(firstX), Double.valueOf(firstY) });
						addPolygon(polygon, style, polygon.getPoints().size() / 2, contour.isClosed());
					}
				}
				else if ((contour.getKind() == 2) && (contour.getLineType() == 2)) {
					GeoPosition gp2 = null;
					// Start border values outside 0..3 leave both corners null, and no polygon is
					// added.
					upperLeft = contour.getStartBorder();
					GeoPosition gp1;
					if (upperLeft == 2) {
						gp1 = new GeoPosition(grid
								.getFirstLon(), grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
						gp2 = new GeoPosition(latSE, grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
					} else if (upperLeft == 3) {
						gp1 = new GeoPosition(latSE, grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
						gp2 = new GeoPosition(latSE, grid
								.getFirstLat(), 
								GeoPosition.CoordinateType.LATLON);
					} else if (upperLeft == 0) {
						gp1 = new GeoPosition(latSE, grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
						gp2 = new GeoPosition(grid
								.getFirstLon(), grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);

					}
					else if (upperLeft == 1) {
						gp1 = new GeoPosition(latSE, grid
								.getFirstLat(), 
								GeoPosition.CoordinateType.LATLON);
						gp2 = new GeoPosition(latSE, grid
								.getFirstLat() + (
								grid.getRows() - 1) * grid.getLatIncrement(), 
								GeoPosition.CoordinateType.LATLON);
					} else {
						gp1 = null;
						gp2 = null;
					}
					if ((gp1 != null) && (gp2 != null)) {
						gp1 = this.projection.toViewPart(gp1);
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp1.getLongitude() + shift), Double.valueOf(gp1.getLatitude()) });
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp1.getLongitude() + shift), Double.valueOf(gp1.getLatitude()) });
						gp1 = this.projection.toViewPart(gp2);
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp1.getLongitude() + shift), Double.valueOf(gp1.getLatitude()) });
						polygon.getPoints().addAll(new Double[] { Double.valueOf(gp1.getLongitude() + shift), Double.valueOf(gp1.getLatitude()) });
						polygon.getPoints().addAll(new Double[] { Double.valueOf(firstX), Double.valueOf(firstY) });
						addPolygon(polygon, style, polygon.getPoints().size() / 2, contour.isClosed());
					}
				}
			}
			// pointInView can only be set when there are segments, so contour is non-null here.
			// The shift is truncated to int for labels.
			if (pointInView != null) {
				String val = this.context.formatParameterValue(this.index, true, Float.valueOf(contour.getLevel()));

				// Value labels are placed 30 view units above the anchor point.
				if ((this instanceof ValueLabelLayer)) {
					this.pane.getChildren().add(createLabel(new GeoPosition(pointInView
							.getLongitude() + (int)shift, pointInView
							.getLatitude() - 30.0D, 
							GeoPosition.CoordinateType.VIEWPART), val));
				} else {
					this.pane.getChildren().add(createLabel(new GeoPosition(pointInView
							.getLongitude() + (int)shift, pointInView
							.getLatitude(), 
							GeoPosition.CoordinateType.VIEWPART), val));
				}
			}
		}
	}

	/**
	 * Internal class holding the evaluation results of a parameter, i.e.
	 * the calculated contour groups and the min/max values of the parameter.
	 */
	protected class EvaluationResult {
		/**
		 * These initial maps are replaced by the constructor arguments.
		 */
		protected HashMap<Float, ArrayList<ContourLine>> areaGroups = new HashMap(
				10);
		protected HashMap<Float, ArrayList<ContourLine>> lineGroups = new HashMap(
				10);
		protected HashMap<Float, ArrayList<ContourLine>> pointGroups = new HashMap(
				10);
		protected Float minValue = null;
		protected Float maxValue = null;

		public EvaluationResult(HashMap<Float, ArrayList<ContourLine>> areas, HashMap<Float, ArrayList<ContourLine>> lines, HashMap<Float, ArrayList<ContourLine>> points, Float min, Float max) {
			this.areaGroups = areas;
			this.lineGroups = lines;
			this.pointGroups = points;
			this.minValue = min;
			this.maxValue = max;
		}
	}
}
