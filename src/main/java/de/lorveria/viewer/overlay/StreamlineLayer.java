/*
 * Animates short streaks that follow a gridded vector field (speed plus u and v components) over
 * the visible map area. clear is the rebuild entry point: for each configured source with data at
 * the current timestamp, it updates the transforms and seeds streamlines at random positions.
 * buildStreamline traces each seed until it reaches land, leaves the data or runs out of steps,
 * and the kept lines go to a StreamlineAnimator. The animator redraws a fading tail moving along
 * each stored line, at most twenty times a second. Switching the bound property on rebuilds
 * everything; switching it off only stops the timer.
 */
package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.spatial.LandMaskImpl;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.map.MapView;

public class StreamlineLayer extends IndexedOverlay {

	public enum StreamlineMode {
		CONSTANT_STREAMLINE,
	};

	private ArrayList<Streamline> streamlines = new ArrayList<>();
	private AnimationTimer animator;
	private Random rand = new Random();
	/**
	 * Static, so constructing any layer replaces the mask used by all instances.
	 */
	private static LandMaskImpl landMask;
	private static final double DEFAULT_SPACING = 50;
	/**
	 * Seeds tried per grid definition, computed from the pane area in clear.
	 */
	private static int seedCount = -1;
	/**
	 * Degrees moved per unit of speed in one trace step; a speed of 10 moves 0.004 degrees.
	 */
	private static final double STEP_SCALE = 0.0004;
	/**
	 * 50,000,000 ns, i.e. at most 20 redraws per second.
	 */
	private static final long FRAME_INTERVAL_NANOS = 1000000000l / 20;
	private static int MAX_STEPS = 50;
	private static double CELL_AREA = 125.0;
	private static int TAIL_LENGTH = 10;
	private Object strokePaint;
	private Object strokeWidth;
	private ArrayList<Integer> levelIds = new ArrayList<>();

	public StreamlineLayer(MapView mapView, AnchorPane pane, Region2 region, Locale l, int indexOfParameter,
			BooleanProperty contourProperty, WeatherFormatter f, String[] style) {
		super(mapView, pane, region, l, indexOfParameter, f, style);
		landMask = new LandMaskImpl(CountriesLayer.countryPolygons, true);
		Polygon polygon = new Polygon();
		strokePaint = lookupStyle(polygon, "-fx-stroke", style[0]);
		strokeWidth = lookupStyle(polygon, "-fx-stroke-width", style[0]);
		// Component indices for the selected parameter, passed to every ValueLoader.load call in
		// buildStreamline.
		levelIds.addAll(WindMath.componentIndices(indexOfParameter));
		// Applies the property's current value once, then follows its changes; an initial true
		// triggers a full rebuild through clear.
		setActive(contourProperty.get());
		contourProperty.addListener((obs, oldValue, newValue) -> {
			setActive(newValue);
		});
	}

	@Override
	public void setActive(boolean active) {
		// Deactivating only stops the animation; streamlines and canvas stay until the next
		// clear.
		if (!active) {
			if (animator != null) {
				animator.stop();
			}
		} else {
			// Activation rebuilds the lines and canvas through clear, which also starts a new
			// animator when any line is kept.
			clear();
		}
		this.visible = active;
	}

