/*
 * Fills the shapes of the tiles the tile manager reports as visible, drawing each both on the
 * layer's JavaFX canvas and in black into an AWT image of the pane's size that getImage returns.
 * clear does the work: it points the tile manager at the current projection, derives a pixel size
 * from the level's tile 0,0, and then per tile either fills the polygons the tile builds or fills
 * its rectangle once per transform. moveTo shifts the canvas when refresh is true and otherwise
 * rebuilds everything through clear.
 */
package de.lorveria.viewer.overlay;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.CoordinateTransformer;
import de.lorveria.viewer.common.geo.MercatorProjection;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.map.GeoJsonAreaLayer;
import de.lorveria.viewer.map.MapView;
import de.lorveria.viewer.map.TileManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javafx.beans.property.ObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

/**
 *         Overlay layer that fills the shapes of the visible map tiles on the canvas and into an image
 */
public class TileShapeLayer extends BaseOverlay {

    /**
     * Replaced on each clear with the tile manager's current visible list.
     */
    private ArrayList<GeoJsonAreaLayer> visibleTiles;
    private TileManager tileManager;
    private Object fillDefault;
    private Object strokeDefault;
    private Object fillRoute;
    private Object strokeRoute;
    /**
     * A new image is created on each clear, and the field is null until the first clear.
     */
    private BufferedImage image;
    private ObjectProperty<Route> routeProperty;
    /**
     * Mercator transformer used only to convert the reference tile's corners into view coordinates
     * for the pixel-size calculation.
     */
    protected CoordinateTransformer viewport = new CoordinateTransformer(new MercatorProjection());

    /**
     * As in CountryLayer, colors[0] is the default style and colors[1] the route style, so at
     * least two entries are required.
     */
    public TileShapeLayer(MapView mapView, ObjectProperty<Route> route, AnchorPane pane, Locale currLoc, WeatherFormatter formatter, String[] colors) {
        super(mapView, pane, currLoc, formatter);
        tileManager = TileManager.getInstance();
        routeProperty = route;
        //create polygon
        Polygon testpoly = new Polygon();
        //get default style
        fillDefault = lookupStyle(testpoly,"-fx-fill",colors[0]);
        strokeDefault = lookupStyle(testpoly,"-fx-stroke",colors[0]);
        //get route style
        fillRoute = lookupStyle(testpoly,"-fx-fill",colors[1]);
        strokeRoute = lookupStyle(testpoly,"-fx-stroke",colors[1]);
    }

    @Override
    public void clear() {
        // Start time for the debug log of how long the tile lookup took.
        Date d = new Date();
        // find visible tiles

        tileManager.setView(projection);
        tileManager.updateVisibleTiles();
        visibleTiles = tileManager.getVisibleTiles();
        LogDispatcher.getInstance().log("got"+visibleTiles.size()+" tiles in " + (new Date().getTime()-d.getTime())+" ms",LogDispatcher.LogLevel.DEBUG);
        Date d2 = new Date();
        // The image size is the pane size truncated to int. It starts from an empty WritableImage
        // converted to a BufferedImage.
        image = SwingFXUtils.fromFXImage(new WritableImage((int) pane.getWidth(), (int) pane.getHeight()), null);
        Graphics2D imgg = image.createGraphics();
        // The colour is never changed afterwards, so every shape lands in the image in black
        // whatever the canvas fill is.
        imgg.setColor(Color.BLACK);

        attachCanvas(pane);

        // The graphics context is taken only after attachCanvas(pane), so it belongs to the canvas
        // attached for this pane.
        GraphicsContext gc = canvas.getGraphicsContext2D();

        if(routeProperty.get() == null)
            gc.setFill((javafx.scene.paint.Color)fillDefault);
        else
            gc.setFill((javafx.scene.paint.Color)fillRoute);
        // Tile 0,0 of the current level is the reference. Its corner span in view coordinates
        // divided by its pixel width and height gives view units per pixel, which all tiles then
        // use. For example, a span of 256 over 256 pixels gives 1.0.
        int currLevel = tileManager.getCurrentLevel();
        TileManager.TileId refId = tileManager.new TileId(currLevel,0,0);
        GeoJsonAreaLayer refTile = new GeoJsonAreaLayer(refId.getPath(), refId.toKey(), projection);

        GeoPosition upperLeftGeo = refTile.getUpperLeft();
        GeoPosition lowerRightGeo = refTile.getLowerRight();
        GeoPosition xyUpperLeftGeo = projection.convertUsing(viewport, upperLeftGeo, CoordinateType.VIEW);
        GeoPosition xyLowerRightGeo = projection.convertUsing(viewport, lowerRightGeo, CoordinateType.VIEW);

        double pixelSizeY = (xyLowerRightGeo.getLatitude() - xyUpperLeftGeo.getLatitude()) / refTile.getHeight();
        double pixelSizeX = (xyLowerRightGeo.getLongitude() - xyUpperLeftGeo.getLongitude()) / refTile.getWidth();


        visibleTiles.forEach(tile->{
            tile.setMapView(projection);
            ArrayList<java.awt.Polygon> polygons = tile.buildPolygons(pixelSizeX, pixelSizeY);
            // A tile with polygons that is not named l2_13_11 is drawn as polygons. Otherwise
            // isVisibleTile decides whether its rectangle is filled. Tiles failing both branches
            // draw nothing.
            if(polygons.size()>0 && !"l2_13_11".equals(tile.getName())){
                for (java.awt.Polygon polygon : polygons) {
                    imgg.fill(polygon);
                    // The canvas fill is chosen from the route property before each polygon; the
                    // image fill stays black.
                    if(routeProperty.get() == null)
                        gc.setFill((javafx.scene.paint.Color)fillDefault);
                    else
                        gc.setFill((javafx.scene.paint.Color)fillRoute);
                    drawPolygon(polygon,gc);
                    gc.fill();
                }
            }else if(isVisibleTile(tile)){
                //x Grenzwerte in view koordinaten
                GeoPosition uplView = projection.toViewPart(tile.getUpperLeft());
                GeoPosition lowrView = projection.toViewPart(tile.getLowerRight());

                // Only each transform's horizontal translation is used, truncated to int, so the
                // same rectangle is repeated at every x offset.
                ArrayList<AffineTransform> rects = tile.getTransforms();
                for (AffineTransform rect : rects) {
                    int xoffset = (int) rect.getTranslateX();
                    java.awt.Polygon p = new java.awt.Polygon();
                    p.addPoint((int)uplView.getLongitude()+xoffset,(int)uplView.getLatitude());
                    p.addPoint((int)lowrView.getLongitude()+xoffset,(int)uplView.getLatitude());
                    p.addPoint((int)lowrView.getLongitude()+xoffset,(int)lowrView.getLatitude());
                    p.addPoint((int)uplView.getLongitude()+xoffset,(int)lowrView.getLatitude());
                    // The fifth point repeats the first, closing the ring explicitly; all
                    // coordinates are truncated by the int casts.
                    p.addPoint((int)uplView.getLongitude()+xoffset,(int)uplView.getLatitude());
                    imgg.fill(p);
                    if(routeProperty.get() == null)
                        gc.setFill((javafx.scene.paint.Color)fillDefault);
                    else
                        gc.setFill((javafx.scene.paint.Color)fillRoute);
                    drawPolygon(p,gc);
                    gc.fill();
                }



            }

        });

        // Disposed only after every tile has been drawn into the image.
        imgg.dispose();

        // Logs the drawing time measured from d2, separate from the tile lookup time logged
        // earlier.
        LogDispatcher.getInstance().log(visibleTiles.size()+" Tile shapes added in " + (new Date().getTime()-d2.getTime())+" ms",LogDispatcher.LogLevel.DEBUG);
        pane.requestLayout();
    }


