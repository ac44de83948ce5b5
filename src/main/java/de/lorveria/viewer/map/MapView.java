/*
 * Holds the map viewport's center and scale and converts positions between latitude/longitude and
 * pixel coordinates through a CoordinateTransformer. Any change to the center or scale property
 * fires updateView. updateView recomputes the view offset and the canvas-clamped outline polygon
 * of the projection area. On global maps it also recomputes the pixel width of one whole world.
 * Zoom, pan and fit methods only set the center and scale and rely on those listeners, so
 * setCenter must move the transformer before the property fires. State goes to and from JSON with
 * the scale stored multiplied by 100000.
 */
package de.lorveria.viewer.map;

import de.lorveria.viewer.common.format2.Sized;
import de.lorveria.viewer.common.geo.CoordinateTransformer;
import de.lorveria.viewer.common.geo.GeodesyCalculator;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.MercatorProjection;
import de.lorveria.viewer.common.geo.Projection;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

public class MapView {

    /**
     * Caps the recursion depth of subdivide, so one segment gains at most 2^6 = 64 points.
     */
    private static final int maxDepth = 6;

    private Sized canvas;

    private Projection projection;

    private CoordinateTransformer transformer;

    private GeodesyCalculator geodesy = new GeodesyCalculator();

    /**
     * Set only through setCenter; its listener rebuilds the view, so it must change only after the
     * transformer has moved to the new point.
     */
    private SimpleObjectProperty<GeoPosition> center = new SimpleObjectProperty<>();

    /**
     * The JSON "scale" divided by 100000, e.g. 250000 becomes 2.5; zoomStep keeps it within [1,
     * 100000], but zoomBy applies no clamp.
     */
    private DoubleProperty scale;

    /**
     * Pixel offset passed to every transform, recomputed by updateView as the canvas middle minus
     * the center's view position.
     */
    private SimpleObjectProperty<GeoPosition> viewCenter = new SimpleObjectProperty<>();

    /**
     * Outline of the projection area in pixels, clamped to the canvas and truncated to ints; used
     * for hit tests, polygonPoint and the JavaFX copy.
     */
    private Polygon viewPolygon;

    // Pixel width of 360 degrees of longitude on a wrapping map, otherwise null
    private Double worldWidth;

    /**
     * Listeners are registered after the first scale is set, so only the closing setCenter fires
     * the first updateView, and the transformer receives its real position there.
     */
    public MapView(Sized panelBounds, JsonObject state) {
        this.canvas = panelBounds;
        Double centerX = (Double) state.getValue("centerX");
        Double centerY = (Double) state.getValue("centerY");
        Double scaleValue = (Double) state.getValue("scale");
        this.projection = new MercatorProjection();
        this.transformer = new CoordinateTransformer(this.projection);
        this.transformer.setPosition(this.center.get());
        this.scale = new SimpleDoubleProperty();
        this.scale.set(scaleValue / 100000d);
        this.scale.addListener((observable, oldValue, newValue) -> {
            this.updateView();
        });
        this.center.addListener((observable, oldValue, newValue) -> {
            this.updateView();
        });
        this.setCenter(new GeoPosition(centerX, centerY, GeoPosition.CoordinateType.LATLON));
    }

    public DoubleProperty getScaleProperty(){
        return this.scale;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
        this.transformer = new CoordinateTransformer(this.projection);
        // A fresh transformer must sit at the current center before updateView converts through
        // it.
        this.transformer.setPosition(this.center.get());
        // Replacing the projection fires no listener, so the view is rebuilt here explicitly.
        this.updateView();
    }

    public Projection getProjection() {
        return this.projection;
    }

