package de.lorveria.viewer.fx.model;

import java.util.ArrayList;
import java.util.ResourceBundle;

import de.lorveria.viewer.common.geo.GeoConstants.RouteType;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

/**
 * Defines one waypoint. A waypoint is a coordinate which consists of a latitude and
 * a longitude position
 * 
 */
public class Waypoint implements ObservableValue<Waypoint>{
	/**
	 * Kind of waypoint
	 *
	 */
	public enum WaypointType {				
		DEFAULT,
		CALCULATED,
		REPORTED 
	}
	
	
	/**
	 * Default leg type to be used
	 */
	public static RouteType DEFAULT_LEGTYPE = RouteType.GC;
	/**
	 * Name of the way point
	 */
	private String name;
	/**
	 * Coordinate of the waypoint
	 */
	protected GeoPosition coordinate;
	/**
	 * Type of connection (great circle or rhumb line)
	 */
	private RouteType legType = DEFAULT_LEGTYPE;
	/**
	 * The constructors shown always set DEFAULT.
	 */
	protected WaypointType wpType = WaypointType.DEFAULT;
	/**
	 * Time to idle at this way point
	 */
	protected Double idleTime = null;
	/**
	 * property to follow waypoint change (only lat, only lon)
	 */
	private SimpleDoubleProperty lat = new SimpleDoubleProperty();
	private SimpleDoubleProperty lon = new SimpleDoubleProperty();
	
	
	

	/**
	 * list of listeners to this waypoint
	 */
	private ArrayList<ChangeListener<Waypoint>> changeListeners = new ArrayList<ChangeListener<Waypoint>>();
	
	/**
	 * Constructor with name, coordinate and type of leg
	 * @param name
	 * @param coordinate
	 * @param legType
	 */
	public Waypoint(String name, GeoPosition coordinate, RouteType legType) {
		// A null name becomes empty, so getName never returns null after construction or setName.
		this.name = (name == null) ? new String() : name;
		this.legType = legType;		
		setCoordinate(coordinate);
		this.wpType = WaypointType.DEFAULT;
		this.idleTime = new Double(0.0);
	}
	
	/**
	 * Constructor with name, coordinate, idle time and type of leg
	 * @param name
	 * @param coordinate
	 * @param legType
	 * @param idleTime
	 */
	public Waypoint(String name, GeoPosition coordinate, Double idleTime, RouteType legType) {
		this.name = (name == null) ? new String() : name;
		this.legType = legType;		
		// Unlike the other constructors, a null idle time is kept as given rather than turned into
		// 0.0.
		this.idleTime = idleTime;	
		setCoordinate(coordinate);
		this.wpType = WaypointType.DEFAULT;
	}
	
	public SimpleDoubleProperty latProperty (){
		return lat;
	}
	
	public SimpleDoubleProperty lonProperty (){
		return lon;
	}
	
	/**
	 * Constructor with coordinate and an empty name using the default type of leg
	 * @param coordinate
	 */
	public Waypoint(GeoPosition coordinate) {
		this(new String (),coordinate,DEFAULT_LEGTYPE);
	}
	
	/**
	 * Constructor with name and coordinate using the default type of leg
	 * @param name
	 * @param coordinate
	 */
	public Waypoint(String name, GeoPosition coordinate) {
		this(name,coordinate,DEFAULT_LEGTYPE);
	}

	/**
	 * Create waypoint out of JSON
	 * @param wp
	 */
	public Waypoint(JsonObject wp) {
		// lat and lon are required here; if either is null, unboxing in the next line throws.
		Double lat = (Double) wp.getValue("lat");
		Double lon = (Double) wp.getValue("lon");
		// GeoPosition takes longitude first, then latitude.
		this.setCoordinate(new GeoPosition(lon.doubleValue(),lat.doubleValue(), CoordinateType.LATLON));
		if (wp.getValue("name") != null)
			this.name = (String) wp.getValue("name");
		else
			this.name =  new String();
		if (wp.getValue("legType") != null) {
			// The leg type is stored as the ordinal in a Double, as written by asJSONObject. Only
			// the RL ordinal maps to RL; any other number gives GC.
			this.legType = (((Double) wp.getValue("legType")).intValue() == RouteType.RL.ordinal()) ?
					RouteType.RL : RouteType.GC;
		}
		this.wpType = WaypointType.DEFAULT;
		// A missing idle time becomes 0.0, matching the three-argument constructor.
		if (wp.getValue("idleTime") != null) {
			this.idleTime = (Double) wp.getValue("idleTime");
		}
		else
			this.idleTime = new Double(0.0);
	}

	/**
	 * Return waypoint as a JSON object.
	 * @return the JSON representation of this waypoint
	 */	
	public JsonObject asJSONObject(){
		JsonObject json = new JsonObject();
		
		// The keys and encodings here must match what the JSON constructor reads. idleTime may be
		// written as null.
		json.putValue("lon", new Double(this.coordinate.getLongitude()));
		json.putValue("lat", new Double(this.coordinate.getLatitude()));		
		json.putValue("name",this.name);
		json.putValue("legType", new Double(this.legType.ordinal()));
		json.putValue("idleTime",this.idleTime);
		
		return json;
	}
	
