/*
 * Supplies the shared machinery for map overlays that draw weather and route data: a layer on/off
 * flag, canvas attachment and view transforms, image and text drawing onto a GraphicsContext,
 * route interpolation with dateline unwrapping, smoothed quadratic outlines, and pooled marker
 * nodes. Positions handed to the drawing and marker methods are already in pixels, with longitude
 * used as x and latitude as y. Subclasses implement clear, which moveTo calls. addCircle, addIcon
 * and removeMarker all work on overlayPane, which no constructor here assigns, so a subclass must
 * set it before placing markers. Images load from the classpath into a static cache shared by
 * every overlay.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.fx.components.panes.CanvasAnchorPane;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.css.CssMetaData;
import javafx.css.PseudoClass;
import javafx.css.Styleable;
import javafx.css.StyleableProperty;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.transform.Rotate;

/**
 * Overlay basis class for weatherdata with utility methods.
 */
public abstract class BaseOverlay implements LayerItem {

	/**
	 * Classpath folder for GUI icons; drawGuiIcon prefixes the icon name with it before resolving
	 * it through getClass().getResource.
	 */
	protected static final String imageRoot = "/de/lorveria/viewer/resources/images/gui/";
	/**
	 * Static and keyed by file, so it is shared by all overlays.
	 */
	private static HashMap<String, Image> imageCache = new HashMap<String, Image>(20);

	/**
	 * Flag read by isActive and written by setActive; a new overlay starts active.
	 */
	protected boolean visible = true;

	/**
	 * Pane that lookupStyle briefly adds probe nodes to and addImageView adds image views to.
	 */
	protected AnchorPane pane;
	/**
	 * Drawing methods take a GraphicsContext parameter also named context, which hides this field
	 * inside those methods.
	 */
	protected WeatherFormatter context;

	/**
	 * Set only by the six-argument constructor; null after the four-argument one, as is styles.
	 */
	protected Region2 listener;
	protected MapView projection;
	/**
	 * Replaced as a whole by either updateTransforms overload; empty until one of them runs.
	 */
	protected ArrayList<AffineTransform> transforms;
	protected String[] styles;
	/**
	 * Set by attachCanvas, either to the pane's shared canvas or to a fresh one.
	 */
	protected Canvas canvas;
	/**
	 * Parent of every pooled circle and toolbar; pooled nodes stay children of it even while
	 * parked.
	 */
	protected AnchorPane overlayPane;
	/**
	 * Every node handed out by addCircle or addIcon is appended here; removeMarker does not take
	 * it out again.
	 */
	protected ArrayList<Node> markers = new ArrayList<Node>();
	/**
	 * Read when a marker is placed, so changing it affects only markers placed afterwards; the
	 * listener added in the constructor changes nothing.
	 */
	protected SimpleBooleanProperty markersVisible = new SimpleBooleanProperty(true);
	/**
	 * Keyed by fill paint: removeMarker pushes by the circle's fill and addCircle pops by the
	 * requested fill, so a reused circle already has the right fill.
	 */
	protected HashMap<Paint, Stack<Circle>> circlePool;
	/**
	 * Keyed by icon name; the name is kept in each toolbar's userData so removeMarker can find the
	 * matching stack.
	 */
	protected HashMap<String, Stack<ToolBar>> toolBarPool;
	/**
	 * Per-instance cache for addIcon, separate from the static imageCache used by the drawing
	 * methods.
	 */
	protected HashMap<String, Image> icons;

	/**
	 * Added only when a toolbar is created, so changing it later does not restyle toolbars already
	 * in the pool.
	 */
	protected String barStyleClass;

	/**
	 * addIcon turns exactly one of these two on for each toolbar, depending on its background
	 * argument.
	 */
	private PseudoClass withBackgroundPseudo;
	private PseudoClass withoutBackgroundPseudo;

