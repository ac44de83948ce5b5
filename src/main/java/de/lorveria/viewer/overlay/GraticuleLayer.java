/*
 * Draws a labelled latitude/longitude grid onto the overlay canvas of a map view. The constructor
 * reads the line and label look, a minimum line spacing and four label offset pairs from the style
 * strings. clear() reattaches the canvas, picks a degree step from the current scale, then walks
 * meridians and parallels in both hemispheres. Each line is clipped to the pane in view-part
 * coordinates, labelled at both ends, converted back to lat/lon and stroked along the projection's
 * rhumb-line segment polygon.
 */
package de.lorveria.viewer.overlay;

import java.util.ArrayList;
import java.util.Locale;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.map.MapView;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;

/**
 * draws the Grid
 */
public class GraticuleLayer extends BaseOverlay {

    /**
     * Smallest pixel gap wanted between neighbouring grid lines, read from -fx-min-width in
     * style[0]; computeStep divides it by the pixel width of one degree.
     */
    private double minWidth;

    /**
     * Offsets passed to drawText for the label at the top end of a meridian; the bottom pair
     * serves the other meridian end, and the left and right pairs serve the two ends of a
     * parallel.
     */
    private double topLabelDx;
    private double topLabelDy;
    private double bottomLabelDx;
    private double bottomLabelDy;
    private double leftLabelDx;
    private double leftLabelDy;
    private double rightLabelDx;
    private double rightLabelDy;

    private Font labelFont;
    private Color fillColor;
    private Color strokeColor;

    /**
     * style needs at least five entries: index 0 gives font, fill, stroke and spacing, and indexes
     * 1 to 4 give the top, bottom, left and right label offsets.
     */
    public GraticuleLayer(MapView mapView, AnchorPane pane, Locale locale, WeatherFormatter formatter, String[] style) {
        super(mapView, pane, null, locale, formatter, style);
        final WebView localWebView = new WebView();
        minWidth = (double) lookupStyle(localWebView, "-fx-min-width", style[0]);

        final Polygon localPolygon = new Polygon();
        labelFont = (Font) lookupStyle(new Label(), "-fx-font", style[0]);
        fillColor = (Color) lookupStyle(localPolygon, "-fx-fill", style[0]);
        strokeColor = (Color) lookupStyle(localPolygon, "-fx-stroke", style[0]);

        topLabelDx = (double) lookupStyle(localPolygon, "-fx-translate-x", style[1]);
        topLabelDy = (double) lookupStyle(localPolygon, "-fx-translate-y", style[1]);
        Polygon localPolygon2 = new Polygon();
        bottomLabelDx = (double) lookupStyle(localPolygon2, "-fx-translate-x", style[2]);
        bottomLabelDy = (double) lookupStyle(localPolygon2, "-fx-translate-y", style[2]);
        Polygon localPolygon3 = new Polygon();
        leftLabelDx = (double) lookupStyle(localPolygon3, "-fx-translate-x", style[3]);
        leftLabelDy = (double) lookupStyle(localPolygon3, "-fx-translate-y", style[3]);
        Polygon localPolygon4 = new Polygon();
        rightLabelDx = (double) lookupStyle(localPolygon4, "-fx-translate-x", style[4]);
        rightLabelDy = (double) lookupStyle(localPolygon4, "-fx-translate-y", style[4]);


    }

    @Override
    public String getLayerName() {
        return "rasterlayer";
    }