    /**
     * Decides whether a tile is filled as its bounding rectangle.
     * @param tile the tile to check
     * @return true if the tile is filled as a plain rectangle
     */
    private boolean isVisibleTile(GeoJsonAreaLayer tile){
        // Listed names always return true. Other names are read as level, x and y, and only level
        // 2 can return true. For example, l2_5_3 gives x=5, y=3 and returns true, l2_8_4 and
        // l2_3_6 return false, and any other level returns false.
        String tname = tile.getName();

        if("l2_4_14".equals(tname) || "l2_4_15".equals(tname)
                || "l2_17_17".equals(tname)
                || "l2_18_17".equals(tname)
                || "l2_19_17".equals(tname)
                || "l2_20_17".equals(tname)
                || "l2_15_16".equals(tname)
                || "l2_16_16".equals(tname)
                || "l2_17_16".equals(tname)
                || "l2_19_16".equals(tname)
                || "l2_16_15".equals(tname)
                || "l2_17_15".equals(tname)
                || "l2_19_15".equals(tname)
                || "l2_16_14".equals(tname)
                || "l2_17_14".equals(tname)
                || "l2_18_14".equals(tname)
                || "l2_8_20".equals(tname)
                || "l2_9_20".equals(tname)
                || "l2_9_19".equals(tname)
                || "l2_12_12".equals(tname)
                || "l2_13_12".equals(tname)
                || "l2_13_11".equals(tname)
                )
            return true;

        // Reads the single character at index 1 as the level, so a non-digit there throws
        // NumberFormatException.
        Integer scale = new Integer(tname.substring(1,2));
        if(scale==2){
            StringTokenizer st = new StringTokenizer(tname,"_");
            // Skips the first token, the level prefix, so the next two tokens are x and y.
            st.nextToken();
            int indexX = new Integer(st.nextToken());

            int indexY = new Integer(st.nextToken());
            if(indexY>=5 || indexX == 0 || (indexX==1 && indexY==4)|| ((indexX==8 || indexX==9) && indexY==4) )
                return false;
            else
                return true;
        }
        return false;
    }


    @Override
    public void moveTo(double dx, double dy, boolean refresh) {
        // When true, the existing canvas is only shifted by dx and dy without redrawing. When
        // false, everything is rebuilt by clear and the offsets are not used.
        if(refresh){
            canvas.setLayoutX(canvas.getLayoutX() + dx);
            canvas.setLayoutY(canvas.getLayoutY() + dy);
        }else{
            clear();
        }
    }


    /**
     * Returns the mask from the latest clear, or null if clear has not run yet.
     */
    public BufferedImage getImage() {
        return image;
    }
}