	public BaseOverlay(MapView projection, AnchorPane pane, Region2 listener, Locale locale, WeatherFormatter context, String[] styles) {

		// Delegating first builds the pools and pseudo-classes before listener and styles are
		// stored.
		this(projection, pane, locale, context);
		this.listener = listener;
		this.styles = styles;
	}

	/**
	 * Leaves listener, styles, canvas, overlayPane and barStyleClass null for the caller or
	 * subclass to fill in.
	 */
	public BaseOverlay(MapView projection, AnchorPane pane, Locale locale, WeatherFormatter context) {

		this.projection = projection;
		this.pane = pane;
		this.context = context;
		icons = new HashMap<String, Image>();
		circlePool = new HashMap<Paint, Stack<Circle>>();
		toolBarPool = new HashMap<String, Stack<ToolBar>>();

		// create the pseudo classes on initialization
		withBackgroundPseudo = PseudoClass.getPseudoClass("toolbarWithBackground");
		withoutBackgroundPseudo = PseudoClass.getPseudoClass("toolbarWithoutBackground");

		markersVisible.addListener((observable, oldValue, newValue) -> {
		});

		transforms = new ArrayList<AffineTransform>();
	}

	@Override
	public String getLayerName() {

		// The runtime subclass name, e.g. a subclass WindOverlay reports "WindOverlay".
		return getClass().getSimpleName();
	}

	/**
	 * nothing to do, dummy implementation
	 */
	@Override
	public void refresh() {

	}

	@Override
	public boolean isActive() {

		return visible;
	}

	@Override
	public void setActive(boolean visible) {

		this.visible = visible;
	}

	@Override
	public abstract void clear();

	@Override
	public void moveTo(double dx, double dy, boolean drag) {

		// The offsets and drag flag are ignored; the overlay is only cleared, and redrawing is
		// left to the subclass.
		clear();
	}

	protected void updateTransforms(GridDefinition def) {

		// Convert the full Grid into a view part
		GeoPosition p1 = new GeoPosition(def.getFirstLon(), def.getFirstLat() + (def.getRows() * def.getLatIncrement()), CoordinateType.LATLON);
		// Corners span rows and columns times the increments from the first point, e.g. first lon
		// 10, lat 40, 20 rows, 30 columns, both increments 0.5: p1 is (10, 50) and p2 is (25, 40).
		GeoPosition p2 = new GeoPosition(def.getFirstLon() + (def.getColumns() * def.getLonIncrement()), def.getFirstLat(), CoordinateType.LATLON);

		GeoPosition d1 = projection.toViewPart(p1);
		GeoPosition d2 = projection.toViewPart(p2);

		// The projection derives the transforms from the two view-part corners; the old list is
		// discarded, not appended to.
		transforms = projection.wrapTransforms(d1, d2);
	}

	/**
	 * Uses or attaches the pane's canvas (see attachCanvas) and resets the transforms to the
	 * unshifted view.
	 */
	protected void updateTransforms(Pane pane) {

		attachCanvas(pane);
		// A single identity transform, so code looping over transforms draws exactly once,
		// unshifted.
		transforms = new ArrayList<AffineTransform>();
		transforms.add(new AffineTransform());
	}

	/**
	 * Returns a value of a javaFX-style of a node: the node gets the style class, takes the scene's
	 * style sheets in the pane, and the value of the named CSS property is read once applied. Null
	 * when no style sheet sets the property (or the pane is not in a scene).
	 */
	@SuppressWarnings("unchecked")
	protected Object lookupStyle(Node node, String property, String styleClass) {

		Object value = null;

		// The class is taken off again afterwards, so a probe node reused for several classes
		// reads each class on its own.
		boolean added = !node.getStyleClass().contains(styleClass);
		if (added) node.getStyleClass().add(styleClass);

		// The node must be in the scene graph for applyCss to resolve the scene's style sheets; it
		// is removed again below, leaving the pane's children as they were.
		pane.getChildren().add(node);

		node.applyCss();
		// property is matched against the CSS name, e.g. "-fx-font-size", not the Java property
		// name.
		for (CssMetaData<? extends Styleable, ?> meta : node.getCssMetaData()) {

			if (property.equals(meta.getProperty())) {

				StyleableProperty<?> prop = ((CssMetaData<Node, ?>) meta).getStyleableProperty(node);
				// Sizes come as Double, -fx-font as a Font and paints as a Paint.
				if (prop != null && prop.getStyleOrigin() != null) {

					// A null origin means no style set the value, which is why defaults come back
					// as null rather than as the initial value.
					value = prop.getValue();
				}
			}
		}
		pane.getChildren().remove(node);
		if (added) node.getStyleClass().remove(styleClass);

		return value;
	}