    /**
     * Scale is applied before the center, so each change can fire its own updateView; the second
     * one sees both new values.
     */
    public void setState(JsonObject state) {
        Double scaleValue = (Double) state.getValue("scale");
        this.scale.set(scaleValue / 100000d);
        Double centerX = (Double) state.getValue("centerX");
        Double centerY = (Double) state.getValue("centerY");
        this.setCenter(new GeoPosition(centerX, centerY, GeoPosition.CoordinateType.LATLON));
    }

    // The center is always in lat lon ..
    public GeoPosition getCenter() {
        return this.center.get();
    }

    // Normalizes the longitude into [-180, 180) and clamps the latitude to [-90, 90]
    private void setCenter(GeoPosition point) {
        double lon = point.getLongitude();
        // Only one step of wrapping: 190 becomes -170 and -200 becomes 160, but 540 only reaches
        // 180 and stays outside the range.
        if (lon >= 180) {
            lon -= 360;
        }
        if (lon < -180) {
            lon += 360;
        }
        double lat = point.getLatitude();
        if (lat > 90) {
            lat = 90;
        }
        if (lat < -90) {
            lat = -90;
        }
        point = new GeoPosition(lon, lat, GeoPosition.CoordinateType.LATLON);
        // The transformer moves first because center.set fires updateView, which converts through
        // the transformer.
        this.transformer.setPosition(point);
        this.center.set(point);
    }

    private void updateView() {
        GeoPosition viewCenterPosition = this.convert(this.center.get(), GeoPosition.CoordinateType.VIEW);
        this.viewCenter.set(new GeoPosition(this.canvas.getWidth() / 2 - viewCenterPosition.getLongitude(),
                this.canvas.getHeight() / 2 - viewCenterPosition.getLatitude(), GeoPosition.CoordinateType.VIEW));
        // Outline edges are joined as rhumb lines; on a projected map these are not subdivided, so
        // each outline point becomes one vertex.
        Polygon polygon = this.buildPolygon(this.transformer.getOutline(), GeoConstants.RouteType.RL);
        int[] x1 = new int[polygon.npoints];
        int[] y1 = new int[polygon.npoints];
        for (int i = 0; i < polygon.npoints; ++i) {
            // Each vertex is clamped to [0, width] by [0, height] before truncation, e.g. (-30,
            // 700) on an 800x600 canvas becomes (0, 600).
            double xval = (polygon.xpoints[i] < 0) ? 0 : polygon.xpoints[i];
            xval = (xval > this.canvas.getWidth()) ? this.canvas.getWidth() : xval;
            double yval = (polygon.ypoints[i] > this.canvas.getHeight()) ? this.canvas.getHeight() : polygon.ypoints[i];
            yval = (yval < 0) ? 0 : yval;
            x1[i] = (int) xval;
            y1[i] = (int) yval;
        }
        this.viewPolygon = new Polygon(x1, y1, polygon.npoints);
        // World width is the pixel distance of one degree of longitude at the reference point
        // times 360: one degree spanning 4 px gives 1440.
        if (this.isWrapping()) {
            GeoPosition c0 = this.getReference();
            GeoPosition cplus1 = new GeoPosition(c0.getLongitude() + 1.0, c0.getLatitude(), GeoPosition.CoordinateType.LATLON);
            GeoPosition vc0 = this.convert(c0, GeoPosition.CoordinateType.VIEW);
            GeoPosition vcplus1 = this.convert(cplus1, GeoPosition.CoordinateType.VIEW);
            this.worldWidth = Math.abs((vc0.getLongitude() - vcplus1.getLongitude()) * 360.0);
        } else {
            this.worldWidth = null;
        }
    }

    public GeoPosition getReference() {
        return this.transformer.getSource().getCenter();
    }

    /**
     * Recenters on least only when it is non-null and within its extended bounds, then multiplies
     * the scale unclamped; each change can fire updateView.
     */
    public void zoomBy(double amount, GeoPosition least) {
        if (least != null && least.isWithinExtendedBounds()) {
            this.setCenter(least);
        }
        this.scale.setValue(this.scale.getValue() * amount);
    }

