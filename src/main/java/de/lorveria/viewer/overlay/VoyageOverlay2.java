/*
 * Draws a single voyage from an observable property: clear reattaches the canvas, removes every
 * marker, then redraws the voyage's base and variant routes with the default route colours.
 * WaypointProperty wraps base-route waypoints so their pin icons are attached to a property object
 * instead of the waypoint itself.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.map.MapView;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * Zeichnet eine oder mehrere Routen mit Herkunft
 *
 */
public class VoyageOverlay2 extends RouteOverlay {
	
	public VoyageOverlay2(MapView mapView, ObjectProperty<Voyage> voyage,
			AnchorPane anchor, AnchorPane overlayPane, Locale locale,
			WeatherFormatter formatter, ResourceBundle bundle, String[] styles) {
		super(mapView, anchor,  overlayPane,locale, formatter, styles);
		// bundle has to be set here because drawRoute reads colour and text keys from it.
		this.bundle = bundle;
		super.voyage = voyage;
		initStyles(locale, styles);
	}

	@Override
	public void clear() { 
		attachCanvas(pane);
		for (Node node : markers) {
			removeMarker(node);
		}
		markers.clear();
		if (voyage != null && voyage.get() != null) {
			Voyage voy = voyage.get();
			// alt -1 keeps the style's route stroke; the voyage object becomes the owner of the
			// ship icon.
			drawRoute(voy.getBaseRoute(), voy.getRoute(), -1, voy);
		}
	}

	/*
	 * Kapselt einen Wegpunkt der Basisroute als Icon-Referenz.
	 */
	public class WaypointProperty extends SimpleObjectProperty<Object> {

		 public WaypointProperty(Waypoint wp) {
		      super();
		      setValue(wp);
		   }
	}
}