	private ImageView addImageView(GeoPosition p, String file, String index, boolean right, Double angle, double xShift, double yShift) {

		try {

			Image img = imageCache.get(file);
			if (img == null) {

				// getResource returns null for a missing file, so toString throws; the catch below
				// logs it, nothing is cached, and the next call tries again.
				String path = getClass().getResource(file).toString();

				img = new Image(path);
				imageCache.put(file, img);
			}

			ImageView v = new ImageView();
			v.setImage(img);

			if (angle != null) {

				// The pivot is (xShift, yShift) inside the image, and the negative layout offset
				// moves that pivot onto the translate position, so the image turns around p.
				Rotate ang = new Rotate(angle, xShift, yShift);
				v.getTransforms().add(ang);
				v.setLayoutX(-xShift);
				v.setLayoutY(-yShift);
			}

			// Right alignment puts the image's right edge on p, e.g. width 32 at x 100 gives
			// translateX 68.
			if (right) v.setTranslateX(p.getLongitude() - (img.getWidth()));
			else v.setTranslateX(p.getLongitude());

			v.setTranslateY(p.getLatitude());

			pane.getChildren().add(v);

			return v;
		}
		catch (Exception e) {

			LogDispatcher.getInstance().log("Loading image '" + index + "': " + e.getMessage(), LogLevel.ERROR);
			return null;
		}
	}

	protected void drawWeatherIcon(GraphicsContext context, GeoPosition p, String index, boolean right, Double angle, double xShift, double yShift) {

		// index is both the file name in the weather folder and the name shown in the error log.
		drawImage(context, p, "/de/lorveria/viewer/resources/images/weather3/" + index, index, right, angle, xShift, yShift);
	}

	protected void drawGuiIcon(GraphicsContext context, GeoPosition p, String index, Double angle, double xShift, double yShift) {

		// GUI icons are never right-aligned.
		drawImage(context, p, imageRoot + index, index, false, angle, xShift, yShift);
	}

	protected void drawImage(GraphicsContext context, GeoPosition p, String file, String index, boolean right, Double angle, double xShift, double yShift) {

		try {

			Image img = imageCache.get(file);
			if (img == null) {

				String path = getClass().getResource(file).toString();

				img = new Image(path);
				imageCache.put(file, img);
			}

			double imgX = 0, imgY = 0;

			imgY = p.getLatitude() - yShift;
			// e.g. p (100, 50), shifts (8, 8), width 32: right gives (60, 42), otherwise (92, 42);
			// the rotation pivot below is then (68, 50) or exactly p.
			if (right) imgX = p.getLongitude() - xShift - img.getWidth();
			else imgX = p.getLongitude() - xShift;

			// setTransform below replaces the context's transform instead of composing with it, so
			// save and restore keep the rotation from leaking into later drawing.
			context.save();

			if (angle != null) {

				Rotate r = new Rotate(angle, imgX + xShift, imgY + yShift);
				context.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
			}

			// Alignment is already folded into imgX, so both branches draw with the same call.
			if (right) context.drawImage(img, imgX, imgY);
			else context.drawImage(img, imgX, imgY);

			context.restore();
		}
		catch (Exception e) {

			LogDispatcher.getInstance().log("Loading image '" + index + "': " + e.getMessage(), LogLevel.ERROR);
		}
	}

