package de.lorveria.viewer.map;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.control.MainApplicationController;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.SwipeEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * Pane handler that turns mouse and scroll input into panning, rectangle zoom, waypoint and object
 * dragging, and the context menu. Child nodes forward their events to the pane, passing their user
 * data along.
 */
public abstract class MapEventHandler implements EventHandler<Event> {
	
	/**
	 * A zoom rectangle must be wider and taller than this, in pickPoint units, or the release does
	 * not zoom.
	 */
	public static final double MIN_CLIPPING_EXTENSION = 10.0d;
	
	/**
	 * Geografische Position unter dem Mauszeiger anzeigen
	 */
	private SimpleObjectProperty<GeoPosition> userPosition = new SimpleObjectProperty<GeoPosition>();
	
	/**
	 * Scrolling/Clipping verhindern
	 */
	private SimpleBooleanProperty scrolling = new SimpleBooleanProperty(false);
	
	/**
	 * Scrolling/Clipping verhindern
	 */
	private SimpleBooleanProperty dragBlocked = new SimpleBooleanProperty(false);
	
	/**
	 * Wird ein Waypoint gerade gedraggt?
	 */
	private BooleanProperty wpDragging = new SimpleBooleanProperty(false);
	
	/**
	 * Wird eine Meldung gedraggt?
	 */
	private BooleanProperty objectDragging = new SimpleBooleanProperty(false);
	
	/**
	 * Ist der MapView gerade am draggen?
	 */
	public BooleanProperty mapDragging = new SimpleBooleanProperty(false);
	
	/**
	 * Ist der MapView gerade am Clippen?
	 */
	public BooleanProperty mapClipping = new SimpleBooleanProperty(false);
	
	/**
	 * Ist ein anderer MapView gerade am Clippen?
	 */
	public BooleanProperty otherMapClipping = new SimpleBooleanProperty(false);
	
	/**
	 * Zoom rectangle
	 */
	protected Polygon zoomArea;
	
	/**
	 * Koordinaten, wo die Maus gedrückt wurde
	 */
	protected GeoPosition mousePressedCoordinates;
	
	/**
	 * Map projection
	 */
	private MapView projection;
	private MapView2 mapView;
	
	/**
	 * Current map mode global property of type WeatherTabMode
	 */
	private ObjectProperty mode;
	
	/**
	 * Current divider global property
	 */
	private ObjectProperty<Voyage> divider;
	
	/**
	 * MapView Pane
	 */
	private AnchorPane pane;
	
	/**
	 * Translate the data a selected point is showing
	 * @param data (input)
	 */
	protected abstract void onDataReleased(Object data);
	
	/**
	 * Translate the data a selected point is showing
	 * @param data (input)
	 */
	protected abstract void onDataPressed(Object data);
	
	/**
	 * Translate the data a selected point is showing
	 * @param data
	 */
	protected abstract Object preContextMenu(Object data);
	
	/**
	 * Reset backup data after finished action
	 */
	protected abstract void finishReleased();
	
	/**
	 * Show context menu
	 * @param event
	 * @param backupData - Optionally to the pane attached data<br>
	 * @param isNew
	 */
	protected abstract void onContextMenu(MouseEvent event, Object backupData, boolean isNew);
	
	/**
	 * Get moving waypoint and copy attached information. <br>
	 * Identify line and start/end waypoint (if necessary).
	 * @return
	 */
	protected abstract Waypoint getDraggableWaypoint();
	
	/**
	 * Do actions on dragging waypoint<br>
	 * i.e. Update line position/Update measurement panel/Store additional data
	 */
	protected abstract void onWpDragging(Waypoint backupData, GeoPosition coords);
	
	/**
	 * Do actions on dragging object
	 */
	protected abstract void onObjectDragging(ObjectProperty<?> backupData, GeoPosition coords);
	
	/**
	 * Handle waypoint moved
	 */
	protected abstract void finishWpDragging(MouseEvent event);
	
	/**
	 * Handle object moved
	 */
	protected abstract void finishObjectDragging(MouseEvent event);
	
	/**
	 * Add waypoint on pressed point
	 * @param event (input)
	 */
	protected abstract void addWp(MouseEvent event);
	
	/**
	 * Add divider point on pressed point
	 * @param event (input)
	 */
	protected abstract void addDividerPoint(MouseEvent event);
	
	/**
	 * Set forecastpoint on pressed point
	 * @param event (input)
	 */
	protected abstract void setForecastPoint(MouseEvent event);
	
