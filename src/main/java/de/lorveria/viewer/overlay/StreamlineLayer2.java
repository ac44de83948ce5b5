/*
 * Animates wind streamlines on a canvas laid over the map pane. clear() seeds random start points
 * across the projected view and traces each one through the wind field of every source with data
 * at the current timestamp. It stores the traced points in view coordinates. A StreamlineAnimator
 * then redraws all the lines at most once every 50 ms, showing a short fading window of segments
 * that moves along each line and wraps back to its start. setActive, driven by the boolean
 * property passed in, either stops the animation or rebuilds it through clear().
 */
package de.lorveria.viewer.overlay;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.map.MapView;

import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class StreamlineLayer2 extends IndexedOverlay {
	
	private static final double DEFAULT_LENGTH = 50.0;
	
	/**
	 * Static, so all instances share the value last computed in clear() from the pane area.
	 */
	private static int seedCount = -1;
	
	private static final double STEP_SCALE = 0.004;
	
	/**
	 * 50 ms, which caps redraws at 20 per second.
	 */
	private static final long FRAME_INTERVAL_NANOS = 50 * 1000000L;
	
	/**
	 * Upper bound on points per streamline: one seed point plus up to 49 steps.
	 */
	private static int MAX_STEPS = 50;
	
	private static double PIXELS_PER_SEED = 125;
	
	/**
	 * Segments drawn per line in each frame; lines with this many points or fewer are discarded.
	 */
	private static int TAIL_LENGTH = 10;
	
	public enum StreamlineKind { CONSTANT_STREAMLINE };
	
	private ArrayList<Streamline> streamlines = new ArrayList<>();
	
	private AnimationTimer timer;
	
	private Random random = new Random();
	
	private Object strokeColor, strokeWidth;
	
	/**
	 * Parameter indices requested from ValueLoader, as WindMath gives them for this index kind.
	 */
	private ArrayList<Integer> dataIndices = new ArrayList<>();
	
	public StreamlineLayer2(MapView mapView, AnchorPane pane, Region2 region, Locale currentLocale, int indexKind, BooleanProperty property, WeatherFormatter formatter, String[] styles) {
		super(mapView, pane, region, currentLocale, indexKind, formatter, styles);		
		Polygon p = new Polygon();		
		this.strokeColor = this.lookupStyle(p, "-fx-stroke", styles[0]);
		this.strokeWidth = this.lookupStyle(p, "-fx-stroke-width", styles[0]);
		this.dataIndices.addAll(WindMath.componentIndices(indexKind));
		this.setActive(property.get());
		property.addListener((o, oldValue, newValue) -> {
			this.setActive(newValue);
		});
	}
			
	@Override
	public void setActive(boolean active) {
		if (!active) {
			if (this.timer != null)
				this.timer.stop();
		}
		else {
			this.clear();
		}		
		this.visible = active;
	}
		
	private Streamline createStreamline(GribSource source, Long time) {
		
		// Two random fractions in [0, 1) pick a point through polygonPoint, which is then
		// converted to latitude and longitude.
		GeoPosition pos = this.projection.convert(
				this.projection.polygonPoint( this.random.nextDouble(), this.random.nextDouble()),
				CoordinateType.LATLON);
		
		ValueProvider p = source.getDataSet();
		Streamline s = new Streamline();
		
		// A single wrap step brings the longitude back into range; for example, 200 becomes -160.
		if (pos.getLongitude() > 180)
			pos.setLongitude(pos.getLongitude() - 360);
		if (pos.getLongitude() < -180)
			pos.setLongitude(pos.getLongitude() + 360);		

		if (!p.accepts(pos))
			return null;

		s.addPoint(this.projection.toViewPart(pos));
		
		Float prevV = null, prevU = null, prevAge = null;
		// Stops early when the point leaves the provider's domain or when any of the three values
		// is missing.
		for (int i = 1; i < MAX_STEPS; i++) {
			if (!p.accepts(pos))
				break;

			ValueLoader lp = new ValueLoader(pos);
			
			lp.load(pos, false, source, time, this.dataIndices);

			Float v = WindMath.magnitudeAt(lp.getValues(), GridLocation.PARAM_WIND_SPEED);
			Float u = WindMath.magnitudeAt(lp.getValues(), GridLocation.PARAM_WIND_U);
			Float w = WindMath.magnitudeAt(lp.getValues(), GridLocation.PARAM_WIND_V);
			
			if (v == null || u == null || w == null)
				break;
			
			// The direction comes from the u and v components and the length from speed times
			// 0.004 degrees, so a speed of 10 moves the point 0.04 degrees.
			Point2D vel = new Point2D(u, w).normalize().multiply(v * StreamlineLayer2.STEP_SCALE);
			Point2D p2 = new Point2D(pos.getLongitude(), pos.getLatitude()).add(vel);
			pos = new GeoPosition(p2.getX(), p2.getY(), CoordinateType.LATLON);
						
			s.addPoint(this.projection.toViewPart(pos));				
		}
		
		// A random starting head staggers the lines so that they do not all move in step.
		s.head = (int)(this.random.nextDouble() * s.points.size());
		
		return s;		
	}
		
	@Override
	public void clear() {
	
		this.streamlines.clear();
		
		if (this.timer != null)
			this.timer.stop();
		
		if (this.timestamp == null)
			return;

		// One seed per 125 square pixels: a 1000x500 pane gives 4000 attempts per grid
		// description.
		StreamlineLayer2.seedCount = (int)(this.pane.getWidth() * this.pane.getHeight() / PIXELS_PER_SEED);

		// The canvas is replaced each time so that its size follows the pane.
		if (this.canvas != null)
			this.pane.getChildren().remove(this.canvas);
		this.canvas = null;
		
		if (this.canvas == null) {
			this.canvas = new Canvas();
			this.canvas.setWidth(this.pane.getWidth());
			this.canvas.setHeight(this.pane.getHeight());
			this.pane.getChildren().add(this.canvas);
		}
		
		// Streamlines from every source with data at the timestamp collect in one list.
		for (int pgIdx = 0; pgIdx < this.settings.getItems().size(); pgIdx++) {
			
			GribSource source = this.settings.getItems().get(pgIdx);
			GridData source0 = (GridData)source.getDataSet();

			if (source0.hasTime(this.timestamp)) {

				ArrayList<GridDefinition> descs = source0.getDescriptions();

				descs.forEach(gd -> {

					// After this pass the transforms hold the last description's offsets, which
					// the animator applies to every line.
					this.updateTransforms(gd);

					for (int i = 0; i < this.transforms.size(); i++) {
						AffineTransform at = this.transforms.get(i);
						double dx = at.getTranslateX();
					}

				});

				// create a number of streamlines depending on the canvas size
				descs.forEach(gd ->	{
						
					// Seeds are not limited to the description's area, so each source gets
					// seedCount times the number of descriptions attempts.
					for (int i = 0; i < StreamlineLayer2.seedCount; i++) {
						Streamline sl = this.createStreamline(source, this.timestamp);
						if (sl != null && StreamlineLayer2.TAIL_LENGTH < sl.points.size()) {
							this.streamlines.add(sl);
						}
					}
				});
				
				// An empty list ends clear() at once and skips any remaining sources.
				if (this.streamlines.size() == 0)
					return;
				
				// Each later source replaces the timer, but the new timer draws the same shared
				// list, so all collected lines keep animating.
				if (this.timer != null)
					this.timer.stop();
				this.timer = new StreamlineAnimator(source0, source, this.timestamp, this.streamlines, this.canvas);
				this.timer.start();
			}
		}
	}

	private class StreamlineAnimator extends AnimationTimer {
		
		private ArrayList<Streamline> lines;
		
		private long lastFrame;
		
		public StreamlineAnimator( GridData source0, GribSource source, Long time, ArrayList<Streamline> lines, Canvas canvas ) {
			
			this.lines = lines;			
			this.lastFrame = 0L;
		}
		
		@Override
		public void handle(long ticks) {	
			
			// lastFrame starts at 0, so the first tick draws.
			if ((ticks - this.lastFrame) < FRAME_INTERVAL_NANOS)
				return;
			else
				this.lastFrame = ticks;
		
			GraphicsContext gc0 = StreamlineLayer2.this.canvas.getGraphicsContext2D();
				
			gc0.clearRect(0, 0, gc0.getCanvas().getWidth(), gc0.getCanvas().getHeight());
			
			gc0.setStroke((Color) StreamlineLayer2.this.strokeColor);
			gc0.setLineWidth((Double) StreamlineLayer2.this.strokeWidth);
							
			for (Streamline l : this.lines) {
				
				// Draws the window from head to head + 9, each segment running from point i to
				// point i + 1, and skips indices before the first segment or past the last one.
				for (int i = l.head; i < l.head + StreamlineLayer2.TAIL_LENGTH; i++) {
					// Resets a head that has run past the end; normally the modulo step below
					// already wraps it first.
					if (l.head >= l.points.size()) {
						l.head = StreamlineLayer2.TAIL_LENGTH * -1;
						break;
					}
					if (0 <= i && i < l.points.size() - 1) {
						// Opacity rises along the window: the segment at head gets 0.1 and the one
						// at head + 9 gets 1.0.
						gc0.setGlobalAlpha(0.1 + (((float)(i - l.head)) / StreamlineLayer2.TAIL_LENGTH));						
						// Each segment is repeated at every transform's x offset.
						for (int j = 0; j < StreamlineLayer2.this.transforms.size(); j++) {
							double x = StreamlineLayer2.this.transforms.get(j).getTranslateX();
							gc0.strokeLine(
								l.points.get(i).getLongitude() + x, l.points.get(i).getLatitude(), 
								l.points.get(i+1).getLongitude() + x, l.points.get(i+1).getLatitude());
						}
					}
				}
				// Advances head by one and cycles it from -10 up to size - 2. With 20 points, head
				// 5 becomes (16 % 29) - 10 = 6, while head 18 becomes (29 % 29) - 10 = -10, so the
				// window runs in from before the start again.
				l.head = (l.head + StreamlineLayer2.TAIL_LENGTH + 1) % (l.points.size() + (StreamlineLayer2.TAIL_LENGTH - 1)) - StreamlineLayer2.TAIL_LENGTH;
			}
		}
	};
	
	private static class Streamline {

		public ArrayList<GeoPosition> points = new ArrayList<>();
		/**
		 * Starts the window entirely before the first point; createStreamline overwrites this with
		 * a random start.
		 */
		public int head = StreamlineLayer2.TAIL_LENGTH * -1;
		
		public Streamline() {
		}
		
		public void addPoint(GeoPosition point) {
			this.points.add(point);
		}
	}

}