	protected Label createLabel(GeoPosition p, Float value, String text, String style, Double threshold, String thresholdStyle) {

		Label label = new Label(text);

		// The threshold style replaces the normal style rather than adding to it, e.g. value 25
		// with threshold 20; value is unboxed here, so it must be non-null whenever both threshold
		// arguments are given.
		if (threshold != null && thresholdStyle != null && value >= threshold) {

			label.getStyleClass().add(thresholdStyle);
		}else{

			
			label.getStyleClass().add(style);
		}

		// The label is positioned but not added to any pane; the caller must add it.
		label.setLayoutX(p.getLongitude());
		label.setLayoutY(p.getLatitude());

		return label;
	}

	protected void drawText(GraphicsContext context, GeoPosition p, String text, double xOffset, double yOffset) {

	    // Drawn with the context's current fill, font and text baseline.
	    context.fillText(text, p.getLongitude()+xOffset, p.getLatitude()+yOffset);
	}

	protected void drawTextWithBackground(GraphicsContext context, GeoPosition p, String text, double xOffset, double yOffset, boolean withBack, double backWidth) {
		
		if (withBack) {

		    final double borderSpace = 3;
		    double fontSize = context.getFont().getSize();

		    // With font size 12, p (100, 50) and no offsets the box starts at (94, 36) and is 18
		    // high, so it runs from y 36 to 54 around the baseline at 50.
		    context.fillRoundRect(p.getLongitude()+xOffset-(0.5 * fontSize), p.getLatitude()+yOffset-fontSize-2, backWidth, fontSize + 2 * borderSpace, 8, 8);
		}
		
	    // The text is stroked with the current stroke, not filled, so it reads against the box
	    // drawn in the fill colour.
	    context.strokeText(text, p.getLongitude()+xOffset, p.getLatitude()+yOffset);
	}
	
	public void drawRoute(GraphicsContext context, double dx, Waypoint p1, Waypoint p2) {

		ArrayList<GeoPosition> pos = new ArrayList<GeoPosition>();

		// The leg type of the first waypoint decides how the leg is interpolated.
		ArrayList<GeoPosition> w = projection.interpolate(p1.getCoordinate(), p2.getCoordinate(), p1.getLegType());

		// Find the longitude bounds
		Double minLon = null;
		Double maxLon = null;
		for (GeoPosition z : w) {

			if (minLon == null || minLon > z.getLongitude()) {

				minLon = z.getLongitude();
			}

			if (maxLon == null || maxLon < z.getLongitude()) {

				maxLon = z.getLongitude();
			}
		}

		// Shift coordinates by 360 degrees to revert the dateline shift done in map
		// generation (This should ensure that data is not broken by dateline)
		for (GeoPosition z : w) {

			// Points more than 180 degrees east of the westernmost point move one turn west, e.g.
			// minLon -179 turns 179 into -181, keeping the leg continuous.
			if (z.getLongitude() > minLon + 180) {

				pos.add(new GeoPosition(z.getLongitude() - 360, z.getLatitude(), z.getKind()));
			}
			else {

				pos.add(new GeoPosition(z.getLongitude(), z.getLatitude(), z.getKind()));
			}
		}

		Polygon pp = projection.toPolygon(pos);

		Polygon Pol = new Polygon();
		for (int i = 0; i < pp.npoints; i++) {

			// Polygon holds ints, so the cast drops snapToPixel's 0.5 again, e.g. 12.7 plus dx 3
			// gives 15.7, then 15.5, then 15.
			Pol.addPoint((int) snapToPixel(pp.xpoints[i] + dx), (int) snapToPixel(pp.ypoints[i]));
		}

		// Left open; like drawPolygonPath, this only builds the path, so the caller strokes it
		// afterwards.
		drawPolygonPath(Pol, context, false);
	}

	protected void drawPolygon(Polygon points, GraphicsContext context) {

		drawPolygonPath(points, context, true);
	}