	/**
	 * @return the coordinate
	 */
	public GeoPosition getCoordinate (){
		return coordinate;
	}
	
	public Double getLat() {
		return lat.get();
	}
	public Double getLon() {
		return lon.get();
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the leg type
	 */
	public RouteType getLegType() {
		return legType;
	}

	/**
	 * @return the wpType
	 */
	public WaypointType getWpType() {
		return wpType;
	}

	/**
	 * @return the idleTime
	 */
	public Double getIdleTime() {
		return idleTime;
	}
	
	/**
	 * @return true if this WP is a idle way point
	 */
	public Boolean getIsIdle() {
		// Any non-zero value counts as idle, including negative ones.
		return ((this.idleTime != null) && (this.idleTime != 0.0));
	}
	
	/**
	 * @return the timestamp
	 */
	public Long getTimestamp (){
		return null;
	}

	/**
	 * @param coordinate the coordinate to set
	 */
	public void setCoordinate(GeoPosition coordinate) {
		this.coordinate = coordinate;
		// Wraps longitude into [-180, 180] by whole turns, keeping latitude and kind. For example
		// 190 becomes -170 and 540 becomes 180. Exactly 180 and -180 are left unchanged.
		while (this.coordinate.getLongitude() > 180)
			this.coordinate = new GeoPosition(this.coordinate.getLongitude() - 360,this.coordinate.getLatitude(),this.coordinate.getKind());
		while (this.coordinate.getLongitude() < -180)
			this.coordinate = new GeoPosition(this.coordinate.getLongitude() + 360,this.coordinate.getLatitude(),this.coordinate.getKind());
		// The properties mirror the wrapped value and are set before changed(), so listeners
		// already see the new lat and lon.
		lat.set(this.coordinate.getLatitude());
		lon.set(this.coordinate.getLongitude());
		changed();
	}

	/**
	 * @param idleTime the idleTime to set
	 */
	public void setIdleTime(Double idleTime) {
		this.idleTime = idleTime;
		changed();
	}
	
	
	/**
	 * @param legType the legType to set
	 */
	public void setLegType(RouteType legType) {
		this.legType = legType;
		changed();
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = (name == null) ? new String() : name;
		changed();
	}

	/**
	 * notify listeners of changes
	 */
	protected void changed() {
		for (ChangeListener<Waypoint> ch: changeListeners) {
			// The old value is always null, so listeners cannot compare against the previous
			// state.
			ch.changed(this, null, this);
		}
	}

	/**
	 * Registrations are dropped, so only ChangeListeners added through addListener are ever
	 * called.
	 */
	@Override
	public void addListener(InvalidationListener listener) {
		// invalidation listeners are not supported
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		// invalidation listeners are not supported
	}

	@Override
	public void addListener(ChangeListener<? super Waypoint> listener) {
		// An unchecked cast is enough because changed() only passes a Waypoint, which any
		// ChangeListener of a supertype accepts.
		changeListeners.add((ChangeListener<Waypoint>) listener);
	}

	@Override
	public void removeListener(ChangeListener<? super Waypoint> listener) {
		// Removes one occurrence; a listener added twice is called twice until removed twice.
		changeListeners.remove((ChangeListener<Waypoint>) listener);
	}

	@Override
	public Waypoint getValue() {
		return this;
	}

	/**
	 * get the standard name for a new waypoint. It should not be in use by any
	 * other waypoints
	 * @return a name not used by any of the given waypoints
	 */
	public static String getName(ResourceBundle messages, ObservableList<Waypoint> waypoints) {
		// A null waypoint means every entry in the list counts as a clash.
		return Waypoint.getName(null,messages.getString("wp.name.new"),waypoints);
	}
	
	/**
	 * get the standard name for a new waypoint. It should not be in use by any
	 * other waypoints
	 * internal based on given string
	 * @param waypoint	- a waypoint that is ignored when comparing names, or null
	 * @param name		- given name
	 * @param waypoints	- waypoints whose names are checked
	 * @return the given name or the given name with a numeric suffix
	 */
	public static String getName(Waypoint waypoint, String name, ObservableList<Waypoint> waypoints) {		
		if (containsName(waypoint,name,waypoints)) { 
			boolean test = true;
			int i = 1;
			String newName = null;
			while (test) {
				// The suffix counts up from 001 until a free name is found: "WP" taken gives
				// "WP-001", then "WP-002". Past 999 the number simply grows wider.
				newName = String.format("%s-%03d",name , i++);
				test = containsName(waypoint,newName, waypoints);
			}
			return newName;
		} else {
			return name;
		}
	}
	

	
	/**
	 * Is name contained in list of waypoints (ignoring case and the given waypoint)
	 * @param waypoint
	 * @param name
	 * @param waypoints
	 * @return true if another waypoint has this name
	 */
	private static boolean containsName (Waypoint waypoint, String name, ObservableList<Waypoint> waypoints) {
		boolean res = false;
		for (Waypoint wp:waypoints) {
			if (name.equalsIgnoreCase(wp.getName())) {
				// Identity check, so renaming a waypoint does not clash with its own current name.
				// The comparison ignores case, so "wp" and "WP" collide.
				if (waypoint != wp) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
}
