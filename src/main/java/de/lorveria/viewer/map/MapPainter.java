/*
 * Drives the drawing of a layered map: eleven AnchorPanes, each with its own Polygon clip, and a
 * list of LayerItems that are redrawn by calling moveTo. paint empties the panes and clips and
 * rebuilds one rectangle clip from the viewport corners. It then redraws active layers in stages:
 * the selected tile first, then primary layers at once, and, when the map is not shifted, two more
 * passes deferred to the JavaFX queue. Weather repaints are gated by a nesting counter, so
 * invalidate and revalidate calls must come in pairs. The visibility setters switch layers on or
 * off by type and index and then request a weather repaint. The land mask is either the selected
 * tile's image or the country polygons.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.spatial.LandMaskImpl;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.overlay.BathymetryContour;
import de.lorveria.viewer.overlay.CountriesLayer;
import de.lorveria.viewer.overlay.CountriesSimplifyLayer;
import de.lorveria.viewer.overlay.CountryLayer;
import de.lorveria.viewer.overlay.EcaAreaOverlay;
import de.lorveria.viewer.overlay.GraticuleLayer;
import de.lorveria.viewer.overlay.GridOverlayLayer;
import de.lorveria.viewer.overlay.HighRiskAreasLayer;
import de.lorveria.viewer.overlay.IndexedOverlay;
import de.lorveria.viewer.overlay.IsoAreaWeatherLayer;
import de.lorveria.viewer.overlay.LayerItem;
import de.lorveria.viewer.overlay.PathOverlay;
import de.lorveria.viewer.overlay.PointLayer;
import de.lorveria.viewer.overlay.RouteWaypointsLayer;
import de.lorveria.viewer.overlay.TileShapeLayer;
import de.lorveria.viewer.overlay.ValueLabelLayer;
import de.lorveria.viewer.overlay.VoyageOverlay;
import de.lorveria.viewer.overlay.WaypointLayer;
import de.lorveria.viewer.overlay.WindBarbLayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

public class MapPainter implements MapView2 {

    /**
     * One clip polygon per pane, mainClip for mainPane and layerNClip for layerNPane; each is set
     * once in the constructor and afterwards only its points change, so no clip node is shared
     * between panes, which JavaFX does not allow.
     */
    private Polygon mainClip;
    private Polygon layer1Clip;
    private Polygon layer2Clip;
    private Polygon layer3Clip;
    private Polygon layer4Clip;
    private Polygon layer5Clip;
    private Polygon layer6Clip;
    private Polygon layer7Clip;
    private Polygon layer8Clip;
    private Polygon layer9Clip;
    private Polygon layer10Clip;

    /**
     * mainPane holds shapes added through addTopShape and is emptied at the start of every paint;
     * the numbered panes are cleared selectively by paint and repaintWeatherData.
     */
    private AnchorPane mainPane;
    private AnchorPane layer1Pane;
    private AnchorPane layer2Pane;
    private AnchorPane layer3Pane;
    private AnchorPane layer4Pane;
    private AnchorPane layer5Pane;
    private AnchorPane layer6Pane;
    private AnchorPane layer7Pane;
    private AnchorPane layer8Pane;
    private AnchorPane layer9Pane;
    private AnchorPane layer10Pane;

    /**
     * Supplies the geographic corners used to build the clip rectangle and the scale that chooses
     * between the detailed and the simplified country layers.
     */
    private MapView viewport;
    /**
     * Read by paint and by every visibility setter, so it must be non-null before any of them
     * runs; the typed fields below are handles used by the route, voyage, ECA and high-risk
     * methods, each checked for null before use.
     */
    protected ArrayList<LayerItem> layers;
    protected RouteWaypointsLayer routeLayer;
    protected WaypointLayer voyageLayer;
    protected VoyageOverlay otherLayer;
    protected EcaAreaOverlay ecaLayer;
    protected HighRiskAreasLayer hrLayer;
    /**
     * Depth of nested invalidateWeatherData calls; weather repaints happen only while it is zero.
     */
    private int invalidationCount = 0;
    private Region2 landMask;
    /**
     * Selected tile layer, moved first in paint and skipped by all later passes so it is not moved
     * twice.
     */
    private LayerItem excludedLayer = null;
    /**
     * Region that contains no point and whose reset does nothing.
     */
    protected Region2 emptyLandMask = new Region2() {

        @Override
        public boolean containsPoint(GeoPosition point) {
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

    protected MapPainter(MapView viewport, AnchorPane mainPane, AnchorPane layer1Pane, AnchorPane layer2Pane, AnchorPane layer3Pane, AnchorPane layer4Pane, AnchorPane layer5Pane, AnchorPane layer6Pane, AnchorPane layer7Pane, AnchorPane layer8Pane, AnchorPane layer9Pane, AnchorPane layer10Pane) {

        this.viewport = viewport;

        this.mainPane = mainPane;
        this.layer1Pane = layer1Pane;
        this.layer2Pane = layer2Pane;
        this.layer3Pane = layer3Pane;
        this.layer4Pane = layer4Pane;
        this.layer5Pane = layer5Pane;
        this.layer6Pane = layer6Pane;
        this.layer7Pane = layer7Pane;
        this.layer8Pane = layer8Pane;
        this.layer9Pane = layer9Pane;
        this.layer10Pane = layer10Pane;

        layer1Clip = new Polygon();
        layer2Clip = new Polygon();
        layer3Clip = new Polygon();
        mainClip = new Polygon();
        layer4Clip = new Polygon();
        layer5Clip = new Polygon();
        layer6Clip = new Polygon();
        layer7Clip = new Polygon();
        layer8Clip = new Polygon();
        layer9Clip = new Polygon();
        layer10Clip = new Polygon();

        layer1Pane.setClip(layer1Clip);
        layer2Pane.setClip(layer2Clip);
        layer3Pane.setClip(layer3Clip);
        mainPane.setClip(mainClip);
        layer4Pane.setClip(layer4Clip);
        layer5Pane.setClip(layer5Clip);
        layer6Pane.setClip(layer6Clip);
        layer7Pane.setClip(layer7Clip);
        layer8Pane.setClip(layer8Clip);
        layer9Pane.setClip(layer9Clip);
        layer10Pane.setClip(layer10Clip);
    }

    @Override
    public void paint() {
        // Full repaint with no shift and not moving; because x and y are zero it also schedules
        // the deferred passes.
        paint(0, 0, false);
    }

    @Override
    public void invalidateWeatherData() {
        // Calls nest: each invalidation needs one matching revalidateWeatherData before weather
        // layers repaint again.
        invalidationCount++;
    }

    @Override
    public void revalidateWeatherData() {
        // Example: two invalidations then two revalidations give counts 2, 1, 0, and only the
        // second revalidation repaints; one extra revalidation drives the count to -1, which
        // blocks repaints until another invalidation brings it back to zero.
        invalidationCount--;
        repaintWeatherData();
    }

    @Override
    public void repaintWeatherData() {
        // With a zero count it empties panes 5, 2 and 3 and calls clear on each active indexed,
        // grid or voyage layer, leaving inactive layers untouched.
        if (invalidationCount == 0) {
            layer5Pane.getChildren().clear();
            layer2Pane.getChildren().clear();
            layer3Pane.getChildren().clear();
            for (LayerItem layer : layers) {
                if(layer.isActive() && (layer instanceof IndexedOverlay || layer instanceof GridOverlayLayer || layer instanceof VoyageOverlay))
                    layer.clear();
            }
        }
    }

    @Override
    public void paint(double x, double y, boolean moving) {
        // The deferred runnables capture start too, so their logged times include the wait on the
        // FX queue.
        Date start = new Date();

        mainPane.getChildren().clear();
        // While moving, panes 1 and 4 keep their content; layer8Pane is not cleared here, only its
        // clip is reset below.
        if (!moving) {
            layer1Pane.getChildren().clear();
            layer4Pane.getChildren().clear();
        }
        layer2Pane.getChildren().clear();
        layer3Pane.getChildren().clear();
        layer5Pane.getChildren().clear();
        layer6Pane.getChildren().clear();
        layer7Pane.getChildren().clear();
        layer9Pane.getChildren().clear();
        layer10Pane.getChildren().clear();

        LogDispatcher.getInstance().log("Panes cleared after " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.DEBUG);

        // Clips are emptied and rebuilt on every paint so they follow the current viewport
        // corners.
        mainClip.getPoints().clear();
        layer1Clip.getPoints().clear();
        layer2Clip.getPoints().clear();
        layer3Clip.getPoints().clear();
        layer4Clip.getPoints().clear();
        layer5Clip.getPoints().clear();
        layer6Clip.getPoints().clear();
        layer7Clip.getPoints().clear();
        layer8Clip.getPoints().clear();
        layer9Clip.getPoints().clear();
        layer10Clip.getPoints().clear();

        LogDispatcher.getInstance().log("Clips cleared after " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.DEBUG);

        // The clip is the axis-aligned rectangle between the two corners, stored as
        // longitude/latitude pairs in the order top-left, top-right, bottom-right, bottom-left;
        // corners (10, 60) and (30, 40) give the points 10,60 30,60 30,40 10,40.
        GeoPosition topLeft = viewport.polygonPoint(0.0, 0.0);
        GeoPosition bottomRight = viewport.polygonPoint(1.0, 1.0);
        mainClip.getPoints().addAll(
                new Double[]{
                    topLeft.getLongitude(), topLeft.getLatitude(),
                    bottomRight.getLongitude(), topLeft.getLatitude(),
                    bottomRight.getLongitude(), bottomRight.getLatitude(),
                    topLeft.getLongitude(), bottomRight.getLatitude()});

        // Each pane's clip gets its own copy of the same four corners, since one clip node cannot
        // serve several panes.
        layer1Clip.getPoints().addAll(mainClip.getPoints());
        layer2Clip.getPoints().addAll(mainClip.getPoints());
        layer3Clip.getPoints().addAll(mainClip.getPoints());
        layer4Clip.getPoints().addAll(mainClip.getPoints());
        layer5Clip.getPoints().addAll(mainClip.getPoints());
        layer6Clip.getPoints().addAll(mainClip.getPoints());
        layer7Clip.getPoints().addAll(mainClip.getPoints());
        layer8Clip.getPoints().addAll(mainClip.getPoints());
        layer9Clip.getPoints().addAll(mainClip.getPoints());
        layer10Clip.getPoints().addAll(mainClip.getPoints());

        LogDispatcher.getInstance().log("New Clips defined after " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.DEBUG);

        //paint the tiles in original position
        if (excludedLayer != null) {
            // The selected tile is moved before any other layer, with the same shift and moving
            // flag.
            excludedLayer.moveTo(x, y, moving);
        }
        LogDispatcher.getInstance().log("Tile shapes painted after " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.DEBUG);
        final double scaleThreshold = 8.0;

        // At scale 8.0 or above the detailed country layer is active and the simplified one is
        // off; at 7.9 it is the reverse. This runs before the passes so their isActive checks see
        // the new state.
        for (LayerItem layer : layers) {
            if (layer instanceof CountryLayer) {
                layer.setActive(viewport.getScaleProperty().get() >= scaleThreshold);
            } else if (layer instanceof CountriesSimplifyLayer) {
                layer.setActive(viewport.getScaleProperty().get() < scaleThreshold);
            }
        }

        // First pass, run synchronously: graticule, grid, ECA, voyage, route and waypoint layers,
        // so a drag still shows them shifted by x and y.
        for (LayerItem layer : layers) {
            if (layer.isActive() && layer != excludedLayer) {
                if (isPrimaryLayer(layer)) {
                    layer.moveTo(x, y, moving);
                }
            }
        }

        // the remaining layers are painted later, and only when the map is not shifted
        if (x == 0 && y == 0) {
            // Both runnables run later on the JavaFX application thread in submission order,
            // secondary pass before whole-map pass; they are only scheduled when x and y are zero,
            // so the x and y they capture are always zero.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    for (LayerItem layer : layers) {
                        if (layer.isActive() && layer != excludedLayer && isSecondaryLayer(layer)) {
                            layer.moveTo(x, y, moving);
                        }
                    }
                    LogDispatcher.getInstance().log("Most layer painted after " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.DEBUG);
                }
            });

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The land mask is dereferenced directly, so selectTile must have set a mask
                    // before any unshifted paint.
                    getLandMask().reset();
                    for (LayerItem layer : layers) {
                        // isWholeMapLayer accepts every layer, so this pass calls moveTo on every
                        // active layer except the selected tile, including those already moved by
                        // the earlier passes.
                        if (layer.isActive() && layer != excludedLayer && isWholeMapLayer(layer)) {
                            layer.moveTo(x, y, moving);
                        }
                    }
                    LogDispatcher.getInstance().log("Whole map painted in " + (new Date().getTime() - start.getTime()) + " ms", LogDispatcher.LogLevel.INFO);
                }
            });
        }
    }

    private boolean isPrimaryLayer(LayerItem layer) {
        return layer instanceof GraticuleLayer
                || layer instanceof GridOverlayLayer
                || layer instanceof EcaAreaOverlay
                || layer instanceof VoyageOverlay
                || layer instanceof RouteWaypointsLayer
                || layer instanceof WaypointLayer;
    }

    private boolean isSecondaryLayer(LayerItem layer) {
        // Point layers, plus wind-barb layers whose isVisible is false.
        return layer instanceof PointLayer
                || (!layer.isVisible() && layer instanceof WindBarbLayer);
    }

    private boolean isWholeMapLayer(LayerItem layer) {
        return true;
    }

    @Override
    public void removeTopShape(Shape shape) {
        // Shapes added to or removed from mainPane last only until the next paint, which empties
        // that pane.
        mainPane.getChildren().remove(shape);
    }

    protected void selectTile(TileShapeLayer tile) {
        // A null tile restores the country-polygon mask but leaves excludedLayer pointing at the
        // previously selected tile.
        if (tile != null) {
            this.excludedLayer = tile;
            setLandMask(new TileLandMask(tile));
        } else {
            setLandMask(new LandMaskImpl(CountriesLayer.countryPolygons, true));
        }
    }

    @Override
    public Region2 getLandMask() {
        return landMask;
    }

    private void setLandMask(Region2 landMask1) {
        this.landMask = landMask1;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        // Passes the timestamp to every indexed overlay, active or not; nothing is repainted here.
        for (LayerItem layer : layers) {
            if (layer instanceof IndexedOverlay) {
                ((IndexedOverlay) layer).setTimestamp(timestamp);
            }
        }
    }

    @Override
    public void setGridVisibility(boolean visible, int index) {
        // Switches every wind-barb layer with a matching index, then requests a weather repaint,
        // which is skipped while invalidations are pending; the two setters below follow the same
        // pattern for contour and value-label layers.
        for (LayerItem layer : layers) {
            if (layer instanceof WindBarbLayer) {
                if (((WindBarbLayer) layer).getIndex() == index) {
                    layer.setActive(visible);
                }
            }
        }
        repaintWeatherData();
    }

    @Override
    public void setIsoLinesVisibility(boolean visible, int index) {
        for (LayerItem layer : layers) {
            if (layer instanceof BathymetryContour) {
                if (((BathymetryContour) layer).getIndex() == index) {
                    layer.setActive(visible);
                }
            }
        }
        repaintWeatherData();
    }

    @Override
    public void setMinMaxVisibility(boolean visible, int index) {
        for (LayerItem layer : layers) {
            if (layer instanceof ValueLabelLayer) {
                if (((ValueLabelLayer) layer).getIndex() == index) {
                    layer.setActive(visible);
                }
            }
        }
        repaintWeatherData();
    }

    @Override
    public void setIsoAreaVisibility(boolean visible, int index) {

        // Only one index can be shown: every iso-area layer is switched off first, then those
        // matching the index take the visible flag, so with visible false all iso-area layers end
        // up off.
        for (LayerItem layer : layers) {
            if (layer instanceof IsoAreaWeatherLayer) {
                if (layer.isActive()) {
                    layer.setActive(false);
                }
            }
        }

        for (LayerItem layer : layers) {
            if (layer instanceof IsoAreaWeatherLayer) {
                // IsoAreaWeatherLayer instances are indexed through PathOverlay, so each one must also be
                // a PathOverlay or this cast throws.
                if (((PathOverlay) layer).getIndex() == index) {
                    layer.setActive(visible);
                }
            }
        }
        repaintWeatherData();
    }

    @Override
    public void repaintRoute() {
        if (routeLayer != null) {
            routeLayer.clear();
        }
    }

    @Override
    public void addTopShape(Shape shape) {
        mainPane.getChildren().add(shape);
    }

    @Override
    public void repaintVoyages() {
        if (voyageLayer != null) {
            voyageLayer.clear();
        }
    }

    @Override
    public void showVoyageComponents(boolean visible) {
        if (voyageLayer != null) {
            // Only changes marker visibility on the voyage layer; no repaint is requested.
            voyageLayer.setMarkersVisible(visible);
        }
    }

    @Override
    public void repaintOthers() {
        if (otherLayer != null) {
            otherLayer.clear();
        }
    }

    @Override
    public void showHrAreas(Boolean visible) {
        if (hrLayer != null) {
            hrLayer.setActive(visible);
        }
    }

    @Override
    public void showEcaAreas(Boolean visible) {
        if (ecaLayer != null) {
            ecaLayer.setActive(visible);
        }
    }

    @Override
    public Boolean getGridState(Integer index) {
        // Returns the active state of the first matching wind-barb layer, or null when no layer
        // has that index, so callers can tell a missing layer from an inactive one; the two
        // getters below work the same way.
        for (LayerItem layer : layers) {
            if (layer instanceof WindBarbLayer) {
                if (((WindBarbLayer) layer).getIndex() == index) {
                    return new Boolean(layer.isActive());
                }
            }
        }
        return null;
    }

    @Override
    public Boolean getLinesState(Integer index) {
        for (LayerItem layer : layers) {
            if (layer instanceof BathymetryContour) {
                if (((BathymetryContour) layer).getIndex() == index) {
                    return new Boolean(layer.isActive());
                }
            }
        }
        return null;
    }

    @Override
    public Boolean getIsoAreaState(Integer index) {
        for (LayerItem layer : layers) {
            if (layer instanceof IsoAreaWeatherLayer) {
                if (((PathOverlay) layer).getIndex() == index) {
                    return new Boolean(layer.isActive());
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<GeoPosition> getRouteBoundingBox() {
        // Returns the route layer's points, or null when no route layer is set.
        if (routeLayer != null) {
            return routeLayer.getRoutePoints();
        }
        return null;
    }

    @Override
    public ArrayList<GeoPosition> getRouteBoundingBox(Voyage voyage) {
        if (voyageLayer != null) {
            // Returns the voyage layer's positions for the given voyage, or null without a voyage
            // layer.
            return voyageLayer.getPosition(voyage);
        }
        return null;
    }

    /**
     * This and the following show methods do nothing in this class.
     */
    @Override
    public void showRoutingPoints(Boolean visible) {
    }

    @Override
    public void showAvoidingPoints(Boolean visible) {
    }

    @Override
    public void showIslands(Boolean visible) {
    }

    @Override
    public void showXPoints(Boolean visible) {
    }

    @Override
    public void showPathfinding(Boolean visible) {
    }

    @Override
    public void showSnapshotData(Boolean visible) {

    }

    @Override
    public BooleanProperty getInitialised() {
        // Returns null rather than a property, as do the two getters below, so callers must check
        // before binding or reading.
        return null;
    }

    @Override
    public StringProperty getProgressMsg() {
        return null;
    }

    @Override
    public HashMap<String, GeoPosition> getPortList() {
        return null;
    }

    @Override
    public void showPorts(boolean visible) {
    }

    /**
     * Land mask backed by the selected tile's image, reading coordinates as pixel positions.
     */
    private class TileLandMask implements Region2 {

        private TileShapeLayer tile;
        private BufferedImage landImage;

        public TileLandMask(TileShapeLayer tile) {
            this.tile = tile;
            reset();
        }

        @Override
        public void reset() {
            // Re-reads the image from the tile, so a redrawn tile image is picked up when paint
            // resets the mask.
            this.landImage = tile.getImage();
        }

        @Override
        public boolean containsPoint(GeoPosition point) {
            // Longitude is used as the pixel column and latitude as the pixel row, with no
            // conversion.
            return containsCoords(point.getLongitude(), point.getLatitude());
        }

        // black pixels, and anything outside the image, count as land
        @Override
        public boolean containsCoords(double x, double y) {

            // The int cast truncates, so x 3.7 reads column 3; a null image makes every point
            // land.
            if (landImage != null && x >= 0 && x < landImage.getWidth() && y >= 0 && y < landImage.getHeight()) {
                // getRGB returns an ARGB value, so only opaque black equals Color.BLACK.getRGB();
                // a transparent black pixel counts as not land.
                if (landImage.getRGB((int) x, (int) y) != Color.BLACK.getRGB()) {
                    return false;
                }
            } else {
                return true;
            }
            return true;
        }

    }
}