	protected void drawPolygonPath(Polygon points, GraphicsContext context, boolean close) {

		// Draw polygon outline
		context.beginPath();

		// The loop starts at index 0 as well, so the first lineTo repeats the start point.
		context.moveTo(points.xpoints[0], points.ypoints[0]);
		for (int i = 0; i < points.npoints; i++) {

			context.lineTo(points.xpoints[i], points.ypoints[i]);
		}

		// Only builds the path; nothing is stroked or filled here, so the caller must do that
		// after this returns.
		if (close) {

			context.closePath();
		}
	}

	protected Path2D.Double toSmoothPath(javafx.scene.shape.Polygon p, Graphics2D g2, int samples, boolean drawFirst) {

		// getPoints is flat x0, y0, x1, y1 and so on; samples is the number of points used, so the
		// list needs at least 2 * samples values.
		return toSmoothPath(p.getPoints(), g2, samples, drawFirst);
	}

	protected void drawSmoothPath(javafx.scene.shape.Polygon p, GraphicsContext context, int samples, boolean drawFirst) {

		drawSmoothPath(p.getPoints(), context, samples, drawFirst);
	}

	protected void addSmoothPath(javafx.scene.shape.Polygon p, Path path, int samples, boolean drawFirst) {

		addSmoothPath(p.getPoints(), path, samples, drawFirst);
	}

	protected void addSmoothPath(Polyline p, Path path, int samples, boolean drawFirst) {

		addSmoothPath(p.getPoints(), path, samples, drawFirst);
	}

	protected Path2D.Double toSmoothPath(Polyline p, Graphics2D g2, int samples, boolean drawFirst) {

		return toSmoothPath(p.getPoints(), g2, samples, drawFirst);
	}

	protected void drawSmoothPath(Polyline p, GraphicsContext context, int samples, boolean drawFirst) {

		drawSmoothPath(p.getPoints(), context, samples, drawFirst);
	}

	private Path2D.Double toSmoothPath(ObservableList<Double> p, Graphics2D g2, int samples, boolean drawFirst) {

		Path2D.Double path = new Path2D.Double();

		if (drawFirst) {

			// A closed curve starts at the midpoint of the last and first points, e.g. A (0, 0), B
			// (10, 0), C (10, 10) starts at (5, 5).
			path.moveTo((p.get(0) + p.get((2 * samples) - 2)) / 2, (p.get(1) + p.get((2 * samples) - 1)) / 2);
		}
		else {

			path.moveTo(p.get(0), p.get(1));
		}

		for (int i = 0; i < samples - 1; i++) {

			// Each point is a control point and the curve passes through midpoints of neighbours:
			// with A, B, C it reaches (5, 0) via A, then (10, 5) via B; an open path ends there,
			// not at C.
			path.quadTo(p.get(2 * i), p.get((2 * i) + 1), (p.get(2 * i) + p.get((2 * i) + 2)) / 2, (p.get((2 * i) + 1) + p.get((2 * i) + 3)) / 2);
		}

		if (drawFirst) {

			int N = 2 * (samples - 1);
			// Closing uses the last point as control and returns to the starting midpoint, (5, 5)
			// via C in the example.
			path.quadTo(p.get(N), p.get(N + 1), (p.get(0) + p.get(N)) / 2, (p.get(1) + p.get(N + 1)) / 2);
		}

		return path;
	}

	private void drawSmoothPath(ObservableList<Double> p, GraphicsContext context, int samples, boolean drawFirst) {

		// Starts a new path and draws nothing itself; the caller strokes or fills it.
		context.beginPath();

		// Start the path
		if (drawFirst) {

			context.moveTo((p.get(0) + p.get((2 * samples) - 2)) / 2, (p.get(1) + p.get((2 * samples) - 1)) / 2);
		}
		else {

			context.moveTo(p.get(0), p.get(1));
		}

		for (int i = 0; i < samples - 1; i++) {

			context.quadraticCurveTo(p.get(2 * i), p.get((2 * i) + 1), (p.get(2 * i) + p.get((2 * i) + 2)) / 2, (p.get((2 * i) + 1) + p.get((2 * i) + 3)) / 2);
		}

		// and close it
		if (drawFirst) {

			int N = 2 * (samples - 1);
			context.quadraticCurveTo(p.get(N), p.get(N + 1), (p.get(0) + p.get(N)) / 2, (p.get(1) + p.get(N + 1)) / 2);
		}
	}