	/**
	 * Returns null when the seed falls outside the data. Otherwise the line may hold just the
	 * seed, when it lies on land or the first values are missing, and clear drops such short
	 * lines.
	 */
	private Streamline buildStreamline(GribSource source, Long timestamp) {
		// The seed is a point of the projection's polygon chosen by two uniform values in [0,1),
		// converted to latitude/longitude.
		GeoPosition pos = this.projection
				.convert(this.projection.polygonPoint(rand.nextDouble(), rand.nextDouble()), GeoPosition.CoordinateType.LATLON);
		ValueProvider valueProvider = source.getDataSet();
		Streamline line = new Streamline();
		// wrap the longitude into [-180, 180]
		if (pos.getLongitude() > 180) {
			pos.setLongitude(pos.getLongitude() - 360);
		}
		if (pos.getLongitude() < -180) {
			pos.setLongitude(pos.getLongitude() + 360);
		}
		GeoPosition p = pos;
		if (!valueProvider.accepts(p)) {
			return null;
		}
		line.addPoint(this.projection.toViewPart(p));
		ValueLoader valueLoader = null;
		Float wind = null;
		Float windXComponent = null;
		Float windYComponent = null;
		int c = 1;
		// c counts stored points, so a line holds at most MAX_STEPS (50) points. The loop also
		// ends when the point leaves the data, lies on land, or any of speed, u or v is missing.
		while (c < MAX_STEPS && valueProvider.accepts(p) && !landMask.containsCoords(p.getLongitude(), p.getLatitude())) {
			valueLoader = new ValueLoader(p);
			valueLoader.load(p, false, source, timestamp, levelIds);
			wind = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_CURRENT_SPEED);
			windXComponent = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_CURRENT_U);
			windYComponent = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_CURRENT_V);
			if (wind == null || windXComponent == null || windYComponent == null) {
				break;
			}
			// Moves along the unit direction of (u, v) by speed times STEP_SCALE: u=3, v=4 and
			// speed 10 give (0.6, 0.8) * 0.004 = (0.0024, 0.0032) degrees added to longitude and
			// latitude.
			Point2D pointDirection = new Point2D(windXComponent, windYComponent).normalize()
					.multiply(wind * STEP_SCALE);
			Point2D newPoint = new Point2D(p.getLongitude(), p.getLatitude()).add(pointDirection);
			p = new GeoPosition(newPoint.getX(), newPoint.getY(), GeoPosition.CoordinateType.LATLON);
			GeoPosition reprojectedPoint = this.projection.toViewPart(p);
			// A step that lands on land is not stored, so a line stops at its last sea point.
			if (landMask.containsCoords(p.getLongitude(), p.getLatitude())) {
				break;
			}
			line.addPoint(reprojectedPoint);
			c++;
		}
		// A random start offset in [0, size) puts the tails of different lines out of phase
		// instead of all starting at the head.
		line.offset = (int) (rand.nextDouble() * line.points.size());
		return line;
	}

	@Override
	public void clear() {
		this.streamlines.clear();
		if (animator != null) {
			animator.stop();
		}
		if (timestamp == null) {
			return;
		}
		// One seed per 125 square pixels: a 1000 by 500 pane gives 4000 seeds, tried again for
		// every grid definition of each source.
		seedCount = (int) (pane.getWidth() * pane.getHeight() / CELL_AREA);
		// The canvas is recreated at the pane's current size; a later resize is only picked up by
		// the next clear.
		if (canvas != null) {
			pane.getChildren().remove(canvas);
		}
		canvas = null;
		if (canvas == null) {
			canvas = new Canvas();
			canvas.setWidth(pane.getWidth());
			canvas.setHeight(pane.getHeight());
			pane.getChildren().add(canvas);
		}
		Consumer<GridDefinition> streamlineCreator;
		GridData gridDataInstance;
		Consumer<GridDefinition> transformationApplicator;
		// Lines from every matching source go into the same list, and each source that yields
		// lines stops the previous animator and starts a new one over the whole list. If the list
		// is still empty after a source, the method returns and later sources are not tried.
		for (int i = 0; i < settings.getItems().size(); i++) {
			GribSource source = settings.getItems().get(i);
			gridDataInstance = (GridData) source.getDataSet();
			if (!gridDataInstance.hasTime(this.timestamp)) {
				continue;
			}
			ArrayList<GridDefinition> gridDefs = gridDataInstance.getDescriptions();
			// The transforms are updated for every grid definition before seeding starts, and the
			// animator reads the transforms list again on each frame.
			transformationApplicator = p -> {
				updateTransforms(p);
				for (int j = 0; j < transforms.size(); j++) {
					double shiftX = transforms.get(j).getTranslateX();
					System.out.println("shiftX: " + shiftX);
				}
			};
			gridDefs.forEach(transformationApplicator);

			streamlineCreator = p -> {
				for (int s = 0; s < seedCount; s++) {
					Streamline line = buildStreamline(source, timestamp);
					// Only lines longer than TAIL_LENGTH points, i.e. at least 11, are kept, so a
					// seed on land or without values never reaches the animator.
					if (line != null && TAIL_LENGTH < line.points.size()) {
						streamlines.add(line);
					}
				}
			};
			gridDefs.forEach(streamlineCreator);
			if (streamlines.size() == 0) {
				return;
			}
			if (animator != null) {
				animator.stop();
			}
			animator = new StreamlineAnimator(gridDataInstance, source, this.timestamp, this.streamlines, canvas);
			animator.start();
		}
	}

	private static class Streamline {

		public ArrayList<GeoPosition> points;
		public int offset;

		public Streamline() {
			points = new ArrayList<>();
			offset = -TAIL_LENGTH;
		}

		public void addPoint(GeoPosition point) {
			points.add(point);
		}
	};

	private class StreamlineAnimator extends AnimationTimer {

		private ArrayList<Streamline> streamlines;
		private long lastFrameNanos;

		public StreamlineAnimator(GridData gridDataInstance, GribSource source, Long l,
				ArrayList<Streamline> streamlines, Canvas canvas) {
			// Drawing uses the layer's canvas field as read on each frame.
			this.streamlines = streamlines;
			this.lastFrameNanos = 0;
		}

		@Override
		public void handle(final long currentTimeNanos) {
			// Frames closer than FRAME_INTERVAL_NANOS to the last drawn one are skipped, capping
			// redraws at 20 per second.
			if (currentTimeNanos - lastFrameNanos < FRAME_INTERVAL_NANOS) {
				return;
			}
			lastFrameNanos = currentTimeNanos;
			GraphicsContext g = canvas.getGraphicsContext2D();
			g.clearRect(0, 0, g.getCanvas().getWidth(), g.getCanvas().getHeight());
			g.setStroke(Color.LIGHTBLUE);
			g.setLineWidth(2);
			for (Streamline line : this.streamlines) {
				// Draws up to TAIL_LENGTH segments starting at offset, where segment j joins
				// points j and j+1. Indices below 0 or at the last point are skipped, which lets a
				// tail enter and leave the line gradually.
				for (int j = line.offset; j < line.offset + TAIL_LENGTH; j++) {
					if (line.offset >= line.points.size()) {
						line.offset = -TAIL_LENGTH;
						break;
					}
					if (!(0 <= j && j < line.points.size() - 1)) {
						continue;
					}
					// Opacity rises from 0.1 at j = offset to 1.0 at j = offset + 9, so the
					// segment nearest the head is opaque.
					g.setGlobalAlpha(0.1 + (float) (j - line.offset) / TAIL_LENGTH);
					// Each segment is drawn once per transform, shifted by that transform's x
					// translation; y is never shifted.
					for (int i = 0; i < StreamlineLayer.this.transforms.size(); i++) {
						double shiftX = StreamlineLayer.this.transforms.get(i).getTranslateX();
						g.strokeLine(line.points.get(j).getLongitude() + shiftX, line.points.get(j).getLatitude(),
								line.points.get(j + 1).getLongitude() + shiftX, line.points.get(j + 1).getLatitude());
					}

				}
				// advance the tail by one step and wrap around past the end of the line
				line.offset = ((line.offset + TAIL_LENGTH + 1)
						% (line.points.size() + (TAIL_LENGTH - 1))) - TAIL_LENGTH;
			}
		}
	};
}
