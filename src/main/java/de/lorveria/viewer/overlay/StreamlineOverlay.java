/*
 * Animates wind or current streamlines as short gradient-stroked Line nodes on the overlay pane.
 * clear() returns old lines to the idleLines pool and sizes the line count from the pane area. For
 * every source holding the current timestamp, it adds lines and starts an AnimationTimer. On each
 * frame, a line steps one point along its StreamlineTrack: it is positioned, scaled by magnitude,
 * rotated by direction and faded near the end. Lines with no track or a finished one get a new
 * random track, which traceStreamline builds by stepping with GeodesyCalculator.destinationPoint.
 * Changes to the bound mode, the parameter index or the active flag rebuild everything through
 * clear().
 */
package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.fx.model.TimeBlend;
import de.lorveria.viewer.map.MapView;

public class StreamlineOverlay extends IndexedOverlay
{
	/**
	 * Drives both the start position and the step count of each new track.
	 */
	private Random random = new Random();
	
	private static final double SCALE_FACTOR = 1.0;

	/**
	 * A track asks for max((int)(random*60), 5) steps, so between 5 and 59.
	 */
	private static int MAX_STEPS = 60;

	/**
	 * Pane pixels per line: an 800×600 pane gives 480000 / 2000 = 240 lines per description key.
	 */
	private static double AREA_PER_LINE = 2000.0;

	private GeodesyCalculator projector = new GeodesyCalculator();

	/**
	 * Every node this overlay put on the pane, including the time label; clear() removes all of
	 * them.
	 */
	private ArrayList<Node> lineNodes = new ArrayList<Node>();

	private AnimationTimer animator;
	
	/**
	 * A traced path plus the index of the next point to show; the timer advances index by one per
	 * frame.
	 */
	private class StreamlineTrack
	{
		public StreamlineTrack(ArrayList<StreamlinePoint> points, int index)
		{
			this.points = points;
			this.index = index;
		}
		
		private ArrayList<StreamlinePoint> points;

		private int index;
	};

	private class StreamlinePoint
	{
		/**
		 * origin is the geographic position and point its view-part position; magnitude and
		 * direction are the values read there.
		 */
		public StreamlinePoint(GeoPosition origin, GeoPosition point, Float length, Float direction)
		{
			this.origin = origin;
			this.point = point;
			this.magnitude = length;
			this.direction = direction;
		}
		
		private GeoPosition origin, point;
		private Float magnitude, direction;
	}

	public enum StreamlineMode {
		CONSTANT_STREAMLINE, CONTINIUOS_STREAMLINE
	};

	// die Stack-Klasse ist synchronized und daher recht langsam, für unseren
	// Zweck reicht es aber denk ich!
	protected Stack<Line> idleLines = new Stack<Line>();

	/**
	 * Scales only the drawn line length, not the tracing step.
	 */
	private DoubleProperty speedFactor = new SimpleDoubleProperty(1.0);
	
	/**
	 * Scales the geodesic step distance in traceStreamline, which spreads track points further
	 * apart.
	 */
	private DoubleProperty lengthFactor = new SimpleDoubleProperty(1.0);

	private ObjectProperty<StreamlineMode> mode = new SimpleObjectProperty<StreamlineMode>();

	public StreamlineOverlay(MapView map,
							 DoubleProperty speedFactor,
							 DoubleProperty lengthFactor,
			   				 AnchorPane parent, 
							 Region2 region, 
							 Locale locale, 
							 SimpleIntegerProperty p, 
							 SimpleBooleanProperty active,
							 ObjectProperty<StreamlineMode> mode,
							 WeatherFormatter dF,
							 String[] parentStyles)
	{
		// The current value of p becomes the starting parameter index; the listener below follows
		// later changes.
		super(map, parent, region, locale, p.get(), dF, parentStyles);

		this.mode.bind(mode);
		this.speedFactor.bind(speedFactor);
		this.lengthFactor.bind(lengthFactor);

		// Applies the current active state right away, which rebuilds the lines if it is true.
		setActive(active.get());

		this.mode.addListener((ObservableValue<? extends StreamlineMode> obs,
									StreamlineMode old, StreamlineMode newValue) -> 
									{
										if (StreamlineOverlay.this.isActive())
											clear();
									});

		p.addListener((ObservableValue<? extends Number> obs,
				Number old, Number newValue) -> 
				{
					// The new value must be an Integer, or the cast throws.
					index = (Integer)newValue;					

					if (StreamlineOverlay.this.isActive())
						clear();
				});

		active.addListener((ObservableValue<? extends Boolean> obs,
									Boolean old, Boolean newValue) ->
									setActive(newValue));
	}
	
	/**
	 * Turning off stops the timer and hides the lines but leaves them on the pane; turning on
	 * rebuilds everything through clear().
	 */
	@Override
	public void setActive(boolean active)
	{
		if (!active)
		{
			if (animator != null)
				animator.stop();
			
			for (Node n : lineNodes)
			{
				if (n instanceof Line)
					((Line)n).setVisible(false);
			}
		}
		else
		{
			clear();
		}

		this.visible = active;
	}