	/**
	 * Remove all clipping elements from an other MapView
	 */
	protected abstract void clearOtherClippingNodes();
	
	/**
	 * Draw clipping element on a different mapView to zoom automatically the same range
	 */
	protected abstract void paintOtherClippingNodes(GeoPosition point2);
	
	/**
	 * Zoom to clipping area on different map
	 */
	protected abstract void finishOtherClipping();
	
	public MapEventHandler(MapView projection, MapView2 mapView, ObjectProperty mode, ObjectProperty<Voyage> divider) {
		this.projection = projection;
		this.mode = mode;
		this.mapView = mapView;
		this.divider = divider;
		
		this.zoomArea = new Polygon();
        this.zoomArea.setStroke(Color.RED);
        // Red outline with a fully transparent fill, so the map stays visible under the rectangle.
        this.zoomArea.setFill(new Color(1, 1, 1, 0.0));
	}
    
    public void eventMouseMoved(MouseEvent event) {
		if (projection != null) {
			GeoPosition c = projection.pickPoint(event.getX(), event.getY());
			if (c != null) {
				// pickPoint returns view coordinates. They are tagged VIEWPART so that convert can
				// turn them into lat/lon.
				c = new GeoPosition(c.getLongitude(), c.getLatitude(), GeoPosition.CoordinateType.VIEWPART);
				userPosition.set(projection.convert(c, GeoPosition.CoordinateType.LATLON));
			}
			else {
				// -1000 lies outside every valid latitude and longitude and marks the pointer as
				// being off the map.
				c = new GeoPosition(-1000.0d, -1000.0d, GeoPosition.CoordinateType.LATLON);
				userPosition.set(c);
			}
		}
    	clearPaneUserData(event);
    }
    
    public void eventScroll(ScrollEvent event) {
		if (event.getEventType() == ScrollEvent.SCROLL_STARTED) {
			scrolling.set(true);
		}
		else if (event.getEventType() == ScrollEvent.SCROLL_FINISHED) {
			scrolling.set(false);
		}
		else if (scrolling.get() == false && (event.getDeltaX() != 0.0d || event.getDeltaY() != 0.0d) && (event.getDeltaX() == 0.0d || event.getDeltaY() == 0.0d)) { 
			projection.zoomStepAt(event.getDeltaY(), userPosition.get());
			mapView.paint();
		}
		clearPaneUserData(event);
    }
    
	/**
	 * Branches are checked in priority order: finishing drags first, then mode actions, then pan,
	 * clip, context menu and data release. All drag flags are reset afterwards in every case.
	 */
	public void eventMouseReleased(MouseEvent event) {
		if (wpDragging.get()) {
			finishWpDragging(event);
		}
		else if (objectDragging.get()) {
			finishObjectDragging(event);
		}
		else if (eventStartsSettingForecastPoint(event) && !mapDragging.get() && !mapClipping.get()) {
			setForecastPoint(event);
		}
		else if (eventStartsWpAdding(event) && !mapDragging.get() && !mapClipping.get()) {
			addWp(event);
		}
		else if (eventStartsDividerPoint(event) && !mapDragging.get() && !mapClipping.get()) {
			addDividerPoint(event);
		}
		else {
			// Runs on every release that reaches this branch, before the pan, clip or menu
			// handling. isNew=false sets it apart from the call below.
			onContextMenu(event, null, false);
			
			if (mapDragging.get()) {
				GeoPosition c = projection.pickPoint(event.getX(), event.getY());
				if (mousePressedCoordinates != null && c != null) {
					// Applies the last offset from the previous drag point to the release point.
					projection.panBy(c.getLongitude() - mousePressedCoordinates.getLongitude(), c.getLatitude() - mousePressedCoordinates.getLatitude());
					mousePressedCoordinates = null;
					mapView.paint();
				}
			}
			else if (mapClipping.get()) {
				Object backupData = null;
				mapView.removeTopShape(zoomArea);
				if (otherMapClipping.get()) {
					finishOtherClipping();
				}
				else {
					/** Zoom to rectangle area */
					ObservableList<Double> points = zoomArea.getPoints();
					// Points run x0,y0,x1,y0,x1,y1,x0,y1, so indexes 0/1 and 4/5 are opposite
					// corners. For example, from (100,50) to (105,80) the width is 5, which is
					// under MIN_CLIPPING_EXTENSION, so no zoom happens.
					if (points.size() >= 6 && Math.abs(points.get(4) - points.get(0)) > MIN_CLIPPING_EXTENSION && Math.abs(points.get(5) - points.get(1)) > MIN_CLIPPING_EXTENSION) {
						projection.zoomToRect(points.get(0), points.get(4), points.get(1), points.get(5));
					}
				}
				mapView.paint();
			}
			else if (eventStartsContextMenu(event)) {
				Object backupData = null;
				if (event.getSource() instanceof Pane) {
					Object paneBackupData = ((Pane)event.getSource()).getUserData();
					if (paneBackupData != null) {
						backupData = preContextMenu(paneBackupData);
					}
				}
				onContextMenu(event, backupData, true);
			}
			else if (event.getSource() instanceof Pane) {
				Pane pane = ((Pane)event.getSource());
				Object Backupdata = pane.getUserData();
				if (Backupdata != null) {
					onDataReleased(Backupdata);
				}
				pane.setUserData(null);
			}
		}
		clearPaneUserData(event);
		mousePressedCoordinates = null;
		mapDragging.set(false);
		mapClipping.set(false);
		wpDragging.set(false);
		objectDragging.set(false);
		// Called last, after every drag flag is already false.
		finishReleased();
	}