    public void zoomStepAt(double direction, GeoPosition least) {
        if (least != null && least.isWithinExtendedBounds()) {
            this.setCenter(least);
        }
        this.zoomStep(direction);
    }

    /**
     * Zero counts as zooming in. Halving stops at 1.0 and doubling at 100000, e.g. 1.5 becomes
     * 1.0, not 0.75, and 80000 becomes 100000.
     */
    public void zoomStep(double direction) {
        if (direction < 0d){
            this.scale.setValue(Math.max(this.scale.getValue() / 2d, 1.0d));
        } else {
            this.scale.setValue(Math.min(this.scale.getValue() * 2d, 100000.0d));
        }
    }

    /**
     * Bounds are read as north latitude at index 0, east longitude at 1, south latitude at 2 and
     * west longitude at 3; their pixel spans are measured at the current scale.
     */
    public void fitWorld() {
        ArrayList<GeoPosition> bounds = this.projection.getWorldBounds();
        GeoPosition nw = new GeoPosition(bounds.get(3).getLongitude(), bounds.get(0).getLatitude(), GeoPosition.CoordinateType.LATLON);
        GeoPosition se = new GeoPosition(bounds.get(1).getLongitude(), bounds.get(2).getLatitude(), GeoPosition.CoordinateType.LATLON);
        GeoPosition center = new GeoPosition((se.getLongitude() + nw.getLongitude()) / 2.0, (nw.getLatitude() + se.getLatitude()) / 2.0, GeoPosition.CoordinateType.LATLON);
        double scaleY = this.convert(bounds.get(0), GeoPosition.CoordinateType.VIEWPART).getLatitude();
        double scaleX = this.convert(bounds.get(3), GeoPosition.CoordinateType.VIEWPART).getLongitude();
        double scaleX2 = this.convert(bounds.get(2), GeoPosition.CoordinateType.VIEWPART).getLatitude();
        double scaleY2 = this.convert(bounds.get(1), GeoPosition.CoordinateType.VIEWPART).getLongitude();
        GeoPosition nw2 = new GeoPosition(scaleX, scaleY, GeoPosition.CoordinateType.VIEWPART);
        GeoPosition se2 = new GeoPosition(scaleY2, scaleX2, GeoPosition.CoordinateType.VIEWPART);
        // The tighter axis ratio of canvas to span multiplies the scale: a 400x200 px span on an
        // 800x600 canvas gives ratios 2 and 3, so the scale doubles, capped at 100000.
        double ax = this.canvas.getWidth() / Math.abs(se2.getLongitude() - nw2.getLongitude());
        double ay = this.canvas.getHeight() / Math.abs(nw2.getLatitude() - se2.getLatitude());
        double ascale = this.scale.doubleValue() * Math.min(ax, ay);
        this.setCenter(center);
        this.scale.set(Math.min(ascale, 100000.0d));
    }

    /**
     * Points 0 and 2 serve as opposite corners; the border is taken from each side, so 10 percent
     * leaves 80 percent of the canvas for the span.
     */
    public void fitPoints(ArrayList<GeoPosition> points, double borderPercentage) {
        GeoPosition nw = this.convert(points.get(0), GeoPosition.CoordinateType.VIEWPART);
        GeoPosition se = this.convert(points.get(2), GeoPosition.CoordinateType.VIEWPART);
        double ax = (1.0 - 2.0 * borderPercentage / 100.0) * this.canvas.getWidth() / Math.abs(se.getLongitude() - nw.getLongitude());
        double ay = (1.0 - 2.0 * borderPercentage / 100.0) * this.canvas.getHeight() / Math.abs(nw.getLatitude() - se.getLatitude());
        double ascale = this.scale.doubleValue() * Math.min(ax, ay);
        // The midpoint is converted back to lat/lon before the scale changes, because the
        // conversion depends on the current scale and offset.
        GeoPosition nmp = this.convert(new GeoPosition((se.getLongitude() + nw.getLongitude()) / 2.0, (nw.getLatitude() + se.getLatitude()) / 2.0, GeoPosition.CoordinateType.VIEWPART), GeoPosition.CoordinateType.LATLON);
        this.setCenter(nmp);
        this.scale.set(Math.min(ascale, 100000.0d));
    }

