/*
 * Paints a stack of map layers onto nine JavaFX panes, each clipped by its own polygon, and
 * provides toggles for single layers. paint(dx, dy, insert) clears the panes, rebuilds every clip
 * from the points in othersClip after mapView.updateFxPolygon, and picks country and lake layers
 * by scale. The layer drawing itself is deferred to an AnimationTimer that runs once on the next
 * pulse. Only the timer stored in activeTimer may draw, so a newer paint overrides one that is
 * still waiting. Weather repaints are held back while invalidations outnumber revalidations.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.spatial.LandMaskImpl;
import de.lorveria.viewer.fx.components.panes.CanvasAnchorPane;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.overlay.BathymetryContour;
import de.lorveria.viewer.overlay.BathymetryOverlay;
import de.lorveria.viewer.overlay.CanalLayer;
import de.lorveria.viewer.overlay.CityAreasLayer;
import de.lorveria.viewer.overlay.CityNameLayer;
import de.lorveria.viewer.overlay.CityNameLayer2;
import de.lorveria.viewer.overlay.CityNamesLayer;
import de.lorveria.viewer.overlay.CityNamesLayer2;
import de.lorveria.viewer.overlay.CountriesLayer;
import de.lorveria.viewer.overlay.CountriesSimplifyLayer;
import de.lorveria.viewer.overlay.CountryLayer;
import de.lorveria.viewer.overlay.EcaAreaOverlay;
import de.lorveria.viewer.overlay.GraticuleLayer;
import de.lorveria.viewer.overlay.GridCellLayer;
import de.lorveria.viewer.overlay.GridOverlayLayer;
import de.lorveria.viewer.overlay.HighRiskAreasLayer;
import de.lorveria.viewer.overlay.IndexedOverlay;
import de.lorveria.viewer.overlay.IsoAreaWeatherLayer;
import de.lorveria.viewer.overlay.LakesLayer;
import de.lorveria.viewer.overlay.LakesLayer2;
import de.lorveria.viewer.overlay.LayerItem;
import de.lorveria.viewer.overlay.PathOverlay;
import de.lorveria.viewer.overlay.PathfindingLayer;
import de.lorveria.viewer.overlay.PointLayer;
import de.lorveria.viewer.overlay.RiversLayer;
import de.lorveria.viewer.overlay.RouteWaypointsLayer;
import de.lorveria.viewer.overlay.SnapshotInfoOverlay;
import de.lorveria.viewer.overlay.TileShapeLayer;
import de.lorveria.viewer.overlay.UnLocodeOverlay;
import de.lorveria.viewer.overlay.ValueLabelLayer;
import de.lorveria.viewer.overlay.VoyageOverlay;
import de.lorveria.viewer.overlay.WaypointLayer;
import de.lorveria.viewer.overlay.WindBarbLayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

public class MapRenderer implements MapView2 {

    /**
     * When true, a shifted paint translates the top shape pane and its clip instead of redrawing
     * every layer, and the animated children are hidden during the shift.
     */
    private boolean movePanes = true;

    /**
     * There is one clip per pane. All nine get the same points on each paint, and only
     * topShapeClip is also translated.
     */
    private Polygon othersClip;
    private Polygon weatherClip;
    private Polygon gridClip;
    private Polygon topShapeClip;
    private Polygon overlayClip;
    private Polygon labelClip;
    private Polygon routeClip;
    private Polygon voyageClip;
    private Polygon animatedClip;

    private AnchorPane othersPane;
    private AnchorPane weatherPane;
    private AnchorPane gridPane;
    private AnchorPane topShapePane;
    private AnchorPane overlayPane;
    private AnchorPane labelPane;
    private AnchorPane routePane;
    private AnchorPane voyagePane;
    private AnchorPane animatedPane;

    private MapView mapView;

    /**
     * The constructor leaves this null, and every paint, weather repaint and visibility call loops
     * over it, so it must be set before any of them runs.
     */
    protected ArrayList<LayerItem> layers;

    protected RouteWaypointsLayer routingLayer;

    protected WaypointLayer voyageLayer;

    protected VoyageOverlay othersLayer;

    protected SnapshotInfoOverlay snapShotLayer;

    protected UnLocodeOverlay ports;

    protected EcaAreaOverlay ecaAreas;

    protected HighRiskAreasLayer hrAreas;

    protected PathfindingLayer pathfinder;

    protected CityNameLayer2 xPoints;

    protected CityNamesLayer routingPoints;

    protected CityNameLayer avoidingPoints;

    protected CityNameLayer islands;

    /**
     * Nesting depth of weather invalidations. repaintWeatherData acts only at zero, so each
     * invalidate needs a matching revalidate.
     */
    private int weatherInvalidations = 0;

    /**
     * Stays null until setTilesAndLandMask runs; getLandMask returns it as it is.
     */
    private Region2 landMask;

    protected BooleanProperty initialised = new SimpleBooleanProperty(false);

    protected StringProperty progressMsg = new SimpleStringProperty("");

    /**
     * The most recently started timer. A MapPainter draws items only while it is still this timer.
     */
    private AnimationTimer activeTimer;

    /**
     * A region that contains no land anywhere and has nothing to reset.
     */
    protected Region2 noLandMask = new Region2() {

        @Override
        public boolean containsPoint(GeoPosition position) {
            return false;
        }

        @Override
        public boolean containsCoords(double x, double y) {
            return false;
        }

        @Override
        public void reset() {
        }
    };

    /**
     * Null panes are allowed by setClip. The tiles background pane becomes topShapePane and the
     * tiles pane becomes overlayPane.
     */
    protected MapRenderer(MapView mapView, AnchorPane othersPane, AnchorPane othersBkgPane, AnchorPane weatherPane, AnchorPane gridPane, AnchorPane tilesBkgPane, AnchorPane tilesPane,
                             AnchorPane labelPane, AnchorPane routePane, AnchorPane voyagePane, AnchorPane animationPane, AnchorPane voyageInfoPane, AnchorPane controlsPane) {
        this.mapView = mapView;
        this.othersPane = othersPane;
        this.weatherPane = weatherPane;
        this.gridPane = gridPane;
        this.topShapePane = tilesBkgPane;
        this.overlayPane = tilesPane;
        this.labelPane = labelPane;
        this.routePane = routePane;
        this.voyagePane = voyagePane;
        this.animatedPane = animationPane;

        this.weatherClip = new Polygon();
        this.gridClip = new Polygon();
        this.othersClip = new Polygon();
        this.topShapeClip = new Polygon();
        this.overlayClip = new Polygon();
        this.labelClip = new Polygon();
        this.routeClip = new Polygon();
        this.voyageClip = new Polygon();
        this.animatedClip = new Polygon();

        this.setClip(weatherPane, weatherClip);
        this.setClip(gridPane, gridClip);
        this.setClip(othersPane, othersClip);
        this.setClip(tilesBkgPane, topShapeClip);
        this.setClip(tilesPane, overlayClip);
        this.setClip(labelPane, labelClip);
        this.setClip(routePane, routeClip);
        this.setClip(voyagePane, voyageClip);
        this.setClip(animationPane, animatedClip);

    }

    public void setClip(AnchorPane pane, Polygon clip) {
        if (pane != null) {
            pane.setClip(clip);
        }
    }

    public void setMovePanes(boolean movePanes) {
        this.movePanes = movePanes;
    }

    @Override
    public BooleanProperty getInitialised() {
        return initialised;
    }

    @Override
    public StringProperty getProgressMsg() {
        return progressMsg;
    }

    @Override
    public void paint() {
        // A full repaint with no shift, ignored until initialised turns true.
        if (initialised.get()) {
            paint(0, 0, false);
        }
    }
    
    @Override
    public void invalidateWeatherData() {
        weatherInvalidations++;
    }

    @Override
    public void revalidateWeatherData() {
        // Decrements the count and then tries to repaint; the repaint happens only once the count
        // is back at zero.
        weatherInvalidations--;
        repaintWeatherData();
    }

    @Override
    public void repaintWeatherData() {
        // Clears the weather, grid and label panes and calls clear on the active indexed,
        // grid-overlay and voyage layers; no moveTo is called here.
        if (weatherInvalidations == 0 && initialised.get()) {
            clearPane(this.labelPane);
            clearPane(this.weatherPane);
            clearPane(this.gridPane);
            for (LayerItem item : layers) {
                if (item.isActive() && ((item instanceof IndexedOverlay) || (item instanceof GridOverlayLayer) || (item instanceof VoyageOverlay)))
                    item.clear();
            }
        }
    }

    @Override
    public void paint(double dx, double dy, boolean insert) {
        // start is handed to the painter so that its log lines time the whole paint.
        Date start = new java.util.Date();

        clearPane(this.othersPane);
        // An insert keeps the top shape pane's children, so shapes added by addTopShape survive
        // it; a plain paint removes them.
        if (!insert) {
            clearPane(this.topShapePane);
        }
        clearPane(this.weatherPane);
        clearPane(this.gridPane);
        clearPane(this.labelPane);
        clearPane(this.overlayPane);
        clearPane(this.routePane);
        // animatedPane is not cleared; its children are only hidden and shown again.
        clearPane(this.voyagePane);
        LogDispatcher.getInstance().log("Panes cleared after " + (new Date().getTime() - start.getTime()) + " ms", LogLevel.DEBUG);

        othersClip.getPoints().clear();
        weatherClip.getPoints().clear();
        gridClip.getPoints().clear();
        topShapeClip.getPoints().clear();
        overlayClip.getPoints().clear();
        labelClip.getPoints().clear();
        routeClip.getPoints().clear();
        voyageClip.getPoints().clear();
        animatedClip.getPoints().clear();

        LogDispatcher.getInstance().log("Clips cleared after " + (new Date().getTime() - start.getTime()) + " ms", LogLevel.DEBUG);

        // The clips are emptied first, so othersClip holds only the points set by this call, and
        // the loop below copies them to the other eight clips.
        mapView.updateFxPolygon(othersClip);

        if (movePanes) {
            // The clip moves opposite to the pane, so after topShapePane shifts by (dx, dy) its
            // clipped area stays fixed on screen. For example, a pan of (30, -10) moves the pane
            // by (30, -10) and the clip by (-30, 10). Both offsets accumulate until a plain paint
            // resets them.
            if (dx == 0 && dy == 0 && !insert) {
                resetNode(topShapeClip);
            } else {
                moveNode(topShapeClip, -dx, -dy);
            }
        }

        weatherClip.getPoints().addAll(othersClip.getPoints());
        gridClip.getPoints().addAll(othersClip.getPoints());
        topShapeClip.getPoints().addAll(othersClip.getPoints());
        overlayClip.getPoints().addAll(othersClip.getPoints());
        labelClip.getPoints().addAll(othersClip.getPoints());
        routeClip.getPoints().addAll(othersClip.getPoints());
        voyageClip.getPoints().addAll(othersClip.getPoints());
        animatedClip.getPoints().addAll(othersClip.getPoints());

        LogDispatcher.getInstance().log("New Clips defined after " + (new Date().getTime() - start.getTime()) + " ms", LogLevel.DEBUG);

        // The scale picks between detailed and simplified layers. At scale 8 the country layer is
        // active and at 7 the simplified one is; lakes switch the same way at 16.
        for (LayerItem item: layers) {
            if (item instanceof CountryLayer) {
                item.setActive(mapView.getScaleProperty().get() >= 8);
            } else if (item instanceof CountriesSimplifyLayer) {
                item.setActive(mapView.getScaleProperty().get() < 8);
            }
        }
        for (LayerItem item: layers) {
            if (item instanceof LakesLayer) {
                item.setActive(mapView.getScaleProperty().get() >= 16);
            } else if (item instanceof LakesLayer2) {
                item.setActive(mapView.getScaleProperty().get() < 16);
            }
        }

        if (movePanes) {
            // A plain paint undoes any earlier shift and redraws all layers. A shift only moves
            // what is already drawn and repaints graticules.
            if (dx == 0 && dy == 0 && !insert) {
                this.resetNode(topShapePane);

                startTimer(dx, dy, insert, start);
            } else {
                this.moveNode(topShapePane, dx, dy);

                // The animated children stay hidden until a MapPainter run shows them again while
                // movePanes is true.
                for (Node node: animatedPane.getChildren()) {
                    node.setVisible(false);
                }

                // Assigning activeTimer here also cancels a MapPainter that is still waiting for
                // its pulse.
                AnimationTimer timer = new ShiftedLayerPainter(dx, dy, insert, start);
                activeTimer = timer;
                timer.start();
            }
        } else {
            startTimer(dx, dy, insert, start);
        }
    }

    /**
     * Runs once on the next pulse and only moves graticule layers by the shift.
     */
    private final class ShiftedLayerPainter extends AnimationTimer {

        private double dx;
        private double dy;
        private boolean insert;

        private ShiftedLayerPainter(double dx, double dy, boolean insert, Date start) {
            this.dx = dx;
            this.dy = dy;
            this.insert = insert;
        }

        @Override
        public void handle(long now) {

            for (LayerItem item: layers) {
                if ((item instanceof GraticuleLayer)) {
                    item.moveTo(dx, dy, insert);
                }
            }

            this.stop();
        }
    }

    /**
     * Runs once on the next pulse and draws active layers through moveTo in three passes. Passes
     * two and three need a zero shift, so a shifted paint with movePanes off redraws only the
     * first-pass layers.
     */
    private final class MapPainter extends AnimationTimer {

        private double dx;
        private double dy;
        private boolean insert;
        private Date startTime;

        private MapPainter(double dx, double dy, boolean insert, Date start) {
            this.dx = dx;
            this.dy = dy;
            this.insert = insert;
            this.startTime = start;
        }

        @Override
        public void handle(long now) {
            
            for (LayerItem item: layers) {
                if (item.isActive()) {
                    if (isFirstPassLayer(item)) {
                        // If paint ran again before this pulse, activeTimer points at the newer
                        // timer, and each item is only logged as cancelled.
                        if (activeTimer == this) {
                            item.moveTo(dx, dy, insert);
                            LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " painted after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                        } else {
                            LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " cancelled after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                        }
                    }
                }
            }
            
            // Only the shift decides this; insert alone does not skip passes two and three.
            if (dx == 0 && dy == 0) {
                for (LayerItem item: layers) {
                    if (item.isActive()) {
                        if (isSecondPassLayer(item)) {
                            if (activeTimer == this) {
                                item.moveTo(dx, dy, insert);
                                LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " painted after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                            } else {
                                LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " cancelled after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                            }
                        }
                    }
                }

                for (LayerItem item: layers) {
                    if (item.isActive()) {
                        if (isThirdPassLayer(item)) {
                            if (activeTimer == this) {
                                item.moveTo(dx, dy, insert);
                                LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " painted after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                            } else {
                                LogDispatcher.getInstance().log(item.getClass().getSimpleName() + " cancelled after: " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.DEBUG);
                            }
                        }
                    }
                }

            }

            // Shows the children that a shifted paint hid.
            if (movePanes) {
                for (Node node: animatedPane.getChildren()) {
                    node.setVisible(true);
                }
            }

            LogDispatcher.getInstance().log("Whole map painted in " + (new Date().getTime() - startTime.getTime()) + " ms", LogLevel.INFO);

            // Stopping keeps handle to a single run for each paint.
            this.stop();
        }
    }

    /**
     * Non-canvas panes lose all their children. Canvas panes keep their nodes, except labels on
     * the label pane, and have their canvas wiped. The weather pane also loses its image views
     * first. Children are copied to a new list before removal so that the iteration is not
     * disturbed.
     */
    public void clearPane(AnchorPane pane) {
        if (pane != null && pane == this.weatherPane) {
            for (Object child: new ArrayList<>(pane.getChildren())) {
                if (child instanceof ImageView) {
                    pane.getChildren().remove(child);
                }
            }
        }
        if (pane != null) {
            if (pane instanceof CanvasAnchorPane) {
                if (pane == labelPane) {
                    for (Object child: new ArrayList<>(pane.getChildren())) {
                        if (child instanceof Label) {
                            pane.getChildren().remove(child);
                        }
                    }
                }

                clearCanvasPane(pane);
                
            } else {
                pane.getChildren().clear();
            }
        }
    }

    public void clearCanvasPane(Pane pane) {
        // The pane must be a CanvasAnchorPane, or this cast throws.
        CanvasAnchorPane pane2 = (CanvasAnchorPane) pane;
        Canvas canvas = pane2.getCanvas();
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            // The old area is wiped first, and then the canvas is resized to follow the pane's
            // current size.
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (canvas.getWidth() != pane2.getWidth()) {
                canvas.setWidth(pane2.getWidth());
            }
            if (canvas.getHeight() != pane2.getHeight()) {
                canvas.setHeight(pane2.getHeight());
            }
        }
    }

    protected void resetNode(Node node) {
        node.setTranslateX(0.0);
        node.setTranslateY(0.0);
    }

    /**
     * Adds to the current translation, so repeated shifts accumulate until resetNode is called.
     */
    protected void moveNode(Node node, double dx, double dy) {
        node.setTranslateX(node.getTranslateX() + dx);
        node.setTranslateY(node.getTranslateY() + dy);
    }

    protected void startTimer(double dx, double dy, boolean insert, Date start) {
        AnimationTimer timer = new MapPainter(dx, dy, insert, start);
        activeTimer = timer;
        timer.start();
    }

    /**
     * Layers drawn on every MapPainter run, whether or not there is a shift.
     */
    private boolean isFirstPassLayer(LayerItem item) {
        return (item instanceof GraticuleLayer) ||
                (item instanceof GridCellLayer) ||
                (item instanceof GridOverlayLayer) ||
                (item instanceof SnapshotInfoOverlay) ||
                (item instanceof EcaAreaOverlay) ||
                (item instanceof HighRiskAreasLayer) ||
                (item instanceof CityNameLayer2) ||
                (item instanceof CityNamesLayer) ||
                (item instanceof CityNameLayer) ||
                (item instanceof VoyageOverlay) ||
                (item instanceof RouteWaypointsLayer) ||
                (item instanceof WaypointLayer) ||
                (item instanceof BathymetryOverlay) ||
                (item instanceof CountryLayer) ||
                (item instanceof CountriesSimplifyLayer) ||
                (item instanceof CityAreasLayer) ||
                (item instanceof CityNamesLayer2) ||
                (item instanceof UnLocodeOverlay) ||
                (item instanceof LakesLayer) ||
                (item instanceof LakesLayer2) ||
                (item instanceof CanalLayer) ||
                (item instanceof RiversLayer);
    }

    private boolean isSecondPassLayer(LayerItem item) {
        // Point layers and hidden wind barb layers go second; visible wind barb layers fall to the
        // third pass.
        return !isFirstPassLayer(item) && ((item instanceof PointLayer) || (!item.isVisible() && (item instanceof WindBarbLayer)));
    }

    /**
     * Everything else, so each active layer falls into exactly one pass.
     */
    private boolean isThirdPassLayer(LayerItem item) {
        return !isFirstPassLayer(item) && !isSecondPassLayer(item);
    }

    @Override
    public void removeTopShape(Shape shape) {
        // Shapes are also removed by a plain paint, which clears this pane.
        topShapePane.getChildren().remove(shape);
    }

    protected void setTilesAndLandMask(TileShapeLayer tiles) {
        // The mask is built from CountriesLayer's shared country polygons.
        setLandMask(new LandMaskImpl( CountriesLayer.countryPolygons, true));
    }

    @Override
    public Region2 getLandMask() {
        return landMask;
    }

    private void setLandMask(Region2 region2) {
        landMask = region2;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        // Every indexed overlay gets the timestamp, active or not, and nothing repaints here.
        for (LayerItem item: layers) {
            if (item instanceof IndexedOverlay) {
                ((IndexedOverlay) item).setTimestamp(timestamp);
            }
        }
    }

    @Override
    public void setGridVisibility(boolean visible, int index) {
        // Switches the wind barb layers with this index and then repaints the weather, which still
        // waits while invalidations are open.
        for (LayerItem item : layers) {
            if ((item instanceof WindBarbLayer) && ((WindBarbLayer) item).getIndex() == index) {
                item.setActive(visible);
            }
        }

        repaintWeatherData();
    }

    @Override
    public void setIsoLinesVisibility(boolean visible, int index) {
        for (LayerItem item : layers) {
            if ((item instanceof BathymetryContour) && ((BathymetryContour) item).getIndex() == index) {
                item.setActive(visible);
            }
        }

        repaintWeatherData();
    }

    @Override
    public void setMinMaxVisibility(boolean visible, int index) {
        for (LayerItem item : layers) {
            if ((item instanceof ValueLabelLayer) && ((ValueLabelLayer) item).getIndex() == index) {
                item.setActive(visible);
            }
        }

        repaintWeatherData();
    }

    @Override
    public void setIsoAreaVisibility(boolean visible, int index) {

        // All iso-area layers are switched off first, so afterwards only layers with this index
        // can be active, and hiding one leaves none showing.
        for (LayerItem item: layers) {
            if ((item instanceof IsoAreaWeatherLayer) &&
                item.isActive()) {
                item.setActive(false);
            }
        }

        for (LayerItem item: layers) {
            // The index is read through PathOverlay, so the cast throws for an iso-area layer that
            // is not one.
            if ((item instanceof IsoAreaWeatherLayer) &&
                 (((PathOverlay) item).getIndex() == index)) {
                item.setActive(visible);
            }
        }
        
        repaintWeatherData();
    }

    @Override
    public Boolean getGridState(Integer index) {
        // Returns the state of the first wind barb layer with this index, or null when none
        // matches.
        for (LayerItem item : layers) {
            if ((item instanceof WindBarbLayer) && ((WindBarbLayer) item).getIndex() == index) {
                return item.isActive();
            }
        }
        return null;
    }

    @Override
    public Boolean getLinesState(Integer index) {
        // Null when no contour layer has this index.
        for (LayerItem item : layers) {
            if ((item instanceof BathymetryContour) && ((BathymetryContour) item).getIndex() == index) {
                return item.isActive();
            }
        }
        return null;
    }

    @Override
    public Boolean getIsoAreaState(Integer index) {
        // Null when no iso-area layer has this index.
        for (LayerItem item : layers) {
            if ((item instanceof IsoAreaWeatherLayer) &&
                 (((PathOverlay) item).getIndex() == index)) {
                return item.isActive();
            }
        }
        return null;
    }
    
    @Override
    public ArrayList<GeoPosition> getRouteBoundingBox() {
        // Null when no routing layer is set.
        if (routingLayer != null)
            return routingLayer.getRoutePoints();
        return null;
    }
    
    @Override
    public ArrayList<GeoPosition> getRouteBoundingBox(Voyage voyage) {
        if (voyageLayer != null)
            return voyageLayer.getPosition(voyage);
        return null;
    }
    
    @Override
    public void repaintRoute() {
        // Clears the route pane and the routing layer without calling moveTo on it.
        clearPane(this.routePane);

        if (routingLayer != null) {
            routingLayer.clear();
        }
    }

    @Override
    public void addTopShape(Shape shape) {
        this.topShapePane.getChildren().add(shape);
    }

    @Override
    public void repaintVoyages() {
        clearPane(this.voyagePane);
        
        if (voyageLayer != null) {
            voyageLayer.clear();
        }
    }
    
    @Override
    public void showVoyageComponents(boolean value) {
        if (voyageLayer != null) {
            voyageLayer.setMarkersVisible(value);
        }
    }
    
    @Override
    public void showPorts(boolean value) {
        // This toggle and the ones below only change the active flag; nothing repaints until the
        // next paint.
        if (ports != null) {
            ports.setActive(value);
        } 
    } 
    
    @Override
    public void repaintOthers() {
        clearPane(this.othersPane);
        if (othersLayer != null) {
            othersLayer.clear();
        }
    }
    
    @Override
    public void showHrAreas(Boolean value) {
        if (hrAreas != null) {
            hrAreas.setActive(value);
        } 
    } 
    
    @Override
    public void showEcaAreas(Boolean value) {
        if (ecaAreas != null) {
            ecaAreas.setActive(value);
        } 
    } 
    
    @Override
    public void showSnapshotData(Boolean value) {
        if (snapShotLayer != null) {
            snapShotLayer.setActive(value);
        } 
    } 
    
    @Override
    public void showXPoints(Boolean value) {
        if (xPoints != null) {
            xPoints.setActive(value);
        } 
    } 
    
    @Override
    public void showRoutingPoints(Boolean value) {
        if (routingPoints != null) {
            routingPoints.setActive(value);
        } 
    } 
    
    @Override
    public void showAvoidingPoints(Boolean value) {
        if (avoidingPoints != null) {
            avoidingPoints.setActive(value);
        } 
    }

    @Override
    public void showIslands(Boolean value) {
        if (islands != null) {
            islands.setActive(value);
        }
    } 

    @Override
    public HashMap<String, GeoPosition> getPortList() {
        // Always returns null here.
        return null;
    }

    @Override
    public void showPathfinding(Boolean value) {
        if (pathfinder != null) {
            pathfinder.setActive(value);
        }
    }
}
