/*
 * Paints the contour results of each data source as filled iso-areas into an off-screen ARGB
 * image, then shows that image in the separate image pane. clear() does the work. For every source
 * that has data at the timestamp and has an evaluation result, it gathers the contour lines of all
 * thresholds and sorts them. For each line it sets the paint on the shared Graphics2D g and calls
 * drawPaths. addPolygon fills and outlines polygons into that same g, which is set only while
 * clear() runs. Areas painted pure white count as uncolored and become transparent once drawing is
 * done.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.format2.WeatherFormatter.Threshold;
import de.lorveria.viewer.common.geo.ContourLine;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.fx.components.panes.ImageAnchorPane;
import de.lorveria.viewer.map.MapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

/**
 * The class IsoAreaWeatherLayer renders values as color-filled polygons based
 * on iso-areas of the values of the neighbouring grid-points.
 */

public class IsoAreaWeatherLayer extends PathOverlay {
    /**
     * Packed ARGB value of fully transparent black, 0x00000000, written by clearWhitePixels over
     * each pure white pixel.
     */
    private int clearRgb;
    /**
     * Graphics of the image being built. It is set at the start of clear() and reset to null at
     * its end, so addPolygon can only draw while clear() runs.
     */
    private Graphics2D g;
    /**
     * Must be an ImageAnchorPane, since setActive and clear cast it to one.
     */
    private AnchorPane imagePane;
    /**
     * Fallback paint for a contour whose value maps to no color; clear() sets it to white, which
     * clearWhitePixels later turns transparent.
     */
    private Color color;
    /**
     * Starting hex color handed to drawPaths when the first contour finds no color; it is null as
     * initialized here.
     */
    private String colorString = null;
    /**
     * Passed to drawPaths as its drawLabels flag.
     */
    private boolean antiAliased;

    /**
     * Same as the full constructor with antiAliased set to false.
     */
    public IsoAreaWeatherLayer(MapView map, AnchorPane paneContent, AnchorPane paneImage, final Locale locale, final int layer, WeatherFormatter format, final String styles[]) {
        this(map, paneContent, paneImage, locale, layer, format, false, styles);
    }

    public IsoAreaWeatherLayer(MapView map, AnchorPane paneContent, AnchorPane paneImage, final Locale locale, final int layer, WeatherFormatter format, final boolean antiAliased,
            final String styles[]) {
        super(map, paneContent, locale, layer, format, styles);
        imagePane = paneImage;
        this.antiAliased = antiAliased;
        // The alpha is scaled from 0..255 to an opacity of 0..1, e.g. 128 gives about 0.5.
        imagePane.setOpacity(format.getAlpha(layer) / 255.);
        clearRgb = new Color(0, 0, 0, 0).getRGB();
    }

