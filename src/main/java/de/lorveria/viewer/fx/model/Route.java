/*
 * Holds a named, ordered list of waypoints as an observable route that tracks whether it differs
 * from its last saved snapshot. The route listens to every waypoint added through it. Each
 * waypoint change or list edit goes on to the route's own change listeners and clears
 * savedProperty. save() stores a listener-free copy built from asJSONObject(), and restore()
 * rebuilds the waypoints from that copy.
 */
package de.lorveria.viewer.fx.model;

import java.util.ArrayList;
import java.util.ResourceBundle;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Route implements ObservableValue, ChangeListener {

	private ObservableList<Waypoint> wps = FXCollections.observableArrayList();
	private SimpleStringProperty nameProperty = new SimpleStringProperty();
	private SimpleBooleanProperty savedProperty = new SimpleBooleanProperty(true);

	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/**
	 * Snapshot of the last saved state. It is built with noListener set, so it never listens to
	 * waypoints and never holds a snapshot of its own.
	 */
	private Route saved = null;

	public Route(String name) {
		super();
		nameProperty.set(name);
		saved = new Route(asJSONObject(), true);
	}

	public Route(JsonObject jo) {
		this(jo, false);
	}

	/**
	 * Reads the "name" and "wps" keys that asJSONObject() writes. A waypoint object with a null
	 * "timestamp" becomes a plain Waypoint; any other becomes a FeaturedWaypoint.
	 */
	private Route(JsonObject jo, boolean noListener) {
		nameProperty.set((String) jo.getValue("name"));
		for (Object o : ((JsonArray) (jo.getValue("wps"))).getValues()) {
			Waypoint wp = null;
			if (((JsonObject) o).getValue("timestamp") == null) {
				wp = new Waypoint(((JsonObject) o));
			} else {
				wp = new FeaturedWaypoint(((JsonObject) o));
			}
			wps.add(wp);
			if (!noListener) {
				wp.addListener(this);
			}
		}
		// Without this guard, building the snapshot would build another snapshot, recursing
		// without end.
		if (!noListener) {
			saved = new Route(asJSONObject(), true);
		}
	}

	public SimpleStringProperty nameProperty() {
		return nameProperty;
	}

	public void add(Waypoint target) {
		target.addListener(this);
		wps.add(target);
		changed(this);
	}

	public void add(int index, Waypoint target) {
		target.addListener(this);
		wps.add(index, target);
		changed(this);
	}

	public void remove(Waypoint target) {
		target.removeListener(this);
		wps.remove(target);
		changed(this);
	}

	/**
	 * Passes the source as both observable and new value. Listeners get the waypoint when a
	 * waypoint changed and the route for list or name edits, and every such change marks the route
	 * unsaved.
	 */
	private void changed(ObservableValue target) {
		for (ChangeListener<?> listener : listeners) {
			((ChangeListener) listener).changed(target, null, target);
		}
		savedProperty.set(false);
	}

	/**
	 * Invalidation listeners are not kept; only the change listeners registered below receive
	 * notifications.
	 */
	@Override
	public void addListener(InvalidationListener listener) {
	}

	@Override
	public void removeListener(InvalidationListener listener) {
	}

	@Override
	public void changed(ObservableValue observable, Object oldValue, Object newValue) {
		if (observable instanceof Waypoint) {
			changed(observable);
		}
	}

	@Override
	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Object getValue() {
		return this;
	}

	/**
	 * Detaches the current waypoints, then fills the list with copies of the source's. A REPORTED
	 * waypoint is rebuilt as a FeaturedWaypoint from its JSON; any other is rebuilt from its name,
	 * coordinate, idle time and leg type. The result is saved at once, and listeners are told
	 * without clearing savedProperty.
	 */
	public void saveWithWPListFrom(Route source) {
		for (Waypoint old : wps) {
			old.removeListener(this);
		}
		wps.clear();
		for (Waypoint wp : source.getList()) {
			Waypoint wpTMP = new Waypoint(wp.getName(), wp.getCoordinate(), wp.getIdleTime(), wp.getLegType());
			if (wp.getWpType() == Waypoint.WaypointType.REPORTED) {
				FeaturedWaypoint wpTMP2 = (FeaturedWaypoint) wp;
				wpTMP = new FeaturedWaypoint(wpTMP2.asJSONObject());
			}
			wpTMP.addListener(this);
			wps.add(wpTMP);
		}
		save();
		for (ChangeListener changelistener : listeners) {
			changelistener.changed(this, null, this);
		}
	}

	public void save() {
		saved = new Route(asJSONObject(), true);
		savedProperty.set(true);
	}

	/**
	 * The name goes straight to the property, so it fires no changed(). saveWithWPListFrom then
	 * saves and notifies, and listeners are notified a second time below.
	 */
	public void restore() {
		nameProperty.set(saved.getName());
		saveWithWPListFrom(saved);
		savedProperty.set(true);
		for (ChangeListener listener : listeners) {
			listener.changed(this, null, this);
		}
	}

	public void setName(String s) {
		nameProperty.set(s);
		if (saved != null) {
			// Renames the snapshot too, so a later restore() keeps the new name while the
			// waypoints still go back.
			saved.setName(s);
		}
		changed(this);
	}

	public SimpleBooleanProperty getSavedProperty() {
		return savedProperty;
	}

	public boolean contains(Waypoint target) {
		return wps.contains(target);
	}

	public String getName() {
		return nameProperty.get();
	}

	public String format() {
		return asJSONObject().toJsonString();
	}

	public JsonObject asJSONObject() {
		JsonObject jo = new JsonObject();
		jo.putValue("name", nameProperty.get());
		JsonArray ja = new JsonArray();
		jo.putValue("wps", ja);
		for (Waypoint wp : wps) {
			JsonObject wps = wp.asJSONObject();
			ja.getValues().add(wps);
		}
		return jo;
	}

	public ObservableList<Waypoint> getList() {
		return wps;
	}

	public Waypoint getWaypoint(GeoPosition coordinate, double deflectionAtEdge) {
		GeoPosition c = coordinate;
		// Shifts the longitude by one turn at most, e.g. 190 becomes -170.
		if (c.getLongitude() > 180) {
			double lon = c.getLongitude() - 360;
			c = new GeoPosition(lon, c.getLatitude(), c.getKind());
		}
		if (c.getLongitude() < -180) {
			double lon = c.getLongitude() + 360;
			c = new GeoPosition(lon, c.getLatitude(), c.getKind());
		}
		// Returns the first waypoint, in list order, strictly inside the square of half-width
		// deflectionAtEdge around c. A waypoint exactly on the edge does not match, and null means
		// no hit.
		for (Waypoint wp : wps) {
			if (wp.getLat() < c.getLatitude() + deflectionAtEdge && wp.getLat() > c.getLatitude() - deflectionAtEdge
					&& wp.getLon() < c.getLongitude() + deflectionAtEdge && wp.getLon() > c.getLongitude() - deflectionAtEdge) {
				return wp;
			}
		}
		return null;
	}

	public static String getName(ResourceBundle bundle, ObservableList<?> list) {
		return getName(null, bundle.getString("route.name.new"), list);
	}

	/**
	 * Returns rawName if it is free, else appends a three-digit counter starting at 1. With
	 * "Route" and "Route-001" taken, the result is "Route-002". refTo is skipped, so an item may
	 * keep its own name.
	 */
	public static String getName(Route refTo, String rawName, ObservableList<?> list) {
		if (!containsName(refTo, rawName, list)) {
			return rawName;
		}
		int cnt = 1;
		String name = null;
		boolean contains = true;
		while (contains) {
			name = String.format("%s-%03d", rawName, cnt++);
			contains = containsName(refTo, name, list);
		}
		return name;
	}

	private static boolean containsName(Route refVal, String name, ObservableList<?> list) {
		boolean contains = false;
		// Only Route and Voyage entries are compared, ignoring case; other element types never
		// count as a clash.
		for (Object value : list) {
			if (value instanceof Route) {
				Route r2 = (Route) value;
				if (r2 == refVal) {
					continue;
				}
				if (name.equalsIgnoreCase(r2.getName())) {
					contains = true;
					break;
				}
			} else if (value instanceof Voyage) {
				// A voyage counts as the same item when its base route is refVal, and is compared
				// by getName().
				Voyage v2 = (Voyage) value;
				if (v2.getBaseRoute() == refVal) {
					continue;
				}
				if (name.equalsIgnoreCase(v2.getName())) {
					contains = true;
					break;
				}
			}

		}
		return contains;
	}

}