	/**
	 * Elements are appended to whatever the Path holds already, so repeated calls add further
	 * subpaths to the same shape.
	 */
	private void addSmoothPath(ObservableList<Double> p, Path path, int samples, boolean drawFirst) {

		// Start the path
		if (drawFirst) {

			javafx.scene.shape.MoveTo moveTo = new MoveTo();
			moveTo.setX((p.get(0) + p.get((2 * samples) - 2)) / 2);
			moveTo.setY((p.get(1) + p.get((2 * samples) - 1)) / 2);
			path.getElements().add(moveTo);
		}
		else {

			javafx.scene.shape.MoveTo moveTo = new MoveTo();
			moveTo.setX(p.get(0));
			moveTo.setY(p.get(1));
			path.getElements().add(moveTo);
		}

		for (int i = 0; i < samples - 1; i++) {

			QuadCurveTo quadTo = new QuadCurveTo();
			quadTo.setControlX(p.get(2 * i));
			quadTo.setControlY(p.get((2 * i) + 1));
			quadTo.setX((p.get(2 * i) + p.get((2 * i) + 2)) / 2);
			quadTo.setY((p.get((2 * i) + 1) + p.get((2 * i) + 3)) / 2);
			path.getElements().add(quadTo);
		}

		// and close it
		if (drawFirst) {

			int N = 2 * (samples - 1);
			QuadCurveTo quadTo = new QuadCurveTo();
			quadTo.setControlX(p.get(N));
			quadTo.setControlY(p.get(N + 1));
			quadTo.setX((p.get(0) + p.get(N)) / 2);
			quadTo.setY((p.get(1) + p.get(N + 1)) / 2);
			path.getElements().add(quadTo);
		}
	}

	@Override
	public boolean isVisible() {

		// Returns false regardless of the visible flag; the flag is reported by isActive.
		return false;
	}

	/**
	 * Truncates a coordinate to a whole pixel and adds 0.5, so that it lies on the pixel's center.
	 * 
	 * @param value
	 * @return the truncated coordinate+0.5 (as a double)
	 */
	protected double snapToPixel(double value) {

		// The int cast truncates toward zero, so -2.7 gives -1.5, not -2.5, and values outside the
		// int range clamp to its limits.
		return Math.floor(((int) value)) + 0.5;
	}

	/**
	 * Uses the existing canvas of the passed in pane or attaches a new one.
	 */
	protected void attachCanvas(Pane overlayPane) {

		// A CanvasAnchorPane keeps one canvas that every overlay attached to that pane shares; it
		// is created only when the pane has none.
		if (overlayPane instanceof CanvasAnchorPane) {

			CanvasAnchorPane waveOverlayPane = (CanvasAnchorPane) overlayPane;
			canvas = waveOverlayPane.getCanvas();

			if (canvas == null) {

				canvas = new Canvas();
				// The size is taken once from the pane and does not follow later resizing.
				canvas.setWidth(overlayPane.getWidth());
				canvas.setHeight(overlayPane.getHeight());

				waveOverlayPane.getChildren().add(canvas);
				waveOverlayPane.setCanvas(canvas);
			}
		}
		else {

			// Only removes the previous canvas from this pane; a canvas left in another pane stays
			// there.
			if (canvas != null) overlayPane.getChildren().remove(canvas);

			canvas = new Canvas();
			canvas.setWidth(overlayPane.getWidth());
			canvas.setHeight(overlayPane.getHeight());
			overlayPane.getChildren().add(canvas);
		}
	}

