/*
 * Draws the live position icon and, while a voyage is being edited, a preview of the chosen point
 * with its course and distance. The constructor reads line, label offset and font styles from
 * styles[0], a bar style class from styles[1] and an optional divider style from styles[2]. clear
 * rebuilds the position icons, then runs at most one of three preview cases: adding waypoints or
 * starting a voyage, a preview voyage with no waypoint, or a preview voyage with one waypoint.
 * updateMarkers repositions existing icons for a position property instead of rebuilding them.
 * Each drawing is repeated for every transform the projection's wrapTransforms returns.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.MainApplicationController.WeatherTabMode;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

public class VoyageOverlay extends BaseOverlay {

	private GeodesyCalculator geodesy = new GeodesyCalculator();

	/**
	 * Shared by distance and course output; applyPattern switches its pattern before each format
	 * call, so each format must follow its own applyPattern.
	 */
	private DecimalFormat numberFormat;

	private SimpleObjectProperty<GeoPosition> position;
	private Image icon;
	/**
	 * The point being previewed; when null, no preview label or leg is drawn.
	 */
	private SimpleObjectProperty<GeoPosition> previewPosition;
	private ObjectProperty<Waypoint> selectedWaypoint;
	private ObjectProperty<Voyage> voyage;
	private ResourceBundle bundle;
	private ObjectProperty<WeatherTabMode> mode;
	private ObjectProperty<Voyage> previewVoyage;
	private Object fill;
	private Object stroke;
	private Object strokeWidth;
	private Object translateX;
	private Object translateY;
	private Object font;
	private Object dividerStroke;
	private Object dividerStrokeWidth;
	private Color voyageColor;
	/**
	 * True in multi-point mode; selects the marker icon, its size and its anchor offsets
	 * everywhere below.
	 */
	private boolean markerMode = false;
	
	public VoyageOverlay(MapView map, SimpleObjectProperty<GeoPosition> position, ObjectProperty<Voyage> voyage,
			ObjectProperty<Waypoint> selectedWaypoint, SimpleObjectProperty<GeoPosition> previewPosition,
			ObjectProperty<WeatherTabMode> mode, ObjectProperty<Voyage> previewVoyage, AnchorPane pane, AnchorPane overlayPane,
			Locale locale, WeatherFormatter formatter, ResourceBundle bundle, String[] styles) {
		super(map, pane, null, locale, formatter, styles);
		this.position = position;
		this.selectedWaypoint = selectedWaypoint;
		this.voyage = voyage;
		this.previewPosition = previewPosition;
		this.mode = mode;
		this.previewVoyage = previewVoyage;
		this.bundle = bundle;
		this.overlayPane = overlayPane;

		markerMode = AppSettings.getInstance().isMultiPoint();
		
		String strImage = getClass().getResource("/de/lorveria/viewer/resources/images/gui/icon_anemometer.png")
				.toString();
		
		if (markerMode) {
			strImage = getClass().getResource("/de/lorveria/viewer/resources/images/gui/Marker A.png").toString();
		}
		
		this.icon = new Image(strImage);
		// The cast assumes the locale's number format is a DecimalFormat; any other kind throws
		// ClassCastException.
		this.numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);

		Label fontLabel = new Label();
		Polygon polygon = new Polygon();

		stroke = lookupStyle(polygon, "-fx-stroke", styles[0]);
		strokeWidth = lookupStyle(polygon, "-fx-stroke-width", styles[0]);
		fill = lookupStyle(polygon, "-fx-fill", styles[0]);
		translateX = lookupStyle(polygon, "-fx-translate-x", styles[0]);
		translateY = lookupStyle(polygon, "-fx-translate-y", styles[0]);
		font = lookupStyle(fontLabel, "-fx-font", styles[0]);

		barStyleClass = styles[1];
		// Without a third style, dividerStroke and dividerStrokeWidth stay null.
		if (styles.length > 2) {
			dividerStroke = lookupStyle(polygon, "-fx-stroke", styles[2]);
			dividerStrokeWidth = lookupStyle(polygon, "-fx-stroke-width", styles[2]);
		}

		// Color.web throws IllegalArgumentException if the bundle value is not a readable colour,
		// which fails construction.
		voyageColor = Color.web(bundle.getString("voyage.color.0"));

	}

	@Override
	public void clear() {
		
		attachCanvas(pane);
		
		// All icons are removed and recreated on each clear, whereas updateMarkers reuses them.
		for (Node node : markers) {
			removeMarker(node);
		}
		markers.clear();
		
		final GraphicsContext gc = canvas.getGraphicsContext2D();

		gc.setStroke((Color) stroke);
		gc.setLineWidth((Double) strokeWidth);

		gc.setFont(((Font) font));
		
		GeoPosition pos = null;
		// Both arguments to wrapTransforms are the same view point, so each returned transform is
		// one shifted copy of the position; only its X translation is used.
		if (this.position.getValue() != null) {
			pos = this.projection.toViewPart(position.getValue());
			GeoPosition c = this.projection.toViewPart(this.position.getValue());

			transforms = projection.wrapTransforms(pos, c);

			for (int k = 0; k < transforms.size(); k++) {
				AffineTransform transform = transforms.get(k);
				double x = transform.getTranslateX();

				GeoPosition cv = this.projection.toViewPart(this.position.getValue());
				cv = new GeoPosition(cv.getLongitude() + x, cv.getLatitude(), cv.getKind());
				
				
				// The last two numbers match the offsets updateMarkers subtracts when it moves an
				// icon: 11 and 21 for the marker, 5 and 17 for the anemometer.
				if (markerMode) {
					this.addIcon(position, cv, "Marker A.png", 30, 11, 21, null, true);
				}
				else {
					this.addIcon(position, cv, "icon_anemometer.png", 24, 5, 17, null);
				}


			}
		}

		// Waypoint editing takes priority; the preview-voyage cases run only when the mode is
		// neither ADD_WPS nor NEW_VOYAGE.
		if (this.mode != null && this.mode.get() != null && (this.mode.get() == WeatherTabMode.ADD_WPS
				|| this.mode.get() == WeatherTabMode.NEW_VOYAGE)) {

			GeoPosition pointPosition = previewPosition.get();
			@SuppressWarnings("unused")
			double approximation = 0;
			@SuppressWarnings("unused")
			double distance = 0;

			@SuppressWarnings("unused")
			String routeApproxValue = null;
			@SuppressWarnings("unused")
			String routeDistanceText = null;
			String labelText = null;
			if (pointPosition != null) {
				GeoPosition c = this.projection.toViewPart(pointPosition);

				transforms = projection.wrapTransforms(c, c);

				for (int k = 0; k < transforms.size(); k++) {

					AffineTransform transform = transforms.get(k);
					double x = transform.getTranslateX();
					String posText = this.context.formatPosition(pointPosition);

					// course and distance from the selected waypoint
					if (this.selectedWaypoint.get() != null) {
						// Any exception from the geodesy calls or bundle lookups is discarded, and
						// labelText stays null, so only the position line is drawn.
						try {
							distance = geodesy.distance(this.selectedWaypoint.get().getCoordinate(), pointPosition,
									this.selectedWaypoint.get().getLegType());
							numberFormat.applyPattern(bundle.getString("others.sm.pattern"));
							routeDistanceText = numberFormat.format(distance) + " " + bundle.getString("others.sm");

							// The bearing is converted from radians to degrees, and negative
							// values are wrapped into 0–360. For example, −0.5 rad gives −28.65°,
							// which is shown as 331.35°.
							approximation = geodesy.bearing(this.selectedWaypoint.get().getCoordinate(), pointPosition,
									this.selectedWaypoint.get().getLegType()) * (180 / Math.PI);
							numberFormat.applyPattern(bundle.getString("others.course.pattern"));
							if (approximation < 0) {
								approximation = 360.0 + approximation;
							}

							routeApproxValue = numberFormat.format(approximation) + " "
									+ bundle.getString("others.degree");
							labelText = new String(routeApproxValue + "   " + routeDistanceText);
						} catch (Exception e) {

						}
					}

					GeoPosition cv = new GeoPosition(c.getLongitude() + x, c.getLatitude(), c.getKind());

					// position label
					drawText(gc, cv, posText, (Double) this.translateX, (Double) this.translateY);
					if (labelText != null) {
						// The course and distance line sits 20 pixels below the position label.
						drawText(gc, cv, labelText, (Double) this.translateX, (Double) this.translateY + 20);
					}
				}

				// Preview legs are drawn three pixels wide, whatever the styled width.
				gc.setLineWidth(3);

				Voyage voyage = this.voyage.get();
				// A leg is drawn only when the selected waypoint belongs to the current voyage's
				// base route.
				if (voyage != null && this.selectedWaypoint.get() != null
						&& voyage.getBaseRoute().contains(this.selectedWaypoint.get())) {

					int currentElement = voyage.getBaseRoute().getList().indexOf(this.selectedWaypoint.get());

					Route selectedVoyage = new Route("dummy");

					selectedVoyage
							.add(new Waypoint(voyage.getBaseRoute().getList().get(currentElement).getCoordinate()));
					selectedVoyage.add(new Waypoint(pointPosition));
					// The temporary route runs from the selected waypoint through the preview
					// point to the next waypoint. When the selected waypoint is the last of four
					// (index 3), 3 < 3 fails and only one leg is drawn.
					if (currentElement < voyage.getBaseRoute().getList().size() - 1)
						selectedVoyage.add(
								new Waypoint(voyage.getBaseRoute().getList().get(currentElement + 1).getCoordinate()));

					ArrayList<GeoPosition> voyagePoints = this.getRouteCoordinates(selectedVoyage);
					// Corners 0 and 2 of the bounding box go to wrapTransforms, and the legs are
					// repeated for each copy it returns.
					ArrayList<GeoPosition> boundingBox = this.getBoundingBox(voyagePoints);

					pos = this.projection.toViewPart(boundingBox.get(0));

					c = this.projection.toViewPart(boundingBox.get(2));

					transforms = projection.wrapTransforms(pos, c);

					for (int i = 0; i < transforms.size(); i++) {
						AffineTransform affineTransform = transforms.get(i);
						double x = affineTransform.getTranslateX();

						// route to nextWayPoint
						Waypoint previousWP = null;

						gc.setStroke(voyageColor);
						// Each consecutive pair of waypoints forms one leg, and stroke is called
						// after each drawRoute.
						for (Waypoint waypoint : selectedVoyage.getList()) {
							if (previousWP != null) {
								drawRoute(gc, x, previousWP, waypoint);
								gc.stroke();
							}
							previousWP = waypoint;
						}
					}
				}
			}
		} else if (this.previewVoyage != null && this.previewVoyage.get() != null
				&& this.previewVoyage.get().getBaseRoute().getList().size() == 0) {
			// A preview voyage with no waypoints yet: only the point's position is labelled, with
			// no course, distance or line.
			GeoPosition pointPosition = previewPosition.get();
			if (pointPosition != null) {
				GeoPosition c = this.projection.toViewPart(pointPosition);

				transforms = projection.wrapTransforms(c, c);

				for (int k = 0; k < transforms.size(); k++) {

					AffineTransform transform = transforms.get(k);
					double x = transform.getTranslateX();
					String posText = this.context.formatPosition(pointPosition);

					GeoPosition cv = new GeoPosition(c.getLongitude() + x, c.getLatitude(), c.getKind());

					// position label
					drawText(gc, cv, posText, (Double) this.translateX, (Double) this.translateY);
				}

			}
		} else if (this.previewVoyage != null && this.previewVoyage.get() != null
				&& this.previewVoyage.get().getBaseRoute().getList().size() == 1) {
			// With exactly one waypoint, course and distance are measured from it, and a divider
			// line joins it to the preview point.
			GeoPosition pointPosition = previewPosition.get();
			@SuppressWarnings("unused")
			double approximation = 0;
			@SuppressWarnings("unused")
			double distance = 0;

			@SuppressWarnings("unused")
			String routeApproxValue = null;
			@SuppressWarnings("unused")
			String routeDistanceText = null;
			String labelText = null;
			
			// Read before the null check on the preview position; the size check of 1 guarantees
			// index 0 exists.
			Waypoint firstWP = this.previewVoyage.get().getBaseRoute().getList().get(0);
			
			if (pointPosition != null) {
				GeoPosition c = this.projection.toViewPart(pointPosition);

				transforms = projection.wrapTransforms(c, c);

				for (int k = 0; k < transforms.size(); k++) {

					AffineTransform transform = transforms.get(k);
					double x = transform.getTranslateX();
					String posText = this.context.formatPosition(pointPosition);

					// course and distance from the first waypoint
					try {
						distance = geodesy.distance(firstWP.getCoordinate(), pointPosition,
								firstWP.getLegType());
						numberFormat.applyPattern(bundle.getString("others.sm.pattern"));
						routeDistanceText = numberFormat.format(distance) + " " + bundle.getString("others.sm");

						approximation = geodesy.bearing(firstWP.getCoordinate(), pointPosition,
								firstWP.getLegType()) * (180 / Math.PI);
						numberFormat.applyPattern(bundle.getString("others.course.pattern"));
						if (approximation < 0) {
							approximation = 360.0 + approximation;
						}

						routeApproxValue = numberFormat.format(approximation) + " "
								+ bundle.getString("others.degree");
						labelText = new String(routeApproxValue + "   " + routeDistanceText);
					} catch (Exception e) {

					}

					GeoPosition cv = new GeoPosition(c.getLongitude() + x, c.getLatitude(), c.getKind());

					// position label
					drawText(gc, cv, posText, (Double) this.translateX, (Double) this.translateY);
					if (labelText != null) {
						drawText(gc, cv, labelText, (Double) this.translateX, (Double) this.translateY + 20);
					}
				}

				// Without a divider width, the line keeps the styled stroke width set at the top
				// of clear.
				if (this.dividerStrokeWidth != null) {
					gc.setLineWidth((Double) this.dividerStrokeWidth);
				}

				Route route = new Route("dummyDivider");
				route.add(firstWP);
				route.add(new Waypoint(pointPosition));


				ArrayList<GeoPosition> voyagePoints = this.getRouteCoordinates(route);
				ArrayList<GeoPosition> boundingBox = this.getBoundingBox(voyagePoints);

				pos = this.projection.toViewPart(boundingBox.get(0));

				c = this.projection.toViewPart(boundingBox.get(2));

				transforms = projection.wrapTransforms(pos, c);

				for (int i = 0; i < transforms.size(); i++) {
					AffineTransform affineTransform = transforms.get(i);
					double x = affineTransform.getTranslateX();

					// route to nextWayPoint
					Waypoint previousWP = null;

					gc.setStroke((Color) this.dividerStroke);
					for (Waypoint waypoint : route.getList()) {
						if (previousWP != null) {
							drawRoute(gc, x, previousWP, waypoint);
							gc.stroke();
						}
						previousWP = waypoint;
					}
				}
			}
		}

	}

	/**
	 * Icons are matched by identity with the pos property stored as user data on the first item of
	 * each ToolBar, and that item must be an ImageView. With three copies and two saved icons, two
	 * are moved and one is added. With one copy and two saved icons, one is moved and the other
	 * removed. A null position yields no copies, so every saved icon is removed.
	 */
	public void updateMarkers(SimpleObjectProperty<GeoPosition> pos) {
		List<GeoPosition> ptList = new ArrayList<GeoPosition>(2);

		if (pos.getValue() != null) {
			final GeoPosition src = projection.toViewPart(pos.getValue());
			final GeoPosition c = projection.toViewPart(pos.getValue());

			transforms = projection.wrapTransforms(src, c);

			for (int k = 0; k < transforms.size(); k++) {
				AffineTransform transform = transforms.get(k);
				double x = transform.getTranslateX();
				final GeoPosition cv = projection.toViewPart(pos.getValue());

				ptList.add(new GeoPosition(cv.getLongitude() + x, cv.getLatitude(), cv.getKind()));
			}
		}
	
		List<Node> savedIcons = new ArrayList<>(2);

		for (int i = 0; i < markers.size(); i++) {
			Node node = markers.get(i);
			if (node instanceof ToolBar) {
				if (((ImageView) ((ToolBar) node).getItems().get(0)).getUserData() == pos)
				savedIcons.add(node);
			}
		}
		for (int i = 0; i < ptList.size(); i++) {
			if (i < savedIcons.size()) {
				Node node = savedIcons.get(i);
				if (markerMode) {
					// Subtracting the anchor offsets places the icon's anchor point on the
					// position: 11 and 21 for the marker, 5 and 17 for the anemometer.
					node.setLayoutX(ptList.get(i).getLongitude() - 11);
					node.setLayoutY(ptList.get(i).getLatitude() - 21);		
				}
				else {
					node.setLayoutX(ptList.get(i).getLongitude() - 5);
					node.setLayoutY(ptList.get(i).getLatitude() - 17);
				}

				node.setVisible(true);
			} else {
				if (markerMode) {
					this.addIcon(this.position, ptList.get(i), "Marker A.png", 30, 11, 21, null, true);
				}
				else {
					this.addIcon(pos, ptList.get(i), "icon_anemometer.png", 24, 5, 17, null);	
				}
			}
		}

		// Saved icons beyond the number of copies are removed from both the pane and the markers
		// list.
		for (int i = ptList.size(); i < savedIcons.size(); i++) {
			Node node = savedIcons.get(i);
			removeMarker(node);
			markers.remove(node);
		}
	}

}