    /**
     * Arguments are view pixels. A zero-width rectangle gives an infinite ratio, so the height
     * decides; if both sizes are zero the scale lands on the 100000 cap.
     */
    public void zoomToRect(double x, double x2, double y, double y2) {
        // Only zoom when the center of the rectangle lies within the view area
        double centerX = (x2 + x) / 2.0;
        double centerY = (y + y2) / 2.0;
        if (this.viewPolygon.contains(centerX, centerY)) {
            double ax = this.canvas.getWidth() / Math.abs(x2 - x);
            double ay = this.canvas.getHeight() / Math.abs(y - y2);
            double ascale = this.scale.doubleValue() * Math.min(ax, ay);
            GeoPosition nmp = this.convert(new GeoPosition(centerX, centerY, GeoPosition.CoordinateType.VIEWPART), GeoPosition.CoordinateType.LATLON);
            this.setCenter(nmp);
            this.scale.set(Math.min(ascale, 100000.0d));
        }
    }

    /**
     * Moves the center's view position by minus (a, b) pixels and converts it back; setCenter then
     * normalizes the result.
     */
    public void panBy(double a, double b) {
        GeoPosition viewPosition = this.convert(this.center.get(), GeoPosition.CoordinateType.VIEW);
        this.setCenter(this.convert(new GeoPosition(viewPosition.getLongitude() - a, viewPosition.getLatitude() - b, GeoPosition.CoordinateType.VIEW), GeoPosition.CoordinateType.LATLON));
    }

    /**
     * Returns the pixel pair itself as a VIEWPART position, unconverted, or null outside the view
     * polygon.
     */
    public GeoPosition pickPoint(double x, double y) {
        if (this.viewPolygon.contains(x, y)) {
            return new GeoPosition(x, y, GeoPosition.CoordinateType.VIEWPART);
        }
        return null;
    }

    public GeoPosition convert(GeoPosition loc, GeoPosition.CoordinateType outputType) {
        return this.transformer.transform(loc, outputType, this.scale.doubleValue(), this.viewCenter.get());
    }

    public GeoPosition toViewPart(GeoPosition geoPosition) {
        return this.convert(geoPosition, GeoPosition.CoordinateType.VIEWPART);
    }

    public GeoPosition projectPoint(GeoPosition visiblePoint) {
        return this.transformer.transformToViewPart(visiblePoint, this.scale.doubleValue(), this.viewCenter.get());
    }

    public ArrayList<GeoPosition> getBoundary() {
        return this.transformer.getBoundary();
    }

    /**
     * Maps fractions of the view polygon to pixels, taking the width from vertices 0 to 1 and the
     * height from vertices 1 to 2, so it presumes a rectangle listed from its top-left corner;
     * (0.5, 0.5) gives the middle.
     */
    public GeoPosition polygonPoint(double px, double py) {
        int width = this.viewPolygon.xpoints[1] - this.viewPolygon.xpoints[0];
        int height = this.viewPolygon.ypoints[2] - this.viewPolygon.ypoints[1];
        double x = this.viewPolygon.xpoints[0] + width * px;
        double y = this.viewPolygon.ypoints[0] + height * py;
        return new GeoPosition(x, y, GeoPosition.CoordinateType.VIEWPART);
    }

    private boolean isWrapping() {
        return this.transformer.getSource().isGlobal();
    }