	protected ArrayList<GeoPosition> getRouteCoordinates(Route r) {

		ArrayList<GeoPosition> result = new ArrayList<GeoPosition>();

		// A null route, or one with a single waypoint, yields an empty list.
		if (r != null) {

			Waypoint lastPoint = null;

			for (Waypoint p1 : r.getList()) {

				ArrayList<GeoPosition> pos = new ArrayList<GeoPosition>();

				if (lastPoint != null) {

					ArrayList<GeoPosition> w = projection.interpolate(lastPoint.getCoordinate(), p1.getCoordinate(), lastPoint.getLegType());

					// Find the longitude bounds
					Double minLon = null;
					Double maxLon = null;
					for (GeoPosition z : w) {

						if (minLon == null || minLon > z.getLongitude()) {

							minLon = z.getLongitude();
						}

						if (maxLon == null || maxLon < z.getLongitude()) {

							maxLon = z.getLongitude();
						}
					}

					// Shift coordinates by 360 degrees to revert the dateline shift done in map
					// generation (This should ensure that data is not broken by dateline)
					for (GeoPosition z : w) {

						// Each leg is unwrapped against its own westernmost point, not the whole
						// route's.
						if (z.getLongitude() > minLon + 180) {

							result.add(new GeoPosition(z.getLongitude() - 360, z.getLatitude(), z.getKind()));
						}
						else {

							result.add(new GeoPosition(z.getLongitude(), z.getLatitude(), z.getKind()));
						}
					}
				}

				// Remembered after each waypoint, so the first one only sets the start of the
				// first leg.
				lastPoint = p1;
			}
		}

		return result;
	}

	/**
	 * Returns the closed outline of the bounding box of the points, or null if there are none.
	 */
	protected ArrayList<GeoPosition> getBoundingBox(ArrayList<GeoPosition> points) {

		Double minLon = null;
		Double maxLon = null;
		Double minLat = null;
		Double maxLat = null;
		for (GeoPosition z : points) {

			if (minLon == null || minLon > z.getLongitude()) {

				minLon = z.getLongitude();
			}

			if (maxLon == null || maxLon < z.getLongitude()) {

				maxLon = z.getLongitude();
			}

			if (minLat == null || minLat > z.getLatitude()) {

				minLat = z.getLatitude();
			}

			if (maxLat == null || maxLat < z.getLatitude()) {

				maxLat = z.getLatitude();
			}
		}

		// e.g. points (10, 40) and (20, 50) give the ring (10, 50), (20, 50), (20, 40), (10, 40),
		// (10, 50), five points with the first repeated to close it.
		if (minLon != null && minLat != null && maxLon != null && maxLat != null) {

			GeoPosition leftBottom = new GeoPosition(minLon, maxLat, CoordinateType.LATLON);
			GeoPosition rightTop = new GeoPosition(maxLon, minLat, CoordinateType.LATLON);

			ArrayList<GeoPosition> k = new ArrayList<GeoPosition>();

			k.add(new GeoPosition(leftBottom.getLongitude(), leftBottom.getLatitude(), CoordinateType.LATLON));
			k.add(new GeoPosition(rightTop.getLongitude(), leftBottom.getLatitude(), CoordinateType.LATLON));
			k.add(new GeoPosition(rightTop.getLongitude(), rightTop.getLatitude(), CoordinateType.LATLON));
			k.add(new GeoPosition(leftBottom.getLongitude(), rightTop.getLatitude(), CoordinateType.LATLON));
			k.add(new GeoPosition(leftBottom.getLongitude(), leftBottom.getLatitude(), CoordinateType.LATLON));

			return k;
		}
		else {

			return null;
		}
	}

	public void setMarkersVisible(boolean value) {

		// Markers already placed keep their current visibility.
		markersVisible.set(value);
	}