    @Override
    public String getLayerName()
    {
        return "isoareaweather";
    }
    
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The image view follows the layer's visibility. Before the first clear() there may be no
        // view yet, and then nothing is changed.
        ImageView imageView = ((ImageAnchorPane)imagePane).getImageView();
        if (imageView != null) {
            imageView.setVisible(active);
        }
    }

    /**
     * Do the interpolation of values to iso-areas.
     */
    @Override
    public void clear() {
        // Nothing is redrawn until a timestamp is set and the evaluation has run, so the previous
        // image stays in place.
        if (timestamp == null || !evaluated)
            return;

        new Date();
        ImageAnchorPane imageAnchorPane = (ImageAnchorPane) imagePane;
        ImageView imageView = imageAnchorPane.getImageView();
        // The first call creates the view. Later calls detach the existing view so it can be added
        // back with the new image at the end, which keeps a single view in the pane.
        if (imageView == null) {
            ImageView newImage = new ImageView();
            imageAnchorPane.setImageView(newImage);
        } else {
            imagePane.getChildren().remove(imageView);
        }
        color = Color.WHITE;
        // The image takes the pane's current size in whole pixels. BufferedImage rejects a width
        // or height below 1, so the pane must already have a size.
        BufferedImage image = new BufferedImage((int) imagePane.getWidth(), (int) imagePane.getHeight(), BufferedImage.TYPE_INT_ARGB);
        g = (Graphics2D) image.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Sources and results are matched by index. A source without data for the timestamp,
        // or without a result, is skipped.
        for (int p = 0; p < settings.getItems().size(); p++) {
            ValueProvider valueProvider = settings.getItems().get(p).getDataSet();
            EvaluationResult result = p < results.size() ? results.get(p) : null;
            if (!valueProvider.hasTime(timestamp) || result == null) {
                continue;
            }
            GridData gridData = (GridData) valueProvider;
            ArrayList<GridDefinition> descriptions = gridData.getDescriptions();
            HashMap<GridDefinition, ArrayList<GridLocation>> locationsByDescription = gridData.getLocationsByDescription();
            for (int r = 0; r < descriptions.size(); r++) {
                GridDefinition description = descriptions.get(r);
                ArrayList<GridLocation> locations = locationsByDescription.get(description);

                Band band = null;
                // Packed sources keep their values in bands keyed by level, and the band for index
                // is used. band stays null when there are no bands for this timestamp, and then
                // nothing is drawn from this source.
                if (gridData instanceof PackedGridLoader) {
                    PackedGridLoader packed = (PackedGridLoader) gridData;
                    HashMap<Integer, Band> bands = packed.getLevels(timestamp);
                    if (bands != null) {
                        band = bands.get(index);
                    }
                }

                // clone
                GridDefinition desc = new GridDefinition(description);
                updateTransforms(desc);

                // gather the contour lines of all thresholds
                List<ContourLine> segments = new ArrayList<ContourLine>();
                // Without both a minimum and a maximum no thresholds are built, so nothing is
                // drawn for this description.
                if (result.minValue != null && result.maxValue != null) {
                    ArrayList<Threshold> thresholds = context.buildPoints(getEvaluationMode(), index, result.minValue.floatValue(), result.maxValue.floatValue());

                    // gather all contour lines for area-based paths
                    for (int i = 0; i < thresholds.size(); i++) {
                        // Thresholds without a value are skipped. For each remaining level, both
                        // its area contours and its point contours are added.
                        if (thresholds.get(i).getThreshold() == null) {
                            continue;
                        }
                        Float level = thresholds.get(i).getThreshold().floatValue();
                        segments.addAll(result.areaGroups.get(level));
                        segments.addAll(result.pointGroups.get(level));
                    }
                    if(segments.size()==0){//just output a color when there are no contour lines
                        
                        // The value comes from frame 0 of the band, or from the first grid
                        // location at the timestamp, and is reduced to a magnitude for index. The
                        // whole area then gets the color of that single value.
                        Float val=null;
                        if (gridData instanceof PackedGridLoader) {
                            if (band != null) {
                                val = WindMath.magnitudeAt(band.getFrame(0).resolveValues(band), index);
                            }
                        } else {
                            GridLocation loc = locations.get(0);
                            val = WindMath.magnitudeAt(loc.getDataAt(timestamp.longValue()), index);
                        }

                        Color col =null;
                        if(val!=null)
                        {
                            col = context.getColorFor(thresholds, val.floatValue());
                        }
      
                        // If no threshold color matches, nothing is painted and the area stays
                        // transparent, since a new ARGB image starts with all pixels zero.
                        if(col!=null)
                        {
                           // Hex form of the color, for example red 255, green 128, blue 0 gives
                           // "#ff8000". It is passed to drawPaths along with an opaque paint of
                           // the same color.
                           java.lang.String clr = java.lang.String.format("#%02x%02x%02x", col.getRed(), col.getGreen(), col.getBlue());
                           g.setPaint(new Color(col.getRed(),col.getGreen(),col.getBlue()));
                             if (gridData instanceof PackedGridLoader) {
                                 if (band != null) {
                                     drawPaths(desc, band, null, antiAliased, Integer.valueOf(-1),clr);
                                 }
                             } else {
                                 drawPaths(desc, locations, null, antiAliased, Integer.valueOf(-1),clr);
                             }
                        }
                    }
                    else {
                        // pre-sort values to allow color-mapping
                        Collections.sort(segments);

                        // clr carries over from one contour to the next. A contour without a color
                        // therefore reuses the last hex string, while its fill falls back to
                        // white.
                        java.lang.String clr=colorString;

                        boolean first = true;
                        // go through all contour lines sorted by value and add
                        // their area to the image
                        for (int i = 0; i < segments.size(); i++) {
                            ContourLine line = segments.get(i);
                            Float level = line.getLevel();

                            // interpolation position of the contour line
                            double position = line
                                    .getLabelOffset(context.computeStepSize(getEvaluationMode(),
                                            index, level, result.minValue, result.maxValue));

                            Color col =null;

                            // The label offset lies on one side of the level, and mirroring it
                            // across the level gives a value on the other side. For example, level
                            // 10 with position 12 gives 2*10-12 = 8, and that value's color paints
                            // the area beyond the first contour in sorted order.
                            if (first) {
                                first = false;

                                // draw the first contour as outer border
                                Float thisVal = (float) (2 * line.getLevel() - position);
                                col = context.getColorFor(thresholds, thisVal.floatValue());

                                if(col!=null)
                                {
                                   clr = java.lang.String.format("#%02x%02x%02x", col.getRed(), col.getGreen(), col.getBlue());
                                   g.setPaint(new Color(col.getRed(),col.getGreen(),col.getBlue()));
                                } else {
                                   g.setPaint(color);
                                }

                                // draw area beyond the first contour line
                                if (gridData instanceof PackedGridLoader) {
                                    if (band != null) {
                                        drawPaths(desc, band, null, antiAliased, Integer.valueOf(-1),clr);
                                    }
                                } else {
                                    drawPaths(desc, locations, null, antiAliased, Integer.valueOf(-1),clr);
                                }
                                
                            }
                            // Each contour is then filled with the color of its own offset
                            // position. They are drawn in sorted order, so later contours paint
                            // over earlier ones.
                            col = context.getColorFor(thresholds, (float) position);
                            if(col!=null)
                            {
                                clr = java.lang.String.format("#%02x%02x%02x", col.getRed(), col.getGreen(), col.getBlue());
                                g.setPaint(new Color(col.getRed(),col.getGreen(),col.getBlue()));
                            } else {
                                g.setPaint(color);
                            }
                            if (gridData instanceof PackedGridLoader) {
                                if (band != null) {
                                    drawPaths(desc, band, line, antiAliased, Integer.valueOf(i),clr);
                                }
                            } else {
                                drawPaths(desc, locations, line, antiAliased, Integer.valueOf(i),clr);
                            }
                        }
                    }
                }
                if (gridData instanceof PackedGridLoader) {
                    // dispose packed band
                    if (band != null) {
                        band.clear();
                    }
                }
            }
        }
        // g is disposed and cleared here; addPolygon relies on it being set.
        g.dispose();
        g = null;
        // make the white background transparent
        clearWhitePixels(image);
        // The finished AWT image is converted into a JavaFX image, which replaces the view's image
        // before the view is added back to the pane.
        WritableImage wr = SwingFXUtils.toFXImage(image, null);
        ImageView view = ((ImageAnchorPane) imagePane).getImageView();
        view.setImage(wr);
        imagePane.getChildren().add(view);
    }

    /**
     * Scans every pixel and replaces exact opaque white, 0xFFFFFFFF, with clearRgb. Pixels that
     * are only close to white, such as blended anti-aliased edges, keep their color.
     */
    protected void clearWhitePixels(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == 0xFFFFFFFF) {
                    image.setRGB(x, y, clearRgb);
                }
            }
        }
    }

    @Override
    protected void addPolygon(Polygon polygon, java.lang.String clr, int points, boolean closed) {
        // The fill uses the paint that clear() set. The outline is drawn in black with a 1-pixel
        // stroke, then the fill paint is restored so the next polygon of the same contour gets the
        // same color. The stroke stays at 1 pixel afterwards.
        Path2D.Double path = toSmoothPath(polygon, g, points, closed);
        Paint oldColor = g.getPaint();
        g.fill(path);
        // draw the outline for smooth line drawing
        g.setStroke(new BasicStroke(1));
        g.setPaint(Color.BLACK);
        g.draw(path);
        g.setPaint(oldColor);
    }
}