	public void eventMousePressed(MouseEvent event) {
		if (event.getSource() instanceof Pane) {
			Pane pane = ((Pane)event.getSource());
			Object Backupdata = pane.getUserData();
			if (Backupdata != null) {
				onDataPressed(Backupdata);
			}
			pane.setUserData(null);
		}
		// Anchor for panning and the zoom rectangle. It is null when the press is outside the map,
		// and the drag steps below then do nothing.
		mousePressedCoordinates = projection.pickPoint(event.getX(), event.getY());
	}

	public void eventMouseDragged(MouseEvent event) {

		if (dragBlocked.get()) {
			return;
		}
		
		// Drags outside the map do nothing except clear the pane user data.
		if (projection.contains(event.getX(), event.getY())) {
			
			GeoPosition coords = projection.pickPoint(event.getX(), event.getY());
			
			Object backupData = null;
			Waypoint backupWp = null;
			if (event.getSource() instanceof Pane) {
				backupData = ((Pane)event.getSource()).getUserData();
				// Only DEFAULT waypoints are draggable, and the subclass supplies the actual
				// waypoint.
				if (backupData != null && backupData instanceof Waypoint && ((Waypoint)backupData).getWpType() == Waypoint.WaypointType.DEFAULT) {
					backupWp = getDraggableWaypoint();
				}
			}
			
			/** Waypoint dragged (waypoint modification) */
			if (!wpDragging.get() && backupWp != null && eventStartsWpDragging(event, backupWp))
			{
				wpDragging.set(true);
			}
			else {
				backupWp = null;
				if (backupData != null && backupData instanceof ObjectProperty<?> && !objectDragging.get() && eventStartsObjectDragging(event, (ObjectProperty<?>)backupData)) {
					objectDragging.set(true);
				}
			}
			
			if (wpDragging.get()) {
				onWpDragging(backupWp, coords);
			}
			else if (objectDragging.get()) {
				onObjectDragging((ObjectProperty<?>)backupData, coords);
			}
			/** map dragging (map modification) */
			else {
				// A primary-button drag pans, and any other drag draws a zoom rectangle.
				if (eventStartsMapDragging(event)) {
					mapDragging.set(true);
				}
				else {
					mapClipping.set(true);
				}
				
				if (mapDragging.get()) {
					if (mousePressedCoordinates != null && coords != null) {
						double dx = coords.getLongitude() - mousePressedCoordinates.getLongitude();
						double dy = coords.getLatitude() - mousePressedCoordinates.getLatitude();
						projection.panBy(dx, dy);
						mapView.paint(dx, dy, true);
						// The anchor moves to the current point, so each panBy is only the step
						// since the previous drag event.
						mousePressedCoordinates = coords;
					}
				}
				else if (mapClipping.get() && (mousePressedCoordinates != null && coords != null)) {
					// The rectangle is removed and rebuilt on every drag event so that only the
					// latest one is shown.
					mapView.removeTopShape(zoomArea);
					zoomArea.getPoints().clear();
					clearOtherClippingNodes();
					
					if (otherMapClipping.get()) {
						paintOtherClippingNodes(coords);
					}
					else {
						//rectangle
						zoomArea.getPoints().addAll(mousePressedCoordinates.getLongitude(), mousePressedCoordinates.getLatitude(),
								coords.getLongitude(), mousePressedCoordinates.getLatitude(), coords.getLongitude(), coords.getLatitude(),
								mousePressedCoordinates.getLongitude(), coords.getLatitude());
						mapView.addTopShape(zoomArea);
					}
				}
			}
		}
		
		clearPaneUserData(event);
	}
	
