/*
 * Abstract base for overlays that paint a route onto the map canvas: legs as lines, calculated
 * waypoints as circles, leg marker boxes, a ship icon, pin icons for base-route waypoints, and
 * text for names, the highlighted position, and course and distance from the previous waypoint.
 * Subclasses must call initStyles and set bundle before drawRoute, because drawRoute casts the
 * style objects and reads numberFormat and bundle. drawRoute first collects the horizontal wrap
 * transforms covering the route's bounding box, each waypoint and the ship, then repeats all
 * drawing once per transform, shifted by its x translation. The selected, highlighted and ship
 * waypoint properties and the mode property steer colours, icons and which legs are hidden while
 * dragging.
 */
package de.lorveria.viewer.overlay;

import static java.lang.Math.PI;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.model.WaypointRoute;
import de.lorveria.viewer.map.MapView;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

/**
 *  Basis für Routen-Layer
 *
 */
public abstract class RouteOverlay extends BaseOverlay {
	protected ObjectProperty<Route> route = new SimpleObjectProperty<>();
	protected Property<Waypoint> selectedWaypoint = new SimpleObjectProperty<>();
	/**
	 * May stay null; drawRoute then treats dragging as impossible.
	 */
	protected ObjectProperty<MainApplicationController.WeatherTabMode> mode;
	protected Property<Waypoint> highlightedWaypoint = new SimpleObjectProperty<>();
	protected ObjectProperty<FeaturedWaypoint> shipWaypoint = new SimpleObjectProperty<>();
	protected ObjectProperty<Voyage> voyage;
	/**
	 * One shared DecimalFormat whose pattern is replaced before each format call, so the pattern
	 * must be set right before use.
	 */
	private DecimalFormat numberFormat;
	protected ResourceBundle bundle;

	// Styles
	private Object routeStroke;
	private Object legStroke;

	private Object legMarkerStroke;

	private Object routeStrokeWidth;
	
	private Object waypointFill;

	private Object nameFont;
	private Object nameOffsetX, nameOffsetY;
	private Object infoFill, infoFont, infoOffsetX, infoOffsetY;
	private Object highlightFill, highlightFont, highlightOffsetX,
			highlightOffsetY;
	
	
	
	public RouteOverlay(MapView mapView, AnchorPane anchor, AnchorPane overlayPane,
			Locale locale, WeatherFormatter formatter, String[] styles) {
		super(mapView, anchor, locale, formatter);
		this.overlayPane =  overlayPane;
	}

	 /**
	  * Expects seven style strings: [0] route stroke and width, [1] waypoint fill, name font and
	  * offsets, [2] highlight, [3] info text, [4] bar style class, [5] leg stroke, [6] leg marker
	  * stroke. The cast assumes the locale's number instance is a DecimalFormat.
	  */
	 protected void initStyles(Locale locale, String[] styles) {
		  numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		  
		  Polygon polygon = new Polygon();
		  Label idLabel = new Label();
		  routeStroke =  lookupStyle(polygon, "-fx-stroke", styles[0]);
		  routeStrokeWidth =  lookupStyle(polygon, "-fx-stroke-width", styles[0]);
		  waypointFill = lookupStyle(polygon, "-fx-fill", styles[1]);
		  nameFont = lookupStyle(idLabel, "-fx-font", styles[1]);
		  nameOffsetX =  lookupStyle(polygon, "-fx-translate-x", styles[1]);
		  nameOffsetY =  lookupStyle(polygon, "-fx-translate-y", styles[1]);
		  highlightFill = lookupStyle(polygon, "-fx-fill", styles[2]);
		  highlightFont = lookupStyle(idLabel, "-fx-font", styles[2]);
		  highlightOffsetX =  lookupStyle(polygon, "-fx-translate-x", styles[2]);
		  highlightOffsetY =  lookupStyle(polygon, "-fx-translate-y", styles[2]);
		  infoFill = lookupStyle(polygon, "-fx-fill", styles[3]);
		  infoFont = lookupStyle(idLabel, "-fx-font", styles[3]);
		  infoOffsetX =  lookupStyle(polygon, "-fx-translate-x", styles[3]);
		  infoOffsetY =  lookupStyle(polygon, "-fx-translate-y", styles[3]);
		  barStyleClass = styles[4];
		  legStroke = lookupStyle(polygon, "-fx-stroke", styles[5]);
		  legMarkerStroke = lookupStyle(polygon, "-fx-stroke", styles[6]);
	  }