    // Transforms needed to draw the span v1..v2 once or repeated one world width to the side
    public ArrayList<AffineTransform> wrapTransforms(GeoPosition v1, GeoPosition v2) {
        ArrayList transforms = new ArrayList();
        GeoPosition topLeft = this.polygonPoint(0.0, 0.0);
        GeoPosition bottomRight = this.polygonPoint(1.0, 1.0);
        if (this.isWrapping()) {
            // Compared in pixels with the view's left and right edges: a span wholly left shifts
            // right one world width, and one starting left whose shifted copy still begins before
            // the right edge is drawn twice. The mirror cases shift left, and anything else is
            // drawn in place.
            if (v2.getLongitude() < topLeft.getLongitude()) {
                transforms.add(AffineTransform.getTranslateInstance(this.worldWidth, 0.0));
            } else if (v1.getLongitude() < topLeft.getLongitude() && v1.getLongitude() + this.worldWidth < bottomRight.getLongitude()) {
                transforms.add(new AffineTransform());
                transforms.add(AffineTransform.getTranslateInstance(this.worldWidth, 0.0));
            } else if (v1.getLongitude() > bottomRight.getLongitude()) {
                transforms.add(AffineTransform.getTranslateInstance(- this.worldWidth, 0.0));
            } else if (v2.getLongitude() > bottomRight.getLongitude() && v2.getLongitude() - this.worldWidth > topLeft.getLongitude()) {
                transforms.add(new AffineTransform());
                transforms.add(AffineTransform.getTranslateInstance(- this.worldWidth, 0.0));
            } else {
                transforms.add(new AffineTransform());
            }
        } else {
            transforms.add(new AffineTransform());
        }
        return transforms;
    }

    /**
     * Inverse of the constructor's scaling: an internal scale of 2.5 is saved as 250000.
     */
    public JsonObject getState() {
        JsonObject result = new JsonObject();
        result.putValue("centerX", this.center.get().getLongitude());
        result.putValue("centerY", this.center.get().getLatitude());
        result.putValue("scale", this.scale.get() * 100000d);
        return result;
    }

    public void refresh() {
        this.updateView();
    }

    /**
     * Applies this view's scale and offset to another transformer, so its positions line up with
     * this view.
     */
    public GeoPosition convertUsing(CoordinateTransformer source, GeoPosition loc, GeoPosition.CoordinateType outputType) {
        return source.transform(loc, outputType, this.scale.get(), this.viewCenter.get());
    }

    /**
     * Walks from the highest key down, taking each level whose resolution times scale stays below
     * tilePixels and stopping at the first that does not; missing keys are skipped. With
     * tilePixels 256, scale 2 and resolutions 50, 100, 200 at levels 3, 2, 1, the products 100,
     * 200, 400 give level 2. With no match it returns size - 1, which is -1 for an empty map.
     */
    public int findLevel(HashMap<Integer, TileManager.LevelInfo> levels, int tilePixels) {
        int defaultLevel = levels.size() - 1;
        for (int i = levels.size() - 1; i >= 0; --i) {
            TileManager.LevelInfo info = levels.get(i);
            if (info == null) continue;
            double levelRes = info.resolution;
            if (levelRes * this.scale.get() < (double) tilePixels) {
                defaultLevel = i;
                continue;
            }
            break;
        }
        return defaultLevel;
    }

    /**
     * Equals scale times the view scale divided by 5, e.g. 5 at view scale 2 gives 2 pixels.
     */
    public double scaleToPixels(Double scale) {
        return 10.0d * scale * this.scale.get() / 50d;
    }

    public boolean contains(double x, double y) {
        return this.viewPolygon.contains(x, y);
    }

    /**
     * Replaces the JavaFX points with the view polygon's vertices as a flat x, y list.
     */
    public void updateFxPolygon(javafx.scene.shape.Polygon fxPolygon) {
        ObservableList<Double> points = fxPolygon.getPoints();
        points.clear();
        for (int i = 0; i < this.viewPolygon.xpoints.length; i++) {
            points.addAll((double) this.viewPolygon.xpoints[i], (double) this.viewPolygon.ypoints[i]);
        }
    }

