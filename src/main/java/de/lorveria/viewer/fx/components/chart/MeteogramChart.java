/*
 * Draws a meteogram for one position: a JavaFX line chart with a time x axis, a numeric y axis on
 * the left, and up to two extra unit scales drawn by hand on the right. Subclasses supply run and
 * refreshData, and plotting goes through plotTimeStep. For each time step it can add a clickable
 * time marker, then plotValue sends each parameter either to a line-series data point or to a
 * positioned icon or SVG arrow. Icons, arrows and markers are taken from pools, tracked in lists
 * and handed back by recycleNodes, so they are reused across redraws. Y-axis bound and plot-height
 * changes trigger layoutAxes, which redraws the right-hand ticks and labels.
 */
package de.lorveria.viewer.fx.components.chart;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.beans.property.LongProperty;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public abstract class MeteogramChart implements Runnable {

	/**
	 * Pressure values are shifted down by this amount before plotting and shifted back up when
	 * tick labels are formatted. A display value of 1013 is plotted at 13, and a tick at 13 is
	 * labelled as 1013.
	 */
	public static final float SCALE_OFFSET = 1000;

	protected MeteogramChart.MeteogramLineChart<Long, Number> chart;
	protected GribSource dataProvider;
	protected GeoPosition model;
	/**
	 * Time steps in epoch milliseconds; updateAxisBounds reads the first and last entries, so the
	 * list must not be empty when it runs.
	 */
	protected ArrayList<Long> times;
	protected ArrayList<XYChart.Series<Long, Number>> series;
	protected boolean filterActive;
	protected Long selectedTime;
	/**
	 * Parameters whose units label the axes: index 0 is the left axis, and indexes 1 and 2 are the
	 * right-hand scales.
	 */
	protected ArrayList<Integer> parameterIds;
	protected Text firstLabel, secondLabel, thirdLabel;
	protected WeatherFormatter formatter;
	private LongProperty selectedTimeProperty;
	/**
	 * Every plotted parameter id; its position in this list is also its index into series.
	 */
	protected ArrayList<Integer> parameters;

	/**
	 * These lists hold the nodes drawn in the current pass, so recycleNodes knows what to hand
	 * back to the pools.
	 */
	protected ArrayList<Node> weatherIcons = new ArrayList<Node>();
	protected ArrayList<Node> shipIcons = new ArrayList<Node>();
	protected ArrayList<Node> rotatedIcons = new ArrayList<Node>();
	protected ArrayList<SVGPath> pathShapes = new ArrayList<SVGPath>();
	protected ArrayList<Shape> markers = new ArrayList<Shape>();
	/**
	 * Indexed by parameter id, so ids stored here must be below 31. Each entry is an Object[] of
	 * {fill flag, style class, SVG path content}, or null.
	 */
	protected ArrayList<Object> pathSpecs = new ArrayList<Object>(31);

	protected Pane chartPane;
	protected double plotOffsetX;
	/**
	 * Negative offset places the time markers above the top of the plot area.
	 */
	protected double markerY = -15;

	private Region plotArea;

	protected Stack<Node> shipIconPool;
	protected Stack<Line> linePool;
	protected Stack<Text> textPool;
	protected Stack<Circle> selectedMarkerPool;
	protected Stack<Circle> markerPool;
	/**
	 * Keyed by the pathSpecs array itself, so each distinct array gets its own pool, matched by
	 * identity.
	 */
	protected HashMap<Object, Stack<SVGPath>> pathPools;
	/**
	 * Keyed by icon file name; rotatedIconPools uses the same key for the rotated wind icons.
	 */
	protected HashMap<String, Stack<Node>> iconPools;
	protected HashMap<String, Stack<Node>> rotatedIconPools;
	protected Paint tickPaint;
	protected Paint labelPaint;
	protected Paint linePaint;

	public MeteogramChart(Locale locale, ResourceBundle resourceBundle, SimpleDateFormat simpleDateFormat,
			String stylesheet, WeatherFormatter formatter, List<Integer> parameters,
			List<Integer> parameterIds, LongProperty selectedTime) {
		this.formatter = formatter;
		this.parameters = new ArrayList<Integer>(parameters);
		this.parameterIds = new ArrayList<Integer>(parameterIds);
		this.selectedTimeProperty = selectedTime;
		linePool = new Stack<Line>();
		textPool = new Stack<Text>();
		markerPool = new Stack<Circle>();
		selectedMarkerPool = new Stack<Circle>();
		pathPools = new HashMap<Object, Stack<SVGPath>>();
		iconPools = new HashMap<String, Stack<Node>>();
		rotatedIconPools = new HashMap<String, Stack<Node>>();
		shipIconPool = new Stack<Node>();

		// Time axis built with a three-hour unit (3 × 3,600,000 ms).
		TimeAxis xAxis = new TimeAxis(locale, 3 * 3600000L, resourceBundle, simpleDateFormat);
		xAxis.setTickLength(5);
		NumberAxis yAxis = new NumberAxis();
		yAxis.setSide(Side.LEFT);
		yAxis.setTickLabelFormatter(new StringConverter<Number>() {

			@Override
			public String toString(Number number) {
				// The left axis shows the first parameter's units; pressure is shifted back up by
				// SCALE_OFFSET so labels show real values.
				if (parameterIds.get(0) == GridLocation.PARAM_PRESSURE) {
					return formatter.formatParameterValue(parameterIds.get(0), false,
							number.floatValue() + MeteogramChart.SCALE_OFFSET);
				} else {
					return formatter.formatParameterValue(parameterIds.get(0), false,
							number.floatValue());
				}
			}

			@Override
			public Number fromString(String string) {
				// Parses the text before the first space. A string with no space gives indexOf -1,
				// and substring then throws.
				return new Float(string.substring(0, string.indexOf(' ')));
			}
		});

		chart = new MeteogramLineChart<Long, Number>(xAxis, yAxis);
		chart.setAnimated(false);
		chart.createSymbolsProperty().set(Boolean.FALSE);
		// Bound changes re-lay the hand-drawn right axis later on the FX application thread, not
		// inside the listener call.
		yAxis.lowerBoundProperty().addListener((obs, o, n) -> {
			Platform.runLater(() -> {
				chart.layoutAxes();
			});
		});
		yAxis.upperBoundProperty().addListener((obs, o, n) -> {
			Platform.runLater(() -> {
				chart.layoutAxes();
			});
		});

		// Assumes the chart's second child is a Pane whose first child is the plot region. Another
		// layout would fail with a ClassCastException.
		chartPane = (Pane) chart.getChildrenUnmodifiable().get(1);
		plotArea = (Region) chartPane.getChildren().get(0);
		// Height changes run layoutAxes at once, so the right axis line and ticks follow the
		// plot's height.
		plotArea.heightProperty().addListener((obs, o, n) -> {
			chart.layoutAxes();
		});

		firstLabel = new Text("[" + formatter.getUnitLabel(parameterIds.get(0)) + "]");
		firstLabel.setStyle("-fx-font-smoothing-type: lcd; -fx-text-alignment: center");
		chartPane.getChildren().add(firstLabel);
		firstLabel.setVisible(false);

		// The second and third unit labels exist only when that many parameterIds are given; other
		// code tests the same sizes before touching them.
		if (parameterIds.size() > 1) {
			secondLabel = new Text("[" + formatter.getUnitLabel(parameterIds.get(1)) + "]");
			secondLabel.setStyle("-fx-font-smoothing-type: lcd; -fx-text-alignment: center");
			chartPane.getChildren().add(secondLabel);
			secondLabel.setVisible(false);
		}

		if (parameterIds.size() > 2) {
			thirdLabel = new Text("[" + formatter.getUnitLabel(parameterIds.get(2)) + "]");
			thirdLabel.setStyle("-fx-font-smoothing-type: lcd; -fx-text-alignment: center");
			chartPane.getChildren().add(thirdLabel);
			thirdLabel.setVisible(false);
		}

		chart.getStylesheets().add(this.getClass().getResource(stylesheet).toExternalForm());

		// A series is created for every parameter so that indexOfParameter positions line up with
		// this list, even for parameters never added to the chart.
		series = new ArrayList<XYChart.Series<Long, Number>>(parameters.size());
		for (int i = 0; i < parameters.size(); i++) {
			int id = parameters.get(i);
			// Parameters drawn as icons, shapes or not at all get no line
			XYChart.Series<Long, Number> ser = new XYChart.Series<Long, Number>();
			ser.setName(resourceBundle.getString(seriesNameKey(id)));
			series.add(ser);
			if (id != GridLocation.PARAM_WIND_DIRECTION && id != GridLocation.PARAM_WEATHER_WW && id != 101 && id != GridLocation.PARAM_NE && id != GridLocation.PARAM_WAVE_MEAN_DIR && id != GridLocation.PARAM_WAVE_DIR_SW && id != GridLocation.PARAM_WAVE_DIR_SEA) {
				chart.getData().add(ser);
			}
		}

		// Filled with nulls first, so that set() can place the arrow specs at their parameter-id
		// indexes.
		for (int i = 0; i < 31; i++) {
			pathSpecs.add(null);
		}
		// Wind direction is the only filled arrow shape; the three wave direction arrows are drawn
		// as outlines.
		pathSpecs.set(GridLocation.PARAM_WIND_DIRECTION, new Object[] { true, "chartWindDirection",
				resourceBundle.getString("chart.shape.path.wind.direction") });
		pathSpecs.set(GridLocation.PARAM_WAVE_MEAN_DIR, new Object[] { false, "chartWaveDirection",
				resourceBundle.getString("chart.shape.path.wave.direction") });
		pathSpecs.set(GridLocation.PARAM_WAVE_DIR_SW, new Object[] { false, "chartSwellDirection",
				resourceBundle.getString("chart.shape.path.swell.direction") });
		pathSpecs.set(GridLocation.PARAM_WAVE_DIR_SEA, new Object[] { false, "chartWindSeaDirection",
				resourceBundle.getString("chart.shape.path.windsea.direction") });

	}

	/**
	 * Maps a parameter id to its resource-bundle key for the series name; unknown ids share the
	 * default key.
	 */
	private String seriesNameKey(int id) {
		if (id == GridLocation.PARAM_TEMPERATURE) {
			return "chart.series.name.11_105_2";
		} else if (id == GridLocation.PARAM_PRESSURE) {
			return "chart.series.name.2_102_0";
		} else if (id == GridLocation.PARAM_WIND_GUST) {
			return "chart.series.name.32_105_10";
		} else if (id == GridLocation.PARAM_CURRENT_SPEED) {
			return "chart.series.name.current_speed";
		} else if (id == GridLocation.PARAM_WIND_SPEED) {
			return "chart.series.name.wind_speed";
		} else if (id == GridLocation.PARAM_WIND_DIRECTION) {
			return "chart.series.name.wind_direction";
		} else if (id == GridLocation.PARAM_WAVE_HS_SSW) {
			return "chart.series.name.100_102_0";
		} else if (id == GridLocation.PARAM_WAVE_HS_W) {
			return "chart.series.name.105_102_0";
		} else if (id == GridLocation.PARAM_WAVE_HS_SEA) {
			return "chart.series.name.102_102_0";
		} else if (id == GridLocation.PARAM_WAVE_MEAN_PERIOD) {
			return "chart.series.name.103_102_0";
		} else if (id == GridLocation.PARAM_WAVE_PERIOD_W) {
			return "chart.series.name.106_102_0";
		} else if (id == GridLocation.PARAM_WAVE_PERIOD_SEA) {
			return "chart.series.name.108_102_0";
		} else if (id == GridLocation.PARAM_VISIBILITY) {
			return "chart.series.name.18_200_0";
		} else {
			return "chart.series.name.default";
		}
	}

	/**
	 * @return the {@link MeteogramChart#chart} of this {@link MeteogramChart} object.
	 */
	public Node getChart() {
		return chart;
	}

	/**
	 * Hides each tracked node and pushes it onto the pool chosen by its user data; the nodes stay
	 * in chartPane. Nodes whose pool key has no entry are only dropped from their list and stay
	 * visible.
	 */
	public void recycleNodes() {
		for (Node rotatedIcon : rotatedIcons) {
			Stack<Node> pool = rotatedIconPools.get(rotatedIcon.getUserData());
			if (pool != null) {
				pool.push(rotatedIcon);
				rotatedIcon.setVisible(false);
			}
		}
		rotatedIcons.clear();

		for (Node icon : weatherIcons) {
			Stack<Node> pool = iconPools.get(icon.getUserData());
			if (pool != null) {
				pool.push(icon);
				icon.setVisible(false);
			}
		}
		weatherIcons.clear();

		for (Node icon : shipIcons) {
			shipIconPool.push(icon);
			icon.setVisible(false);
		}
		shipIcons.clear();

		for (SVGPath path : pathShapes) {
			Stack<SVGPath> pool = pathPools.get(path.getUserData());
			if (pool != null) {
				pool.push(path);
				path.setVisible(false);
			}
		}
		pathShapes.clear();

		// Circle markers go back to the selected or default pool according to the Boolean stored
		// at creation. Any other shape is removed from the pane instead of being pooled.
		for (Shape marker : markers) {
			if (marker instanceof Circle) {
				if ((Boolean) marker.getUserData()) {
					selectedMarkerPool.push((Circle) marker);
				} else {
					markerPool.push((Circle) marker);
				}
				marker.setVisible(false);
			} else {
				chartPane.getChildren().remove(marker);
			}
		}
		markers.clear();
	}

	@Override
	public abstract void run();

	public void refreshAxisTicks() {
		((TimeAxis) chart.getXAxis()).refreshTimeZone();
	}

	/**
	 * Refreshes the unit text after a formatter change, then schedules a full redraw by running
	 * this object on the FX thread.
	 */
	public void updateLabels() {
		firstLabel.setText("[" + formatter.getUnitLabel(parameterIds.get(0)) + "]");
		if (parameterIds.size() > 1) {
			secondLabel.setText("[" + formatter.getUnitLabel(parameterIds.get(1)) + "]");
		}
		if (parameterIds.size() > 2) {
			thirdLabel.setText("[" + formatter.getUnitLabel(parameterIds.get(2)) + "]");
		}
		Platform.runLater(this);
	}

	/**
	 * Sets the time axis to the first and last entry of times and caches the plot's left edge in
	 * plotOffsetX. The return value is the plot's right edge in the same coordinates.
	 */
	protected double updateAxisBounds() {
		Date first = new Date(times.get(0));
		Date last = new Date(times.get(times.size() - 1));
		((TimeAxis) chart.getXAxis()).setLowerBound(first);
		((TimeAxis) chart.getXAxis()).setUpperBound(last);
		plotOffsetX = getPlotStartX();
		return getPlotEndX();
	}

	/**
	 * The time marker is added only when firstStep is true. With filterActive, only parameters
	 * that GridLocation reports as interpolable are plotted.
	 */
	protected void plotTimeStep(Long time, ValueLoader valueLoader, boolean firstStep, int offset, Double extraValue) {
		if (firstStep) {
			addTimeMarker(time);
		}
		for (int i = 0; i < parameters.size(); i++) {
			Integer parameterId = parameters.get(i);
			if (GridLocation.isInterpolable(parameterId) || !filterActive) {
				// Wind direction's spec is the default for every parameter; only the three wave
				// direction ids replace it with their own arrow spec.
				Object[] pathSpec = (Object[]) pathSpecs.get(GridLocation.PARAM_WIND_DIRECTION);
				if (parameterId == GridLocation.PARAM_WAVE_MEAN_DIR || parameterId == GridLocation.PARAM_WAVE_DIR_SW || parameterId == GridLocation.PARAM_WAVE_DIR_SEA)
					pathSpec = (Object[]) pathSpecs.get(parameterId);
				Float parameterValue, windSpeedValue = null;
				// Parameter 101 takes its value from extraValue rather than from the loader; a
				// null extraValue skips it.
				if (parameterId == 101) {
					parameterValue = extraValue == null ? null : extraValue.floatValue();
				} else {
					parameterValue = WindMath.magnitudeAt(valueLoader.getValues(), parameterId);
					// Wind speed is read only for wind direction, because it picks the wind icon;
					// without a speed the direction is not drawn.
					if (parameterValue != null && parameterId == GridLocation.PARAM_WIND_DIRECTION) {
						windSpeedValue = WindMath.magnitudeAt(valueLoader.getValues(), GridLocation.PARAM_WIND_SPEED);
					}
				}
				if (parameterValue != null && (parameterId != GridLocation.PARAM_WIND_DIRECTION || windSpeedValue != null)) {
					plotValue(parameterValue, parameterId, valueLoader, new Date(time), plotOffsetX, pathSpec, offset,
							windSpeedValue);
				}
			}
		}
	}

	/**
	 * @param xValue
	 *            the time to add a time marker for.
	 */
	private void addTimeMarker(Long xValue) {
		Circle marker = null;
		// The selected time draws from a separate pool because a pooled marker keeps the style
		// class and Boolean user data set when it was created.
		Stack<Circle> pool = selectedTime.longValue() == xValue.longValue() ? selectedMarkerPool : markerPool;
		if (pool.size() > 0)
			marker = pool.pop();

		// New markers are added to chartPane once; reused ones are already there and are only
		// moved and shown.
		if (marker == null) {
			marker = new Circle(4);
			marker.getStyleClass().add(
					selectedTime.longValue() == xValue.longValue() ? "meteogramTimeSelected" : "meteogramTimeDefault");
			marker.setUserData(selectedTime.longValue() == xValue.longValue());
			chartPane.getChildren().add(marker);
		}
		// +1 nudges the circle right of the axis position, which is shifted into chartPane
		// coordinates by plotOffsetX.
		marker.setTranslateX(plotOffsetX + chart.getXAxis().getDisplayPosition(xValue) + 1);
		marker.setTranslateY(markerY);
		// The handler is replaced on every reuse, so a click always selects the marker's current
		// time. selectedTime must be non-null before this runs, because the comparisons above
		// unbox it.
		marker.setOnMouseReleased(new EventHandler() {

			@Override
			public void handle(Event event) {
				if (selectedTimeProperty != null)
					selectedTimeProperty.set(xValue);
			}
		});
		marker.setVisible(true);
		marker.toFront();
		markers.add(marker);
	}

	protected abstract void refreshData();

	/**
	 * Chooses how a value is drawn from its parameter id: wave directions become arrows, wind
	 * direction a rotated wind icon, weather a weather icon, 101 a ship icon, and everything else
	 * a line point. PARAM_NE draws nothing.
	 */
	protected void plotValue(Float parameterValue, Integer parameterId, ValueLoader loader, Date date, double plotOffsetX,
			Object[] pathSpec, int offset, Float windSpeedValue) {
		if (parameterId == GridLocation.PARAM_WAVE_MEAN_DIR || parameterId == GridLocation.PARAM_WAVE_DIR_SW || parameterId == GridLocation.PARAM_WAVE_DIR_SEA) {
			addPath(parameterValue, parameterId, loader, date, plotOffsetX, pathSpec);
		} else if (parameterId == GridLocation.PARAM_WIND_DIRECTION) {
			addRotatedIcon(WeatherFormatter.getWindIconFile(windSpeedValue.doubleValue()), parameterValue, date,
					plotOffsetX);
		} else if (parameterId == GridLocation.PARAM_WEATHER_WW) {
			addWeatherIcon(formatter.getWeatherIconNameFor(loader), date, plotOffsetX);
		} else if (parameterId == GridLocation.PARAM_NE) {
			// Nix
		} else if (parameterId == 101) {
			addShipIcon(parameterValue, date, plotOffsetX);
		} else {
			addDataPoint(parameterValue, parameterId, date, offset);
		}
	}

	/**
	 * Overwrites the point at offset when it exists, or appends otherwise, so a redraw reuses
	 * existing data points. An id missing from parameters falls back to series 0.
	 */
	public void addDataPoint(Float parameterValue, Integer parameterId, Date date, int offset) {
		long time = date.getTime();
		// The value is converted to display units before the pressure shift; a stored value that
		// displays as 1008 is plotted at 8.
		float value = formatter.toDisplayValue(parameterId, parameterValue);
		if (parameterId == GridLocation.PARAM_PRESSURE) {
			value -= SCALE_OFFSET;
		}
		ObservableList<XYChart.Data<Long, Number>> data = series.get(indexOfParameter(parameterId)).getData();
		if (data.size() <= offset) {
			data.add(new XYChart.Data<Long, Number>(time, value));
		} else {
			XYChart.Data<Long, Number> point = data.get(offset);
			point.setXValue(time);
			point.setYValue(value);
		}
	}

	private void addShipIcon(Float parameterValue, Date date, double plotOffsetX) {
		ImageView icon = null;
		Stack<Node> pool = shipIconPool;
		if (pool.size() > 0)
			icon = (ImageView) pool.pop();

		if (icon == null) {
			String ic = this.getClass().getResource("/de/lorveria/viewer/resources/images/gui/schiff.png").toString();
			Image image = new Image(ic);
			icon = new ImageView(image);
			icon.setFitWidth(20);
			icon.setFitHeight(20);
			icon.setUserData("ship");
			chartPane.getChildren().add(icon);
		}

		// The parameter value is used directly as the rotation angle in degrees.
		icon.rotateProperty().set(parameterValue);

		double w2 = icon.getBoundsInLocal().getWidth() / 2;
		double h2 = icon.getBoundsInLocal().getHeight() / 2;

		icon.setTranslateX(this.plotOffsetX + chart.getXAxis().getDisplayPosition(date.getTime()) - w2);
		// The expression works out to a fixed 10, so the ship icon's top sits 10 pixels below the
		// pane origin whatever its size.
		icon.setTranslateY(h2 + (-h2 + 10));

		icon.setVisible(true);
		icon.toFront();
		shipIcons.add(icon);
	}

	private void addRotatedIcon(String icon, Float rotate, Date date, double plotOffsetX) {
		ImageView ic = null;
		// The pool is keyed by the icon file name, which is also set as user data so recycleNodes
		// returns the node to the same pool.
		Stack<Node> pool = rotatedIconPools.get(icon);
		if (pool == null) {
			pool = new Stack<Node>();
			rotatedIconPools.put(icon, pool);
		}
		if (pool.size() > 0)
			ic = (ImageView) pool.pop();

		if (ic == null) {
			String iconResource = "/de/lorveria/viewer/resources/images/weather3/" + icon;
			String url = this.getClass().getResource(iconResource).toString();
			Image image = null;
			// This icon is loaded at 4×9 and is neither rotated nor placed like the others; all
			// other wind icons load at 7×18 and turn by the direction.
			if ("wind0.gif".equalsIgnoreCase(icon)) {
				image = new Image(url, 4, 9, true, true);
			} else {
				image = new Image(url, 7, 18, true, true);
			}
			ic = new ImageView(image);
			ic.setUserData(icon);
			chartPane.getChildren().add(ic);
		}

		if (!"wind0.gif".equalsIgnoreCase(icon))
			ic.rotateProperty().set(rotate);

		double w2 = ic.getBoundsInLocal().getWidth() / 2;
		double h2 = ic.getBoundsInLocal().getHeight() / 2;

		ic.setTranslateX(plotOffsetX + chart.getXAxis().getDisplayPosition(date.getTime()) - w2);
		// Subtracting the half height lifts the icon so its centre sits at y = 0; for an 18-pixel
		// icon, translateY is -9. The unrotated icon is moved 5 pixels lower.
		if (!"wind0.gif".equalsIgnoreCase(icon))
			ic.setTranslateY(h2 + -2 * h2);
		else
			ic.setTranslateY(h2 + -2 * h2 + 5);
		ic.setVisible(true);
		ic.toFront();
		rotatedIcons.add(ic);
	}

	/**
	 * Same pooling scheme as addRotatedIcon, keyed by the weather icon name from the formatter,
	 * with no rotation.
	 */
	private void addWeatherIcon(String icon, Date date, double plotOffsetX) {
		ImageView ic = null;
		Stack<Node> pool = iconPools.get(icon);
		if (pool == null) {
			pool = new Stack<Node>();
			iconPools.put(icon, pool);
		}
		if (pool.size() > 0)
			ic = (ImageView) pool.pop();

		if (ic == null) {
			String iconResource = "/de/lorveria/viewer/resources/images/weather3/" + icon;
			String url = this.getClass().getResource(iconResource).toString();
			Image image = new Image(url);
			ic = new ImageView(image);
			ic.setUserData(icon);
			chartPane.getChildren().add(ic);
		}

		double w2 = ic.getBoundsInLocal().getWidth() / 2;
		double h2 = ic.getBoundsInLocal().getHeight() / 2;

		ic.setTranslateX(plotOffsetX + chart.getXAxis().getDisplayPosition(date.getTime()) - w2);
		ic.setTranslateY(h2 + -2 * h2);
		ic.setVisible(true);
		ic.toFront();
		weatherIcons.add(ic);
	}

	private void addPath(Float parameterValue, Integer parameterId, ValueLoader loader, Date date, double plotOffsetX,
			Object[] pathSpec) {
		SVGPath shape = null;
		// Arrows sharing a spec array share a pool; the spec is also stored as user data so
		// recycleNodes finds that pool.
		Stack<SVGPath> pool = pathPools.get(pathSpec);
		if (pool == null) {
			pool = new Stack<SVGPath>();
			pathPools.put(pathSpec, pool);
		}
		if (pool.size() > 0)
			shape = pool.pop();

		if (shape == null) {
			shape = new SVGPath();
			shape.setUserData(pathSpec);
			shape.setContent((String) pathSpec[2]);
			shape.getStyleClass().add((String) pathSpec[1]);
			// Outline-only specs get no fill; their look comes from the stroke set below and the
			// style class.
			if (!((Boolean) pathSpec[0]))
				shape.fillProperty().setValue(null);
			chartPane.getChildren().add(shape);
		}

		shape.rotateProperty().set(parameterValue);

		// Stroke width comes from the matching wave height; if that height is missing the stroke
		// is left as is.
		Float width = null;
		if (parameterId == GridLocation.PARAM_WAVE_MEAN_DIR) {
			width = WindMath.magnitudeAt(loader.getValues(), GridLocation.PARAM_WAVE_HS_SSW);
		} else if (parameterId == GridLocation.PARAM_WAVE_DIR_SW) {
			width = WindMath.magnitudeAt(loader.getValues(), GridLocation.PARAM_WAVE_HS_W);
		} else if (parameterId == GridLocation.PARAM_WAVE_DIR_SEA) {
			width = WindMath.magnitudeAt(loader.getValues(), GridLocation.PARAM_WAVE_HS_SEA);
		}

		if (width != null) {
			// Truncates to three decimals and caps at 2: a height of 1.23456 gives 1234 / 1000 =
			// 1.234, and 3.5 gives 2.0.
			Float w2 = new Float(width * SCALE_OFFSET).longValue() / SCALE_OFFSET;
			shape.setStyle("-fx-stroke-width: " + Math.min(w2, 2.0) + ";");
		}

		double w2 = shape.getBoundsInLocal().getWidth() / 2;
		double h2 = shape.getBoundsInLocal().getHeight() / 2;

		shape.setTranslateX(plotOffsetX + chart.getXAxis().getDisplayPosition(date.getTime()) - w2);
		// Swell and wind-sea arrows sit lower: the offset works out to twice the half height, so a
		// 10-pixel-high arrow moves down 10.
		if (parameterId == GridLocation.PARAM_WAVE_DIR_SW || parameterId == GridLocation.PARAM_WAVE_DIR_SEA) {
			shape.setTranslateY(h2 + (-2 * h2 + 3 * h2));
		} else {
			shape.setTranslateY(h2 + -2 * h2);
		}
		shape.setVisible(true);
		pathShapes.add(shape);
	}

	/**
	 * Returns the position of the id in parameters. An id that is not listed returns 0, so its
	 * values land in the first series.
	 */
	private int indexOfParameter(Integer parameterId) {
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).intValue() == parameterId.intValue())
				return i;
		}
		return 0;
	}

	/**
	 * Both edges are read from the x axis layout, so they are valid only after the chart has been
	 * laid out.
	 */
	public double getPlotStartX() {
		return chart.getXAxis().getLayoutX();
	}

	public double getPlotEndX() {
		return chart.getXAxis().getLayoutX() + chart.getXAxis().getWidth();
	}

	/**
	 * Line chart that also draws, in the enclosing chartPane, a right-hand axis line, its major
	 * and minor tick marks and the second and third parameters' tick labels. Pooled lines and
	 * texts come from the enclosing class's linePool and textPool.
	 */
	class MeteogramLineChart<X, Y extends Number> extends LineChart<X, Y> {
		private static final int LABEL_SPACING = 35;
		private Line rightAxisLine;
		private ArrayList<Line> tickLines = new ArrayList<Line>();
		private ArrayList<Text> secondLabels = new ArrayList<Text>();
		private ArrayList<Text> thirdLabels = new ArrayList<Text>();

		/**
		 * @param xAxis
		 *            the x axis this Line Chart should use for the x values
		 * @param yAxis
		 *            the y axis this Line Chart should use for the y values
		 */
		public MeteogramLineChart(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis) {
			super(xAxis, yAxis);
		}

		/**
		 * Assumes chartPane's fourth child is a NumberAxis and fixes its preferred width at 30.
		 */
		protected void layoutAxes() {
			((NumberAxis) chartPane.getChildren().get(3)).setPrefWidth(30);

			// x positions of the plot's left and right edges
			X lowerValue = getXAxis().getValueForDisplay(0);
			// Converts the plot area's left and right ends into chartPane coordinates; maxX is
			// where the right axis and its ticks are drawn.
			X upperValue = getXAxis().getValueForDisplay(plotArea.getWidth());
			double minX = getXAxis().localToParent(getXAxis().getDisplayPosition(lowerValue), 0).getX();
			double maxX = getXAxis().localToParent(getXAxis().getDisplayPosition(upperValue), 0).getX();

			// The previous pass's ticks and labels are hidden and pooled first, so each pass
			// redraws them from the current tick marks.
			recycleTicks();

			double tickLength = getYAxis().getTickLength();
			double tickLabelGap = getYAxis().getTickLabelGap();
			Paint labelPaint = getYAxis().getTickLabelFill();
			Font labelFont = getYAxis().getTickLabelFont();

			// The first unit label is placed left of the left axis, past the tick gap, tick length
			// and a further 20 pixels.
			firstLabel.setLayoutX(minX - tickLabelGap - tickLength - 20);
			firstLabel.setLayoutY(0.5);
			firstLabel.setVisible(true);

			// The right axis line is created once and only moved on later passes; it spans the y
			// axis from 0 to the plot height.
			if (rightAxisLine == null) {
				rightAxisLine = new Line(maxX, getYAxis().localToParent(0, 0).getY(), maxX,
						getYAxis().localToParent(0, plotArea.getHeight()).getY());
				rightAxisLine.setLayoutX(0.5);
				rightAxisLine.setLayoutY(0.5);
				rightAxisLine.setStyle("-fx-stroke: derive(-fx-background,-20%)");
				chartPane.getChildren().add(rightAxisLine);
			} else {
				rightAxisLine.setStartX(maxX);
				rightAxisLine.setStartY(getYAxis().localToParent(0, 0).getY());
				rightAxisLine.setEndX(maxX);
				rightAxisLine.setEndY(getYAxis().localToParent(0, plotArea.getHeight()).getY());
			}

			if (parameterIds.size() > 1) {
				secondLabel.setLayoutX(maxX + tickLabelGap + tickLength);
				secondLabel.setLayoutY(0.5);
				secondLabel.setVisible(true);
			}
			if (parameterIds.size() > 2) {
				// The third scale sits LABEL_SPACING (35) pixels right of the second.
				thirdLabel.setLayoutX(maxX + tickLabelGap + tickLength + LABEL_SPACING);
				thirdLabel.setLayoutY(0.5);
				thirdLabel.setVisible(true);
			}

			Double lastY = null;
			NumberAxis yAxis = ((NumberAxis) getYAxis());
			int mc = yAxis.getMinorTickCount();
			double mcs = yAxis.getMinorTickLength();
			for (Iterator<Axis.TickMark<Y>> iMarks = getYAxis().getTickMarks().iterator(); iMarks.hasNext();) {
				Axis.TickMark<Y> iMark = iMarks.next();
				double y = getYAxis().localToParent(0, iMark.getPosition()).getY();

				Line line = null;
				if (linePool.size() > 0) {
					line = linePool.pop();
				}
				if (line == null) {
					line = new Line(maxX, y, maxX + tickLength, y);
					line.setStyle("-fx-stroke: derive(-fx-background,-20%)");
					line.setLayoutX(0.5);
					line.setLayoutY(0.5);
					chartPane.getChildren().add(line);
				} else {
					line.setStartX(maxX);
					line.setStartY(y);
					line.setEndX(maxX + tickLength);
					line.setEndY(y);
					line.setVisible(true);
				}
				tickLines.add(line);

				// Minor ticks fill the gap between this major tick and the previous one, so none
				// are drawn before the first. With 5 minor ticks, lastY 100 and y 50, they fall at
				// 90, 80, 70 and 60.
				if (lastY != null) {
					for (int i = 1; i < mc; i++) {
						double minorY = lastY + i * (y - lastY) / mc;
						line = null;
						if (linePool.size() > 0) {
							line = linePool.pop();
						}
						if (line == null) {
							line = new Line(maxX, minorY, maxX + mcs, minorY);
							line.setStyle("-fx-stroke: derive(-fx-background,-20%)");
							line.setLayoutX(0.5);
							line.setLayoutY(0.5);
							chartPane.getChildren().add(line);
						} else {
							line.setStartX(maxX);
							line.setStartY(minorY);
							line.setEndX(maxX + mcs);
							line.setEndY(minorY);
							line.setVisible(true);
						}
						tickLines.add(line);
					}
				}

				// The right-hand scales reuse the left axis tick positions, and each label formats
				// the same tick value in that parameter's units.
				if (parameterIds.size() > 1) {
					Text labelOne = createTickLabel(iMark, parameterIds.get(1), labelFont, labelPaint);
					labelOne.setLayoutX(maxX + tickLabelGap + tickLength);
					// A quarter of the font size moves the baseline down so the text roughly
					// centres on the tick.
					labelOne.setLayoutY(y + labelFont.getSize() / 4);
					secondLabels.add(labelOne);
				}
				if (parameterIds.size() > 2) {
					Text labelTwo = createTickLabel(iMark, parameterIds.get(2), labelFont, labelPaint);
					labelTwo.setLayoutX(maxX + tickLabelGap + tickLength + LABEL_SPACING);
					labelTwo.setLayoutY(y + labelFont.getSize() / 4);
					thirdLabels.add(labelTwo);
				}

				lastY = new Double(y);
			}

			updateLabelVisibility();
		}

		private void updateLabelVisibility() {

			if (parameterIds.size() > 2) {
			}
		}

		/**
		 * Returns lines and labels to the shared pools and hides them. Third-scale labels are
		 * handed back only when a third parameter exists.
		 */
		private void recycleTicks() {
			for (Line line : tickLines) {
				line.setVisible(false);
				linePool.push(line);
			}
			tickLines.clear();

			for (Text label : secondLabels) {
				label.setVisible(false);
				textPool.push(label);
			}
			secondLabels.clear();

			if (parameterIds.size() > 2) {
				for (Text label : thirdLabels) {
					label.setVisible(false);
					textPool.push(label);
				}
				thirdLabels.clear();
			}
		}

		/**
		 * Converts the tick value to stored units before formatting, adding SCALE_OFFSET back for
		 * pressure. Tick values must be Doubles, or the cast fails.
		 */
		protected Text createTickLabel(final Axis.TickMark<Y> tickMark, int parameterId, Font labelFont,
				Paint labelPaint) {
			Float parameterValue;
			String formatted = null;
			if (parameterId == GridLocation.PARAM_PRESSURE) {
				parameterValue = formatter.toStoredValue(GridLocation.PARAM_PRESSURE, ((Double) tickMark.getValue()).floatValue());
				parameterValue += SCALE_OFFSET;
				formatted = formatter.formatParameterValue(GridLocation.PARAM_PRESSURE, false, parameterValue);
			} else if ((parameterId == GridLocation.PARAM_WIND_SPEED || parameterId == GridLocation.PARAM_VISIBILITY)
					&& ((Double) tickMark.getValue()) < 0) {
				formatted = "";
			} else {
				parameterValue = formatter.toStoredValue(parameterId, ((Double) tickMark.getValue()).floatValue());
				formatted = formatter.formatParameterValue(parameterId, false, parameterValue);
			}

			Text label = null;
			if (textPool.size() > 0) {
				label = textPool.pop();
			}
			// A new label gets the y axis font and fill once; a pooled label keeps the font and
			// fill it was made with and only gets new text.
			if (label == null) {
				label = new Text(formatted);
				label.setFont(labelFont);
				label.setFill(labelPaint);
				chartPane.getChildren().add(label);
			} else {
				label.setText(formatted);
			}
			label.setVisible(true);
			return label;
		}
	}

}