    @Override
    public void clear() {
        // The canvas is attached first, and fill, stroke and font are set once here, so every line
        // and label drawn below shares them.
        this.attachCanvas(pane);
        // here follows the normal drawing
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(fillColor);
        gc.setStroke(strokeColor);
        gc.setFont(labelFont);
        ArrayList<GeoPosition> bounds = projection.getBoundary();
        // The grid is drawn only when the projection reports exactly five boundary points; with
        // any other count nothing is drawn after the canvas is attached.
        if (bounds.size() == 5) {
            int step = computeStep();
            final double width = this.pane.getWidth();
            final double height = this.pane.getHeight();
            // Four values from the boundary list are combined into gpSW and gpNE, which the clip
            // methods read for the longitude and latitude limits of each line.
            double south = bounds.get(0).getLatitude();
            double north = bounds.get(1).getLongitude();
            double west2 = bounds.get(2).getLatitude();
            double east = bounds.get(3).getLongitude();
            GeoPosition gpSW = new GeoPosition(east, south, CoordinateType.LATLON);
            GeoPosition gpNE = new GeoPosition(north, west2, CoordinateType.LATLON);
            final double eastLong = gpNE.getLongitude();
            final double westLong = gpSW.getLongitude();
            double diffLong;
            // Eastern meridians run from 0 to 180 by step; a value past eastLong is moved by -360,
            // and the mirrored western value is moved by +360 when it falls below westLong. For
            // example, step 30 and eastLong 100 turn 120 into -240. 0 and 180 are drawn once, and
            // labels always show the unsigned degree.
            for (int longitude = 0; longitude <= 180; longitude += step) {
                diffLong = longitude > eastLong ? longitude - 360D : longitude;
                drawMeridian(diffLong, gpSW, gpNE, height, longitude);
                if (longitude != 0 && longitude != 180) {
                    diffLong = -longitude < westLong ? -longitude + 360D : -longitude;
                    drawMeridian(diffLong, gpSW, gpNE, height, longitude);
                }
            }
            // Parallels run from 0 to 90; each non-zero latitude is also drawn mirrored to the
            // south, with the unsigned value as its label, so the equator is drawn once.
            for (int latitude = 0; latitude <= 90; latitude += step) {
                drawParallel(latitude, gpSW, gpNE, width, latitude);
                if (latitude != 0) {
                    drawParallel(-latitude, gpSW, gpNE, width, latitude);
                }
            }
        }
    }