	public void setParameterId(int id)
	{
		this.index = id;

		clear();
	}

	@Override
	public void clear()
	{
		// Every Line goes back to the pool, and every node, label included, leaves the pane before
		// new ones are added.
		for (Node n : lineNodes)
		{
			if (n instanceof Line)
			{
				Line l = (Line)n;
				idleLines.push(l);
			}

			pane.getChildren().remove(n);			
		}

		lineNodes.clear();
		
		if (animator != null)
			animator.stop();

		// A pane with no size yields zero lines, although the label and the timer are still
		// created.
		int numLines = (int)((pane.getWidth()*pane.getHeight()) / AREA_PER_LINE);
		
		// With no timestamp, the overlay stays empty after clearing.
		if (timestamp != null)
		{			
			Label timeLabel = createLabel(new GeoPosition(200, 200, CoordinateType.VIEWPART), new Float(timestamp), new Date(timestamp).toString(),
												  styles[0], null, null);
			// The label is shown only in continuous mode, where the displayed time moves.
			timeLabel.setVisible(mode.get() == StreamlineMode.CONTINIUOS_STREAMLINE);
			pane.getChildren().add(timeLabel);
			lineNodes.add(timeLabel);
			
			// Each source with data at timestamp adds its own lines and replaces the previous
			// timer, so the last matching source's timer animates every line in lineNodes.
			for (int i = 0;i < settings.getItems().size(); i++)
			{
				GribSource s = settings.getItems().get(i);
				ValueProvider gribData = s.getDataSet(); 
				if (gribData.hasTime(timestamp))
				{
					((GridData)gribData).getDescriptions().forEach((k) ->
					{											
						// This runs once per description key, so the pane ends up with numLines ×
						// key count lines for every source holding timestamp.
						for (int j = 0;j < numLines;j++)
						{
							/* Linien müssen wiederverwendet werden, da die Erstellung jeweils Zeit kostet und dann 
							 * alles zu langsam wird */
							if (idleLines.isEmpty())
							{
								// A fresh line starts 20 px long along x, and its proportional
								// gradient runs from transparent at the start to gray at the end.
								Line l = new Line(0, 0, 20, 0);
								l.setStroke(
										new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
												new Stop(0, Color.TRANSPARENT), new Stop(1, Color.GRAY)));
								pane.getChildren().add(l);
								lineNodes.add(l);
							}
							else
							{									
								/* gibt es noch welche in unserem Pool? */
								Line l = idleLines.pop();
								// Clearing the old track makes the first frame trace a new one for
								// this line.
								l.setUserData(null);
								l.setVisible(true);
								pane.getChildren().add(l);
								lineNodes.add(l);
							}
						}
					});
										
					if (animator != null)
						animator.stop();

					animator = new AnimationTimer() {
						// Each frame stands for one minute past timestamp.
						int frameCount = 0;
						
						long currentTime = timestamp;
						
						@Override
						public void handle(long arg0)
						{
							// Offset in milliseconds, e.g. frame 30 gives 1,800,000 ms, which is
							// 30 minutes.
							long timeOffset = frameCount*1000*60;

							/* uhrzeit am ende wieder an den anfang setzen */
							if (timestamp+timeOffset >= gribData.getTimes().get(gribData.getTimes().size()-1))
								frameCount = 0;
							
							// In constant mode currentTime stays at timestamp, so every new track
							// is traced at that moment.
							if (mode.get() == StreamlineMode.CONTINIUOS_STREAMLINE)
								currentTime = timestamp+timeOffset;
								
							// These sums give the average track progress, which the
							// continuous-mode label uses.
							int totalIndex = 0;
							int calculatedLines = 0;
							
							for (Node n : lineNodes)
							{
								if (n instanceof Line)
								{								
									Line l = (Line)n;
									
									StreamlineTrack track = (StreamlineTrack)l.getUserData();
									
									int trackSize = 0;
									
									StreamlinePoint p = null;
									
									if (track != null)
									{
										ArrayList<StreamlinePoint> points = track.points;
										
										trackSize = points.size();
																				
										// A finished track yields no point, so the line gets a new
										// track below.
										p = track.index < trackSize ? points.get(track.index) : null;
									}
									
									if (p != null)
									{									
										totalIndex += track.index;										
										calculatedLines++;
										
										GeoPosition point = p.point;

										l.setTranslateX(point.getLongitude());
										l.setTranslateY(point.getLatitude());
		
										// Currents are drawn ten times longer: with magnitude 5
										// and speedFactor 1, a current line ends at 1.0 and a wind
										// line at 0.1.
										if (index == GridLocation.PARAM_CURRENT_SPEED)
											l.setEndX(p.magnitude*10.0*speedFactor.doubleValue()/50.0);
										else
											l.setEndX(p.magnitude*speedFactor.doubleValue()/50.0);
																														
										// Shifts by a quarter turn, so direction 0 gives rotation
										// 270, pointing the line up the screen, and direction 90
										// gives 0, along +x.
										double windDirection = p.direction-90.0;
										if (windDirection < 0) windDirection += 360;
																								
										l.rotateProperty().set(windDirection);
										
										double relativeIndex = ((double)track.index/(double)trackSize);
										
										double fadeOffset = 5.0;
										// Fading starts at 80% of the track: at relativeIndex 0.9,
										// the opacity is (1-0.9)*5 = 0.5.
										if ((fadeOffset-1.0)/fadeOffset < relativeIndex)
											l.setOpacity((1-relativeIndex)*fadeOffset);
										else
											l.setOpacity(1.0);
									
										track.index++;
									}
									else 
									{		
										// Tracks of two points or fewer are discarded, and the
										// line tries again on the next frame.
										ArrayList<StreamlinePoint> randomTrack = createRandomTrack(s, currentTime);
										if (randomTrack.size() > 2)
											l.setUserData(new StreamlineTrack(randomTrack, 0));
									}
								}
							}
							
							int averageIndex = 0;
							
							if (calculatedLines > 0)
								averageIndex = totalIndex/calculatedLines;
							
							// Constant mode always shows timestamp; continuous mode derives its
							// time from currentTime and the average track index.
							if (mode.get() == StreamlineMode.CONSTANT_STREAMLINE)
								timeLabel.setText(new Date(timestamp).toString()); 
							else if (mode.get() == StreamlineMode.CONTINIUOS_STREAMLINE)
								timeLabel.setText(new Date(currentTime-((averageIndex*timeOffset)/(1000*60))).toString()); 
								
							frameCount++;
						}
					};
					
					animator.start();
				}				
			}
		}
	}
	
	protected ArrayList<StreamlinePoint> createRandomTrack(GribSource source, Long time)
	{
		// polygonPoint receives two uniform values in [0,1), and its result is converted to
		// latitude/longitude before tracing.
		GeoPosition startPoint = projection.convert(projection.polygonPoint(random.nextDouble(), random.nextDouble()), CoordinateType.LATLON);
		
		double size = random.nextDouble();
		
		return traceStreamline(startPoint, source, Math.max((int)(size*MAX_STEPS), 5), time);
	}

	/**
	 * Returns the points actually traced, which may be fewer than numSteps: tracing stops once the
	 * provider rejects the point or either value is missing.
	 */
	protected ArrayList<StreamlinePoint> traceStreamline(GeoPosition startPoint, GribSource source, int numSteps, Long time)
	{
		ValueProvider valueProvider = source.getDataSet();

		ArrayList<StreamlinePoint> path = new ArrayList<StreamlinePoint>();
		
		GeoPosition point = startPoint;

		for (int i = 0;i < numSteps;i++)
		{
			GeoPosition translatedPoint = projection.toViewPart(point);
			
			Float windDirection = null;
			Float windMagnitude = null;

			if (!valueProvider.accepts(point))
				break;

			// Current values are read only where containsPoint returned false; wind ignores this
			// flag.
			boolean isOutside = listener.containsPoint(point);
			
			if (mode.get() == StreamlineMode.CONTINIUOS_STREAMLINE)
			{			
				// A null blend leaves both values null, which ends the trace below.
				TimeBlend blend = TimeBlend.create(time, point);
				
				if (blend != null)
				{
					if (GridLocation.PARAM_WIND_SPEED == index) // 0x18
					{
						windMagnitude = blend.valueAt(null, GridLocation.PARAM_WIND_SPEED);
						windDirection = blend.valueAt(null, GridLocation.PARAM_WIND_DIRECTION);
					}				
					else if (GridLocation.PARAM_CURRENT_SPEED == index && !isOutside) // 0x1A
					{
						windMagnitude = blend.valueAt(null, GridLocation.PARAM_CURRENT_SPEED);
						windDirection = blend.valueAt(null, GridLocation.PARAM_CURRENT_DIRECTION);
					}
				}
			}
			else
			{
				// Constant mode reads values at the given time through a ValueLoader instead of
				// blending.
				ValueLoader valueLoader = new ValueLoader(point);
				valueLoader.load(point, isOutside, source, time);
				
				if (GridLocation.PARAM_WIND_SPEED == index)
				{
					windMagnitude = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_WIND_SPEED);
					windDirection = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_WIND_DIRECTION);
				}
				else if (GridLocation.PARAM_CURRENT_SPEED == index && !isOutside)
				{
					windMagnitude = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_CURRENT_SPEED);
					windDirection = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_CURRENT_DIRECTION);
				}
			}
						
			if (windMagnitude == null || windDirection == null)
				break;
			
			path.add(new StreamlinePoint(point, translatedPoint, windMagnitude, windDirection));
			
			// E.g. magnitude 10 with lengthFactor 1 gives a step of 1.0*10*1/50 = 0.2.
			double distance = SCALE_FACTOR*windMagnitude*lengthFactor.doubleValue()/50.0;

			// The next point lies along the read direction from the current one, with all angles
			// passed in radians.
			point = projector.destinationPoint(distance, 
											   projector.toRadians(windDirection), 
										       projector.toRadians(point.getLongitude()),
										       projector.toRadians(point.getLatitude()));
		}		
		
		return path;
	}
}