	/**
	 * marker-methods with pooling
	 */
	protected void addCircle(Object source, GeoPosition p, Paint fillColor, Paint strokeColor, int radius) {

		// check for existing circle
		Stack<Circle> stack = circlePool.get(fillColor);
		if (stack == null) {

			stack = new Stack<Circle>();
			circlePool.put(fillColor, stack);
		}

		Circle circle = null;
		if (stack.size() > 0) {

			// The most recently parked circle is reused first.
			circle = stack.pop();
		}

		// none found, create new one
		if (circle == null) {

			circle = new Circle(radius);
			circle.setFill(fillColor);
			circle.setStroke(strokeColor);

			// Only new circles are added; reused ones are still children of overlayPane from when
			// they were created.
			overlayPane.getChildren().add(circle);
		}

		// Radius and stroke are reset on every call, since a reused circle may carry values from
		// its last use.
		circle.setRadius(radius);
		circle.setStroke(strokeColor);
		circle.setLayoutX(p.getLongitude());
		circle.setLayoutY(p.getLatitude());
		circle.setUserData(source);
		circle.setVisible(markersVisible.get());

		// Bring above the other nodes.
		circle.toFront();

		markers.add(circle);
	}

	protected void addIcon(Object source, GeoPosition p, String icon, Integer size, int xOffset, int yOffset, Double rotation) {

		addIcon(source, p, icon, size, xOffset, yOffset, rotation, false);
	}

	protected void addIcon(Object source, GeoPosition p, String icon, Integer size, int xOffset, int yOffset, Double rotation, boolean background) {

		if (icons.get(icon) == null) {

			// Unlike drawImage, nothing catches a failure here, so a missing icon throws out of
			// this method.
			Image img = new Image(getClass().getResource("/de/lorveria/viewer/resources/images/gui/" + icon).toString());

			icons.put(icon, img);
		}

		Image img = icons.get(icon);

		Stack<ToolBar> stack = toolBarPool.get(icon);
		if (stack == null) {

			stack = new Stack<ToolBar>();
			toolBarPool.put(icon, stack);
		}

		ToolBar toolBar = null;
		if (stack.size() > 0) {

			toolBar = stack.pop();
		}

		// none found, create new one
		if (toolBar == null) {

			ImageView imgView = new ImageView(img);

			if (size != null) {

				// The size applies only when a toolbar is created, so a reused toolbar keeps the
				// size it was first built with.
				imgView.setFitHeight(size);
				imgView.setFitWidth(size);
			}

			toolBar = new ToolBar(imgView);
			toolBar.getStyleClass().add(barStyleClass);

			overlayPane.getChildren().add(toolBar);
		}

		// The source goes on the image view, item 0, while the toolbar itself carries the icon
		// name for removeMarker.
		toolBar.getItems().get(0).setUserData(source);
		toolBar.setUserData(icon);
		toolBar.setLayoutX(p.getLongitude() - xOffset);
		toolBar.setLayoutY(p.getLatitude() - yOffset);
		toolBar.setVisible(markersVisible.get());

		// Rotation is only ever set, never reset, so a reused toolbar keeps its old rotation when
		// null is passed.
		if (rotation != null) {

			toolBar.setRotate(rotation);
		}

		toolBar.pseudoClassStateChanged(withBackgroundPseudo, background);
		toolBar.pseudoClassStateChanged(withoutBackgroundPseudo, !background);

		// Bring above the other nodes.
		toolBar.toFront();

		markers.add(toolBar);
	}

	protected void removeMarker(Node n) {

		if (n instanceof Circle) {

			Circle circle = (Circle) n;
			Paint fill = circle.getFill();

			// add to pool, move offscreen
			circlePool.get(fill).push(circle);
			// Parked nodes stay in overlayPane, hidden and moved to x -100, until addCircle or
			// addIcon reuses them.
			circle.setLayoutX(-100);
			circle.setVisible(false);
		}
		else if (n instanceof ToolBar) {

			ToolBar toolBar = (ToolBar) n;
			// The icon name stored by addIcon picks the stack to return the toolbar to.
			String key = (String) toolBar.getUserData();

			// add to pool, move offscreen
			toolBarPool.get(key).push(toolBar);
			toolBar.setLayoutX(-100);
			toolBar.setVisible(false);
		}
		else {

			// node not known to pool, remove from pane
			overlayPane.getChildren().remove(n);
		}
	}
}