	/**
	 * Clears the pane user data, except the changed object.
	 * @param event
	 */
	private void clearPaneUserData(Event event) {
		// Kept during an object drag so that the dragged object survives from one drag event to
		// the next.
		if (event.getSource() instanceof Pane && !objectDragging.get()) {
			((Pane)event.getSource()).setUserData(null);
		}
	}
	
	public void handleEvent(MouseEvent event) {
		EventType<? extends MouseEvent> type = event.getEventType();
		if (type == MouseEvent.MOUSE_MOVED) {
			eventMouseMoved(event);
		}
		else if (type == MouseEvent.MOUSE_DRAGGED) {
			eventMouseDragged(event);
		}
		else if (type == MouseEvent.MOUSE_PRESSED) {
			eventMousePressed(event);
		}
		else if (type == MouseEvent.MOUSE_RELEASED) {
			eventMouseReleased(event);
		}
	}
	
	public void handleEvent(ScrollEvent event) {
		EventType<? extends ScrollEvent> type = event.getEventType();
		if (type == ScrollEvent.SCROLL || type == ScrollEvent.SCROLL_STARTED || type == ScrollEvent.SCROLL_FINISHED) {
			eventScroll(event);
		}
	}
	
	public void handleEvent(TouchEvent event) {
	}
	
	public void handleEvent(SwipeEvent event) {
	}
	
	public void handleEvent(ZoomEvent event) {
	}

	/**
	 * Only events whose source is a Pane are dispatched. All events are consumed so they stop
	 * here.
	 */
	@Override
	public void handle(Event event) {
		if (event.getSource() instanceof Pane) {
			if (event instanceof MouseEvent) {
				handleEvent((MouseEvent)event);
			}
			else if (event instanceof ScrollEvent) {
				handleEvent((ScrollEvent)event);
			}
			else if (event instanceof ZoomEvent) {
				handleEvent((ZoomEvent)event);
			}
			else if (event instanceof SwipeEvent) {
				handleEvent((SwipeEvent)event);
			}
			else if (event instanceof TouchEvent) {
				handleEvent((TouchEvent)event);
			}
		}
		clearPaneUserData(event);
		event.consume();
	}
	
	/**
	 * Does the event start a pressed map dragging?
	 * Tests if primary button is pressed
	 * @param event
	 * @return
	 */
	protected boolean eventStartsMapDragging(MouseEvent event) {
		return event.isPrimaryButtonDown();
	}
	
	/**
	 * Does the event start a pressed context menu?
	 * Tests if secondary button is released
	 * @param event
	 * @return
	 */
	protected boolean eventStartsContextMenu(MouseEvent event) {
		return event.getButton() == MouseButton.SECONDARY;
	}
	
	/**
	 * Does the event start a pressed waypoint dragging?
	 * Tests if primary button is pressed
	 * @param event
	 * @return
	 */
	protected boolean eventStartsWpDragging(MouseEvent event, Waypoint backupData) {
		return backupData != null && event.isPrimaryButtonDown();
	}
	
	/**
	 * Does the event start a pressed object dragging (Weather message)?
	 * Tests if primary button is pressed
	 * @param event
	 * @return
	 */
	protected boolean eventStartsObjectDragging(MouseEvent event, ObjectProperty<?> backupData) {
		return backupData != null && event.isPrimaryButtonDown();
	}
	
	/**
	 * Does the event start a pressed forecastpoint setting?
	 * Tests if current map action mode is set to SET_FORECAST_POINT 
	 * @param event
	 * @return
	 */
	protected boolean eventStartsSettingForecastPoint(MouseEvent event) {
		// Forecast points exist only in multi-point mode. In that mode, waypoint adding requires
		// Ctrl instead of a map mode.
		if (!AppSettings.getInstance().isMultiPoint()) {
			return false;
		}
		return mode != null && MainApplicationController.WeatherTabMode.SET_FORECAST_POINT == mode.get();
	}
	
