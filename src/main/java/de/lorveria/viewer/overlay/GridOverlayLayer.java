/*
 * Draws an outline for each grid description of every registered source whose data set is grid
 * data, as a quadrilateral between four projected corner points, labelled with the source name.
 * The constructor resolves stroke colour and width from the first style name, and label fill,
 * offsets and font from the second. The drawing happens in clear, which attaches the canvas, sets
 * up the graphics context and repeats each outline once per transform from updateTransforms.
 */
package de.lorveria.viewer.overlay;

import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.map.MapView;

/**
 * Layer that draws the outlines of grid data sets, based on JavaFX.
 */
public class GridOverlayLayer extends BaseOverlay {

    /**
     * The shared registry is read again on every clear, so sources added later are outlined on the
     * next call.
     */
    private DataRegistry settings = DataRegistry.getInstance();
    private Object fillColor;
    private Object strokeColor;
    /**
     * Cast to double in clear, so the style has to resolve to a Double or the cast throws
     * ClassCastException.
     */
    private Object strokeWidth;
    /**
     * Label offsets in pixels added to the label position at the second corner.
     */
    private Object translateX;
    private Object translateY;
    private Object font;
    private Node currentNode;

    /**
     * Creates layer on top of a map.
     *
     * @param view     Main map.
     * @param container  Pane to draw in.
     * @param language Language to be used for text, if present.
     * @param formatterProvider Formatter for values shown in the layer.
     * @param styleNames Style names: 0 for the outline stroke, 1 for the label fill, offsets and font.
     */
    public GridOverlayLayer(MapView view, AnchorPane container, Locale language,
                            WeatherFormatter formatterProvider, String[] styleNames) {
        super(view, container, null, language, formatterProvider, styleNames);

        Polygon shape = new Polygon();
        // A Label is needed because the font style is looked up on a text node, not on the
        // polygon.
        Label viewShape = new Label();
        // *** Stile nachverfolgen und auswerten
        strokeColor = lookupStyle(shape, "-fx-stroke", styleNames[0]);
        strokeWidth = lookupStyle(shape, "-fx-stroke-width", styleNames[0]);
        fillColor = lookupStyle(shape, "-fx-fill", styleNames[1]);
        translateX = lookupStyle(shape, "-fx-translate-x", styleNames[1]);
        translateY = lookupStyle(shape, "-fx-translate-y", styleNames[1]);
        font = lookupStyle(viewShape, "-fx-font", styleNames[1]);
    }

    @Override
    public void clear() {
        // The canvas is attached before its graphics context is taken, so drawing goes to the
        // canvas in the pane.
        attachCanvas(pane);

        if (currentNode != null) {
            pane.getChildren().remove(currentNode);
        }

        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setStroke((Color) strokeColor);
        gc.setLineWidth((double) strokeWidth);
        gc.setFont((Font) font);

        for (GribSource source : settings.getItems()) {

            ValueProvider grid = source.getDataSet();
            // Data sets of any other type are skipped without an outline.
            if (grid instanceof GridData) {
                ((GridData) grid).getDescriptions().forEach(item -> {

                    // Coordinates of the corners of the grid cell.

                    double longitude = item.getFirstLon();
                    double latitude = item.getFirstLat();
                    GeoPosition coordinate1 = new GeoPosition(longitude, latitude, GeoPosition.CoordinateType.LATLON);
                    GeoPosition point1 = projection.toViewPart(coordinate1);
                    // The corners are the first and last grid points, not cell edges: with first
                    // longitude 10, increment 0.5 and 21 columns, the east side lies at 10 + 0.5 ×
                    // 20 = 20.
                    GeoPosition coordinate2 = new GeoPosition(longitude + item.getLonIncrement() * (item.getColumns() - 1), latitude, GeoPosition.CoordinateType.LATLON);
                    GeoPosition point2 = projection.toViewPart(coordinate2);
                    GeoPosition coordinate3 = new GeoPosition(longitude + item.getLonIncrement() * (item.getColumns() - 1),
                            latitude + item.getLatIncrement() * (item.getRows() - 1),
                            GeoPosition.CoordinateType.LATLON);
                    GeoPosition point3 = projection.toViewPart(coordinate3);
                    GeoPosition coordinate4 = new GeoPosition(longitude, latitude + item.getLatIncrement() * (item.getRows() - 1), GeoPosition.CoordinateType.LATLON);
                    GeoPosition point4 = projection.toViewPart(coordinate4);

                    // Rectangle

                    double[] x = new double[4];
                    double[] y = new double[4];

                    // Fills transforms for this item, so it has to run before the loop reads them.
                    updateTransforms(item);
                    for (int index = 0; index < transforms.size(); index++) {

                        // Each transform adds one copy of the outline, shifted only horizontally.
                        double worldTranslateX = transforms.get(index).getTranslateX();
                        x[0] = point1.getLongitude() + worldTranslateX;
                        y[0] = point1.getLatitude();

                        x[1] = point2.getLongitude() + worldTranslateX;
                        y[1] = point2.getLatitude();

                        x[2] = point3.getLongitude() + worldTranslateX;
                        y[2] = point3.getLatitude();

                        x[3] = point4.getLongitude() + worldTranslateX;
                        y[3] = point4.getLatitude();

                        // The corners go around the rectangle in order: start, last column, last
                        // column and row, last row.
                        gc.strokePolygon(x, y, x.length);

                        // Sets the label fill inside the loop because strokePolygon uses only the
                        // stroke.
                        gc.setFill((Color) fillColor);

                        // The label sits at the second corner (last column, first row) plus the
                        // style offsets, with the same horizontal shift as its outline.
                        drawText(gc, point2, source.getName(), worldTranslateX + (double) translateX, (double) translateY);
                    }
                });
            }
        }
    }

}