    /**
     * A failing segment is logged and skipped, so its end point is missing; an empty point list
     * throws at get(0).
     */
    private Polygon buildPolygon(ArrayList<GeoPosition> points, GeoConstants.RouteType routeType) {
        ArrayList<GeoPosition> result = new ArrayList<GeoPosition>();
        result.add(points.get(0));
        for (int i = 1; i < points.size(); ++i) {
            try {
                this.addSegment(points.get(i - 1), points.get(i), result, routeType);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.toPolygon(result);
    }

    public Polygon segmentPolygon(GeoPosition a, GeoPosition b, GeoConstants.RouteType routeType) {
        return this.toPolygon(this.interpolate(a, b, routeType));
    }

    /**
     * Returns a first, followed by b alone or by the subdivided points ending with b.
     */
    public ArrayList<GeoPosition> interpolate(GeoPosition a, GeoPosition b, GeoConstants.RouteType routeType) {
        ArrayList<GeoPosition> segmentPoints = new ArrayList<GeoPosition>();
        segmentPoints.add(a);
        try {
            this.addSegment(a, b, segmentPoints, routeType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return segmentPoints;
    }

    private void addSegment(GeoPosition a, GeoPosition b, ArrayList<GeoPosition> ary, GeoConstants.RouteType routeType) throws Exception {
        double length = this.geodesy.distance(a, b, routeType);
        int subdivisions = 0;
        // Only great-circle routes or unprojected maps are densified; any other segment adds just
        // its end point.
        if (routeType.equals(GeoConstants.RouteType.GC) || !this.projection.isProjected()) {
            subdivisions = this.subdivisionCount(this.scale.doubleValue(), length, Math.max(Math.abs(a.getLatitude()), Math.abs(b.getLatitude())));
        }
        if (subdivisions > 0) {
            this.subdivide(a, b, subdivisions, ary, routeType);
        } else {
            ary.add(b);
        }
    }

    // Recursively halves the segment, adding 2^depth points after a
    private void subdivide(GeoPosition a, GeoPosition b, int depth, ArrayList<GeoPosition> points, GeoConstants.RouteType routeType) throws Exception {
        // Points are appended in order from a to b, each midpoint once, and the last one added is
        // b.
        if (depth <= 0) {
            points.add(b);
        } else {
            double distance = this.geodesy.distance(a, b, routeType);
            // Fails on a NaN distance when assertions are enabled, since NaN never equals itself.
            assert (distance == distance);
            GeoPosition halfWayPoint = this.geodesy.pointAtDistance(a, b, distance / 2.0, routeType);
            this.subdivide(a, halfWayPoint, depth - 1, points, routeType);
            this.subdivide(halfWayPoint, b, depth - 1, points, routeType);
        }
    }

    private int subdivisionCount(double scale, double distance, double lat) {
        // The quotient is truncated toward zero, capped at maxDepth and used as recursion depth:
        // scale 2 and distance 1500 at latitude 0 give 3, so 8 points.
        int subdivisions = (int) (scale * distance / (1000.0 * Math.cos(this.geodesy.toRadians(lat / 4.0))));
        return subdivisions > maxDepth ? maxDepth : subdivisions;
    }

    /**
     * Longitude becomes x and latitude becomes y, each truncated to int after the VIEWPART
     * conversion.
     */
    public Polygon toPolygon(ArrayList<GeoPosition> coords) {
        int[] x = new int[coords.size()];
        int[] y = new int[coords.size()];
        int j = 0;
        for (GeoPosition geoPosition : coords) {
            GeoPosition pt = this.toViewPart(geoPosition);
            x[j] = (int) pt.getLongitude();
            y[j] = (int) pt.getLatitude();
            ++j;
        }
        return new Polygon(x, y, j);
    }
}