	/**
	 * Does the event start a pressed waypoint adding?
	 * Tests if current map action mode is set to ADD_WPS or NEW_VOYAGE 
	 * @param event
	 * @return
	 */
	protected boolean eventStartsWpAdding(MouseEvent event) {
		if (AppSettings.getInstance().isMultiPoint()) {
			return event.isControlDown();
		}
		return mode != null && (MainApplicationController.WeatherTabMode.ADD_WPS == mode.get() || MainApplicationController.WeatherTabMode.NEW_VOYAGE == mode.get());
	}
	
	/**
	 * Does the event start a pressed divider point adding?
	 * Tests if any divider is set and has size < 2
	 * @param event
	 * @return
	 */
	protected boolean eventStartsDividerPoint(MouseEvent event) {
		// True only while the base route has zero or one point.
		return divider != null && divider.get() != null && divider.get().getBaseRoute().getList().size() < 2;
	}
	
	/**
	 * Forward all events on the pane (eg toolbar)
	 * @param pane
	 */
	public void installOn(AnchorPane pane) {
		this.pane = pane;
		pane.setOnMouseMoved(this);
    	pane.setOnMouseDragged(this);
    	pane.setOnMousePressed(this);
    	pane.setOnMouseReleased(this);
    	pane.setOnScroll(this);
    	pane.setOnScrollStarted(this);
    	pane.setOnScrollFinished(this);
    	pane.setOnZoom(this);
    	pane.setOnZoomStarted(this);
    	pane.setOnZoomFinished(this);
    	pane.setOnSwipeDown(this);
    	pane.setOnSwipeLeft(this);
    	pane.setOnSwipeRight(this);
    	pane.setOnSwipeUp(this);
    	pane.setOnTouchMoved(this);
    	pane.setOnTouchPressed(this);
    	pane.setOnTouchReleased(this);
    	pane.setOnTouchStationary(this);
    	// Children present now get forwarders here, and the listener below covers children added
    	// later. For a ToolBar, each of its items gets a forwarder instead.
    	for (Node node: pane.getChildren()) {
    		installDispatcher(node);
    	}
    	
    	pane.getChildren().addListener(new ListChangeListener() {
			@Override
			public void onChanged(Change c) {
				c.next();
				for(Object o : c.getAddedSubList()) {

					if (o instanceof Node) {
			    		installDispatcher((Node)o);
					}
				}
			}
    	});
	}
	
	private void installDispatcher(Node node) {
		if (node instanceof ToolBar) {
			for (Node toolbarNode: ((ToolBar)node).getItems()) {
			    toolbarNode.setEventDispatcher(new PaneEventForwarder(toolbarNode));
			}
		}
		else {
		    node.setEventDispatcher(new PaneEventForwarder(node));
		}
	}
    
	/**
	 * Forwards events to the pane which has the event handler registered on
	 * Also stores userdata temporarly
	 */
    private class PaneEventForwarder implements EventDispatcher {
    	private Node node = null;
    	private EventDispatcher own;
    	public PaneEventForwarder(Node node) {
    		this.node = node;
    		EventDispatcher current = node.getEventDispatcher();
    		this.own = current instanceof PaneEventForwarder ? ((PaneEventForwarder) current).own : current;
    	}
		@Override
		public Event dispatchEvent(Event event, EventDispatchChain tail) {
			if (event != null && (event.getEventType() == MouseEvent.MOUSE_MOVED || event.getEventType() == MouseEvent.MOUSE_DRAGGED || event.getEventType() == MouseEvent.MOUSE_PRESSED || event.getEventType() == MouseEvent.MOUSE_RELEASED
					|| event.getEventType() == ScrollEvent.SCROLL || event.getEventType() == ScrollEvent.SCROLL_STARTED || event.getEventType() == ScrollEvent.SCROLL_FINISHED)) {
				
				// While an object is being dragged, the pane keeps the dragged object as user data
				// instead of taking whatever child lies under the pointer.
				if (event.getEventType() != MouseEvent.MOUSE_DRAGGED || !objectDragging.get()) {
					// The child's user data is copied onto the pane for this one event. The pane
					// handler reads it and then clears it.
					pane.setUserData(node.getUserData()); //Backup-Data for eventHandling off userdata from forwarding object
				}
				// The copy delivered to the pane has the pane as source, and getX/getY are
				// relative to the pane.
				Event.fireEvent(pane, event);
				return null;
			}
			// Other events (enter, exit, click) reach the node's own handlers, e.g. the hover of a catalogue cell.
			return own.dispatchEvent(event, tail);
		}
    }
    
	public SimpleObjectProperty<GeoPosition> getUserPosition() {
		return userPosition;
	}
}