	/**
	 * baseRoute supplies pins and names, route (when non-null) supplies the legs actually drawn,
	 * alt of 0 or more selects colours from the bundle, and anchor becomes the owner of the ship
	 * icon.
	 */
	protected void drawRoute(Route baseRoute,Route route, int alt, Object anchor) {
		/* Routeninfos einzeichnen.
		*/
		if (baseRoute == null)
			return;
		GraphicsContext gcc = canvas.getGraphicsContext2D();

		boolean showRouteWpIds = AppSettings.getInstance().isMultiPoint();
		boolean dragOpportunity = mode != null && mode.get() != null
				&& (mode.get() == MainApplicationController.WeatherTabMode.ADD_WPS
						|| mode.get() == MainApplicationController.WeatherTabMode.NEW_VOYAGE);

		Paint legColor = (Paint)routeStroke;
		Paint grayLegColor = (Paint)routeStroke;
		// A missing key or unparsable colour is swallowed, leaving the route stroke for both
		// normal and grey legs.
		if (alt >= 0) {
			try {
				legColor = Color.web(bundle.getString("voyage.color." + alt));
				grayLegColor = Color.web(bundle.getString("voyage.color." + alt + ".grey"));
			} catch (Exception e) {
			}
		}
		ArrayList<GeoPosition> coor = getRouteCoordinates(baseRoute);
		// When getRouteCoordinates yields nothing for a one-waypoint route, that point alone is
		// used so a bounding box can still be formed.
		if (coor.size() == 0 && baseRoute.getList().size() == 1) {
			coor.add(baseRoute.getList().get(0).getCoordinate());
		}
		ArrayList<GeoPosition> boxCoor = getBoundingBox(coor);
		if (boxCoor == null)
			return;

		// Corners 0 and 2 of the box are projected as south-west and north-east to find which
		// wrapped copies of the map the route touches.
		GeoPosition boxSWCorner = projection.toViewPart(boxCoor.get(0));
		GeoPosition boxNECorner = projection.toViewPart(boxCoor.get(2));
		transforms = projection.wrapTransforms(boxSWCorner, boxNECorner);
		for (Waypoint wp : baseRoute.getList()) {
			GeoPosition p = projection.toViewPart(wp.getCoordinate());
			ArrayList<AffineTransform> trans = projection.wrapTransforms(p, p);
			for ( int i = 0; i < trans.size(); i++ ) {
				// AffineTransform equality compares matrices, so a shift already produced by the
				// box is not added twice.
				if ( !transforms.contains(trans.get(i))) {
					transforms.add(trans.get(i));
				}
			}
		}

		if (shipWaypoint.getValue() != null) {
			GeoPosition p = projection.toViewPart(shipWaypoint.get().getCoordinate());
			ArrayList<AffineTransform> trans = projection.wrapTransforms(p, p);
			for ( int i = 0; i < trans.size(); i++ ) {
				if ( !transforms.contains(trans.get(i))) {
					transforms.add(trans.get(i));
				}
			}
		}
		// Each pass redraws everything offset by delta, the transform's x translation; other
		// transform components are ignored.
		for (int i = 0; i < transforms.size(); i++) {
			// zeichne Routen und Wegpunkte
			double delta = transforms.get(i).getTranslateX();
			ObservableList<Waypoint> waypoints = baseRoute.getList();
			if (route != null) {
				waypoints = route.getList();
			}
			WaypointRoute origin = new WaypointRoute(baseRoute.getList());
			WaypointRoute currentRoute = new WaypointRoute(waypoints);
			// Legs ending at or before this index count as already travelled and are drawn in the
			// grey colour.
			int lastWpIndex = currentRoute.lastReportedIndex();  	// Fahrt wurde hierhin protokolliert
			Waypoint prevWp = null;
			int dragMinIdx = -1;
			int dragMaxIdx = -1;
			// dragMinIdx is the current-route index of the featured waypoint derived from the
			// selected one, dragMaxIdx that of the one derived from the next base waypoint; legs
			// ending in (min, max] turn transparent. With min 3 and max 6 the legs ending at 4, 5
			// and 6 are hidden; if max stays -1 nothing is hidden.
			if (dragOpportunity && selectedWaypoint != null) {
				int idx = origin.indexOf(selectedWaypoint.getValue());
				Waypoint nextWp = null;
				if (idx >= 0 && idx < baseRoute.getList().size() - 1) {
					nextWp = baseRoute.getList().get(idx+1);
				}
				for (Waypoint wp : waypoints) {
					FeaturedWaypoint fwp = null;
					if (wp instanceof FeaturedWaypoint) {
						fwp = (FeaturedWaypoint) wp;
						if (fwp.getOrigin() == selectedWaypoint.getValue()) {
							dragMinIdx = currentRoute.indexOf(wp);
						}
						if (nextWp != null && fwp.getOrigin() == nextWp) {
							dragMaxIdx = currentRoute.indexOf(wp);
						}
					}
				}
			}
			/*
			 * Zeichne die Routenabschnitte
			 */
			for (Waypoint currentWp : waypoints) {
				if (prevWp != null) {
					// The overload builds the leg path; width and colour are set afterwards and
					// apply when stroke() runs.
					drawRoute(gcc, delta, prevWp, currentWp);	// Verbindungslinie
					gcc.setLineWidth((double)routeStrokeWidth);
					int currentIndex = currentRoute.indexOf(currentWp);
					// With lastWpIndex 2, legs ending at indices 1 and 2 are grey and those from 3
					// on use legColor.
					if (lastWpIndex >= currentIndex) {
						gcc.setStroke(grayLegColor);
					} else {
						gcc.setStroke(legColor);
					}
					if (currentIndex > dragMinIdx && currentIndex <= dragMaxIdx)
						gcc.setStroke(Color.TRANSPARENT);
					gcc.stroke();
				}
				prevWp = currentWp;
			}
			if (route != null) {
				/*
				 *  Zeichne Wegpunkte für Variantenkreise - wir unterstützen nur kalkulierte Wegpunkte
				 */
				int r = 4;
				gcc.setStroke((Paint)waypointFill);
				gcc.setFill(legColor);
				for (Waypoint wp : route.getList()) {
					int idx = currentRoute.indexOf(wp);
					GeoPosition mapPos = wp.getCoordinate();
					/*
					 * Beachte Transformation um 360°
					 * Map-Koordinaten
					 */
					GeoPosition geo = projection.toViewPart(mapPos);
					GeoPosition currentGeo = new GeoPosition(geo.getLongitude() + delta, geo.getLatitude()
								, geo.getKind());
					// Circles appear only for calculated waypoints and only when the multi-point
					// setting is on.
					if (wp.getWpType() == Waypoint.WaypointType.CALCULATED && showRouteWpIds ) {
						if (lastWpIndex >= idx) {
							addCircle(wp, currentGeo, grayLegColor, (Paint)waypointFill, r);
						} else {
							addCircle(wp, currentGeo, legColor, (Paint)waypointFill, r);
						}
					}
				}
				/*
				 * Zeichne Pfeile für Optimalrouten.
				 */
				if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.MP_WW) {
					GeoPosition currentGeo, lastGeo = null;
				for (Waypoint wp : route.getList()) {
					int idx = currentRoute.indexOf(wp);
					double s = 10;
					int j;
					if (wp instanceof FeaturedWaypoint) {
						FeaturedWaypoint featured = (FeaturedWaypoint) wp;
						if (featured.getLegInfo()!= null && featured.getLegInfo().getLegPoints() != null) {
							int aSize = featured.getLegInfo().getLegPoints().size();
							for (j = 0; j < aSize / 2; j++) {
								GeoPosition mapPos = featured.getLegInfo().getLegPoints().get(j*2);
								GeoPosition geo = projection.toViewPart(mapPos);
								GeoPosition geo2 = new GeoPosition(geo.getLongitude() + delta, geo.getLatitude()
										, geo.getKind());
								if (mapPos.getLongitude() == wp.getCoordinate().getLongitude() &&
									mapPos.getLatitude() == wp.getCoordinate().getLatitude()) {
									// Hervorhebung
									gcc.setStroke((Paint)legStroke);
								} else {
									gcc.setStroke((Paint)legMarkerStroke);
								}
								gcc.strokeRect(geo2.getLongitude() - s/2, geo2.getLatitude() - s/2,
										s, s);
								// Startpunkt der Verbindungslinie
								currentGeo = geo2;
								mapPos = featured.getLegInfo().getLegPoints().get(j*2+1);
								geo = projection.toViewPart(mapPos);
								geo2 = new GeoPosition(geo.getLongitude() + delta, geo.getLatitude()
										, geo.getKind());
								gcc.setStroke((Paint)legStroke);
								gcc.strokeLine(currentGeo.getLongitude(), currentGeo.getLatitude(), geo2.getLongitude(), geo2.getLatitude());
								gcc.setStroke((Paint)legMarkerStroke);
								gcc.strokeRect(geo2.getLongitude() - s/2, geo2.getLatitude() - s/2,
										s, s);
								// Stores the map position, not the view position, of the last pair
								// end; it carries over to later waypoints.
								lastGeo = mapPos;
							}
						}
					}
					// For the route's last waypoint, a recorded leg end that coincides with it is
					// redrawn in legStroke.
					if (idx == route.getList().size() - 1 && lastGeo != null &&
							lastGeo.getLongitude() == wp.getCoordinate().getLongitude() &&
						lastGeo.getLatitude() == wp.getCoordinate().getLatitude()) {
						GeoPosition geo = projection.toViewPart(lastGeo);
						GeoPosition geo2 = new GeoPosition(geo.getLongitude() + delta, geo.getLatitude()
								, geo.getKind());
						gcc.setStroke((Paint)legStroke);
						gcc.strokeRect(geo2.getLongitude() - s/2, geo2.getLatitude() - s/2,
								s, s);
					}
				}
					// Restores the waypoint stroke after the marker drawing changed it.
					gcc.setStroke((Paint)waypointFill);
				}
			}
			/* Standort und Ausrichtung des Schiffes einzeichnen, sofern vorhanden
			 */
			if (shipWaypoint.getValue() != null) {
				// The ship icon is rotated by its course converted from radians to degrees, e.g.
				// PI/2 gives 90.
				String icon = "schiff.png";
				GeoPosition mapPos = projection.toViewPart(shipWaypoint.get().getCoordinate());
				GeoPosition currentGeo = new GeoPosition(mapPos.getLongitude() + delta, mapPos.getLatitude()
							, mapPos.getKind());
				addIcon(anchor, currentGeo, icon, null, 19, 19,
						360/(2 * PI) * shipWaypoint.get().getCourse());
			}
			for (Waypoint wp : baseRoute.getList()) {
				GeoPosition mapPos = wp.getCoordinate();
				/*
				 * Beachte Transformation um 360°
				 * Map-Koordinaten
				 */
				GeoPosition geo = projection.toViewPart(mapPos);
				GeoPosition currentGeo = new GeoPosition(geo.getLongitude() + delta, geo.getLatitude(),
						geo.getKind());
					/*
					 * Wegpunktinfo
					 */
					 String text = wp.getName();
					// Only non-empty names are drawn.
					if(text != null && text.length() > 0) {
						gcc.setFill((Paint)waypointFill);
						gcc.setFont((Font)nameFont);
						drawText(gcc, currentGeo, text, (double)nameOffsetX, (double)nameOffsetY);
					}
				// Pins are grey unless the waypoint is reported (green); the selected waypoint
				// gets the _selected icon at a larger size.
				String col = "grey"; 
				if (wp.getWpType() == Waypoint.WaypointType.REPORTED) {
					col = "green"; 
				}
				// A positive idle time adds an anchor icon, offset by 23/23 for the selected pin
				// and 16/18 otherwise.
				boolean idleTime = wp.getIdleTime() != null && wp.getIdleTime() > 0;
				if ( selectedWaypoint.getValue() == wp) {
					addIcon(wp, currentGeo, "pin_" + col + "_selected.png", 32, 10, 22, null);
					if (idleTime) {
						addIcon(wp,
								new GeoPosition(currentGeo.getLongitude() + 23,
										currentGeo.getLatitude() + 23,
										currentGeo.getType()),
								"Anker klein.png", 12, 10,
								22, null, idleTime);
					}
				} else {
					String iconBase = "pin_" + col  + ".png";
					// VoyageOverlay2 wraps each waypoint in a WaypointProperty as icon owner,
					// draws only waypoints of the voyage's base route, and hands the idle flag to
					// addIcon instead of adding a separate anchor icon.
					if( this instanceof VoyageOverlay2) {
						if (voyage != null && voyage.get() != null &&
							voyage.get().getBaseRoute().getList().contains(wp)){
							VoyageOverlay2.WaypointProperty obj = ((VoyageOverlay2) this).new WaypointProperty(wp);
							addIcon(obj, currentGeo, iconBase, 24, 8, 17, null,
									idleTime);
						}
					} else {
						addIcon(wp, currentGeo, iconBase, 24, 8, 17, null);
						if (idleTime) {
							addIcon(wp,
									new GeoPosition(currentGeo.getLongitude() + 16,
											currentGeo.getLatitude() + 18,
											currentGeo.getType()),
									"Anker klein.png", 12, 8,
									17, null, idleTime);
						}
					}
				}
				// && binds tighter than ||, so a VoyageOverlay2 with a two-waypoint base route
				// also highlights the second waypoint even when nothing is highlighted.
				if(highlightedWaypoint.getValue() == wp ||
						(this instanceof VoyageOverlay2) && baseRoute.getList().size() == 2 &&
						wp == baseRoute.getList().get(1)) {
					/*
					 * Hervorhebungsinfo
					 */
					 text = context.formatPosition(mapPos);
					gcc.setFill((Paint)highlightFill);
					gcc.setFont((Font)highlightFont);
					drawText(gcc, currentGeo, text, (double)highlightOffsetX, (double)highlightOffsetY);

					/*
					 * Routeninfo
					 */
					try {
						// Course and distance are measured from the previous base-route waypoint
						// along that waypoint's leg type.
						Waypoint previous = origin.previousWaypoint(wp);
						if (previous != null) {
							GeodesyCalculator c = new GeodesyCalculator();
							double distance = c.distance(previous.getCoordinate(), wp.getCoordinate(),
									previous.getLegType());
							numberFormat.applyPattern(bundle.getString("others.sm.pattern"));
							String distString = numberFormat.format(distance);
							distString += " " + this.bundle.getString("others.sm");

							// The bearing comes in radians; negative results wrap, e.g. -0.5 rad
							// gives about -28.6 and is shown as 331.4.
							double course = 360/(2*PI)*c.bearing(previous.getCoordinate(), wp.getCoordinate(),
									previous.getLegType());
							numberFormat.applyPattern(bundle.getString("others.course.pattern"));
							if (course < 0) {
								course += 360;
							}
							String courseString = numberFormat.format(course);
							courseString += " " + this.bundle.getString("others.degree");
							text = new String(courseString + "   " + distString);
							gcc.setFill((Paint)infoFill);
							gcc.setFont((Font)infoFont);
							if (text != null) {
								drawText(gcc, currentGeo, text, (double)infoOffsetX, (double)infoOffsetY);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

}