    /**
     * Clips the meridian to the pane and draws it only when points one unit inside both clipped
     * ends pass projection.contains. It then labels both ends and strokes the segment polygon
     * between them.
     */
    private void drawMeridian(double longitude, GeoPosition gpSW, GeoPosition gpNE, double height, int absLongitude) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        GeoPosition[] clipped = clipMeridian(longitude, gpSW, gpNE, height);
        GeoPosition top = clipped[0];
        GeoPosition bottom = clipped[1];
        // The degree sign appended to every label comes from the resource bundle key
        // others.degree.
        final String degree = context.getBundle().getString("others.degree");
        if (projection.contains(top.getLongitude() + 1, top.getLatitude() + 1)
                && projection.contains(bottom.getLongitude() - 1, bottom.getLatitude() - 1)) {
            drawText(gc, top, absLongitude + degree, topLabelDx, topLabelDy);
            drawText(gc, bottom, absLongitude + degree, bottomLabelDx, bottomLabelDy);
            GeoPosition topLL = projection.convert(top, CoordinateType.LATLON);
            GeoPosition bottomLL = projection.convert(bottom, CoordinateType.LATLON);
            // Only latitude is taken from the converted ends; longitude is the meridian's own
            // value, so both ends of the segment lie on the same meridian.
            GeoPosition gpTopLL = new GeoPosition(longitude, topLL.getLatitude(), CoordinateType.LATLON);
            GeoPosition gpBottomLL = new GeoPosition(longitude, bottomLL.getLatitude(), CoordinateType.LATLON);
            java.awt.Polygon poly = projection.segmentPolygon(gpTopLL, gpBottomLL, GeoConstants.RouteType.RL);
            gc.beginPath();
            // The path starts at the first polygon vertex and joins the rest in order, each
            // coordinate passed through snapToPixel.
            gc.moveTo(snapToPixel(poly.xpoints[0]), snapToPixel(poly.ypoints[0]));
            for (int i = 1; i < poly.npoints; i++) {
                gc.lineTo(snapToPixel(poly.xpoints[i]), snapToPixel(poly.ypoints[i]));
            }
            gc.stroke();
        }
    }

    /**
     * Same pattern as drawMeridian, but it clips to the pane width, places labels with the left
     * and right offsets, and keeps the exact latitude while taking longitude from the converted
     * ends.
     */
    private void drawParallel(double latitude, GeoPosition gpSW, GeoPosition gpNE, double width, int absLatitude) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        GeoPosition[] clipped = clipParallel(latitude, gpSW, gpNE, width);
        GeoPosition top = clipped[0];
        GeoPosition bottom = clipped[1];
        final String degree = context.getBundle().getString("others.degree");
        if (projection.contains(top.getLongitude() + 1, top.getLatitude() + 1)
                && projection.contains(bottom.getLongitude() - 1, bottom.getLatitude() - 1)) {
            drawText(gc, top, absLatitude + degree, leftLabelDx, leftLabelDy);
            drawText(gc, bottom, absLatitude + degree, rightLabelDx, rightLabelDy);

            // After labelling, both ends move 3 view units inward along x, so the stroked line
            // starts and stops 3 units inside the labelled points.
            top.setLongitude(top.getLongitude() + 3);
            bottom.setLongitude(bottom.getLongitude() - 3);

            GeoPosition topLL = projection.convert(top, CoordinateType.LATLON);
            GeoPosition bottomLL = projection.convert(bottom, CoordinateType.LATLON);
            GeoPosition gpTopLL = new GeoPosition(topLL.getLongitude(), latitude, CoordinateType.LATLON);
            GeoPosition gpBottomLL = new GeoPosition(bottomLL.getLongitude(), latitude, CoordinateType.LATLON);
            java.awt.Polygon poly = projection.segmentPolygon(gpTopLL, gpBottomLL, GeoConstants.RouteType.RL);
            gc.beginPath();
            gc.moveTo(snapToPixel(poly.xpoints[0]), snapToPixel(poly.ypoints[0]));
            for (int i = 0; i < poly.npoints; i++) {
                gc.lineTo(snapToPixel(poly.xpoints[i]), snapToPixel(poly.ypoints[i]));
            }
            gc.stroke();
        }
    }

    /**
     * Projects the parallel's ends at the gpSW and gpNE longitudes into view-part coordinates,
     * where longitude holds x and latitude holds y. The left x is raised to 0 and the right x
     * lowered to width. Each y is read where the rhumb-line polygon crosses x = 0 or x = width,
     * falling back to the projected end's y when yAtX finds no crossing. For example, left_x = -40
     * becomes 0 with y from the crossing at 0.
     */
    protected GeoPosition[] clipParallel(double latitude, GeoPosition gpSW, GeoPosition gpNE, double width) {
        // parallel is along x axis
        GeoPosition left = new GeoPosition(gpSW.getLongitude(), latitude, CoordinateType.LATLON);
        GeoPosition right = new GeoPosition(gpNE.getLongitude(), latitude, CoordinateType.LATLON);
        GeoPosition leftVP = projection.toViewPart(left);
        GeoPosition rightVP = projection.toViewPart(right);
        double left_x = leftVP.getLongitude();
        double right_x = rightVP.getLongitude();
        double left_y = leftVP.getLatitude();
        double right_y = rightVP.getLatitude();
        double out_left_x = left_x < 0 ? 0 : left_x;
        double out_right_x = right_x > width ? width : right_x;
        java.awt.Polygon poly = projection.segmentPolygon(left, right, GeoConstants.RouteType.RL);
        double out_left_y = yAtX(poly, 0);
        out_left_y = out_left_y == Double.NEGATIVE_INFINITY ? left_y : out_left_y;
        double out_right_y = yAtX(poly, width);
        out_right_y = out_right_y == Double.NEGATIVE_INFINITY ? right_y : out_right_y;
        GeoPosition[] ret = new GeoPosition[2];
        ret[0] = new GeoPosition(out_left_x, out_left_y, CoordinateType.VIEWPART);
        ret[1] = new GeoPosition(out_right_x, out_right_y, CoordinateType.VIEWPART);
        return ret;
    }


    /**
     * Mirror of clipParallel for a vertical line: top y is raised to 0 and bottom y lowered to
     * height, and each x comes from where the polygon crosses y = 0 or y = height, or from the
     * projected end when there is no crossing.
     */
    protected GeoPosition[] clipMeridian(double longitude, GeoPosition gpSW, GeoPosition gpNE, double height) {
        GeoPosition top = new GeoPosition(longitude, gpSW.getLatitude(), CoordinateType.LATLON);
        GeoPosition bottom = new GeoPosition(longitude, gpNE.getLatitude(), CoordinateType.LATLON);
        GeoPosition topVP = projection.toViewPart(top);
        GeoPosition bottomVP = projection.toViewPart(bottom);
        double top_x = topVP.getLongitude();
        double bottom_x = bottomVP.getLongitude();
        double top_y = topVP.getLatitude();
        double bottom_y = bottomVP.getLatitude();
        double out_top_y = top_y < 0 ? 0 : top_y;
        double out_bottom_y = bottom_y > height ? height : bottom_y;
        java.awt.Polygon poly = projection.segmentPolygon(top, bottom, GeoConstants.RouteType.RL);
        double out_top_x = xAtY(poly, 0);
        out_top_x = out_top_x == Double.NEGATIVE_INFINITY ? top_x : out_top_x;
        double out_bottom_x = xAtY(poly, height);
        out_bottom_x = out_bottom_x == Double.NEGATIVE_INFINITY ? bottom_x : out_bottom_x;
        GeoPosition[] ret = new GeoPosition[2];
        ret[0] = new GeoPosition(out_top_x, out_top_y, CoordinateType.VIEWPART);
        ret[1] = new GeoPosition(out_bottom_x, out_bottom_y, CoordinateType.VIEWPART);
        return ret;
    }

    /**
     * compute the spacing in degrees between parallels and meridians so that
     * neighbouring lines are at least minWidth pixels apart
     */
    private int computeStep() {
        // Pixels per degree come from converting the reference position and a point one degree
        // further east to VIEW coordinates and taking the x difference.
        GeoPosition pos0 = projection.getReference();
        // compute screen space width of 1 degree longitude
        GeoPosition start = new GeoPosition(pos0.getLongitude(), pos0.getLatitude(), CoordinateType.LATLON);
        GeoPosition end = new GeoPosition(pos0.getLongitude() + 1d, pos0.getLatitude(), CoordinateType.LATLON);
        start = projection.convert(start, CoordinateType.VIEW);
        end = projection.convert(end, CoordinateType.VIEW);
        double pixelsPerDegree = end.getLongitude() - start.getLongitude();
        // compute degrees per step
        int step = (int) Math.floor(minWidth / pixelsPerDegree);
        if (step * pixelsPerDegree != minWidth) step++;
        // Steps above 6 are rounded up to the next of 10, 15, 20, 30, 45, 60, 90 or 180, with 180
        // as the cap; so 7 becomes 10 and 50 becomes 60, while steps up to 6 are returned
        // unchanged.
        if (step > 180) return 180;
        if (step > 90) return 180;
        if (step > 60) return 90;
        if (step > 45) return 60;
        if (step > 30) return 45;
        if (step > 20) return 30;
        if (step > 15) return 20;
        if (step > 10) return 15;
        if (step > 6) return 10;
        return step;
    }


    /**
     * Returns y on the first polygon edge whose x range spans x, with one end at or below x and
     * the other above it. If there is no such edge, or fewer than two points, it returns
     * NEGATIVE_INFINITY, which the clip methods test with == as their fallback signal.
     */
    private double yAtX(java.awt.Polygon poly, double x) {
        for (int i = 0; i < poly.npoints - 1; i++) {
            if (poly.xpoints[i] <= x && poly.xpoints[i + 1] > x
                    || poly.xpoints[i] > x && poly.xpoints[i + 1] <= x) {
                return interpolateY(poly.xpoints[i], poly.ypoints[i],
                        poly.xpoints[i + 1], poly.ypoints[i + 1], x);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Same scan as yAtX with the axes swapped: it finds the first edge whose y range spans y and
     * returns the interpolated x, or NEGATIVE_INFINITY when no edge does.
     */
    private double xAtY(java.awt.Polygon poly, double y) {
        for (int i = 0; i < poly.npoints - 1; i++) {
            if (poly.ypoints[i] <= y && poly.ypoints[i + 1] > y
                    || poly.ypoints[i] > y && poly.ypoints[i + 1] <= y) {
                return interpolateX(poly.xpoints[i], poly.ypoints[i],
                        poly.xpoints[i + 1], poly.ypoints[i + 1], y);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * The spanning test in yAtX ensures x1 differs from x2. Example: (0,10) and (10,30) at x = 5
     * give slope 2, intercept 10 and a result of 20.
     */
    private double interpolateY(double x1, double y1, double x2, double y2, double x) {
        assert x1 != x2;
        // straight line through both points, evaluated at x
        double a = (y2 - y1) / (x2 - x1);
        double c = y1 - a * x1;
        return a * x + c;
    }

    private double interpolateX(double x1, double y1, double x2, double y2, double y) {
        // A vertical edge returns its own x. Otherwise xAtY's spanning test ensures y1 differs
        // from y2, so the slope is non-zero. Example: (0,0) and (4,8) at y = 6 give slope 2,
        // intercept 0 and a result of 3.
        if (x1 == x2) return x1;
        double a = (y2 - y1) / (x2 - x1);
        double c = y1 - a * x1;
        return (y - c) / a;
    }
}
