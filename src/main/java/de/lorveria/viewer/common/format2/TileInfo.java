package de.lorveria.viewer.common.format2;

import de.lorveria.viewer.common.geo.CoordinateTransformer;
import de.lorveria.viewer.common.geo.MercatorProjection;
import de.lorveria.viewer.common.io.ResourceReader;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;

import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Models a map tile, read from the tile's json config. It holds the tile's pixel size, its bounding box and the
 * transforms used to render it.
 */
public class TileInfo implements Comparable<Object> {
    /**
     * The width in pixels
     */
    protected int width;
    /**
     * The height in pixels
     */
    protected int height;
    /**
     * The upper left coordinates
     */
    private GeoPosition upperLeft; //obere linke seite
    /**
     * The lowe right coordinates
     */
    private GeoPosition lowerRight; //untere rechte seite
    /**
     * The json properties, that can be read from the tile's config file
     */
    protected JsonObject properties; //other stuff from metafile
    /**
     * Coordinate transformer using a Mercator projection
     */
    protected CoordinateTransformer cache = new CoordinateTransformer(new MercatorProjection());
    /**
     * The number of hits
     */
    private int hits = 0;
    /**
     * The matrices to transform the image into the map's projection and to position it
     */
    private ArrayList<AffineTransform> transforms;
    /**
     * The tile's zoom level
     */
    int level = 0;
    /**
     * Set once in the constructor; compareTo orders tiles by it.
     */
    private Date createdAt;
    /**
     * The internal name of the tile
     */
    protected String name;

    /**
     * Creates an instance by reading basic tile data from the tile's json config resource
     *
     * @param config   the resource path of the tile's config
     * @param tilename to identify the tile
     */
    public TileInfo(String config, String tilename) {
        // Name and creation date are set before parsing, so they hold even when reading the config
        // fails.
        name = tilename;
        createdAt = new Date();
        // Any failure is only logged, with the tile name appended. Fields not yet read keep their
        // defaults: 0 for the size, null for the corners and transforms, and possibly for the
        // properties.
        try {
            String json = new ResourceReader().readResource(config);
            properties = new JsonObject(json);
            JsonObject props = (JsonObject) properties.getValue("properties");
            // The tokener reads every json number as Double, hence the cast; intValue truncates,
            // so 256.9 becomes 256.
            width = ((Double) props.getValue("image_width")).intValue();
            height = ((Double) props.getValue("image_height")).intValue();
            // bbox is an array of two strings, each holding x and y separated by spaces: the
            // minimum corner first, then the maximum.
            JsonArray data = ((JsonArray) props.getValue("bbox"));
            String min = ((String) data.getValue(0));
            String max = ((String) data.getValue(1));
            StringTokenizer minTok = new StringTokenizer(min, " ");
            StringTokenizer maxTok = new StringTokenizer(max, " ");
            Double x1 = new Double(minTok.nextToken());
            Double y1 = new Double(minTok.nextToken());
            Double x2 = new Double(maxTok.nextToken());
            Double y2 = new Double(maxTok.nextToken());
            // Upper left takes the minimum x with the maximum y, and lower right the maximum x
            // with the minimum y. Example: bbox ["100 200", "300 400"] gives upper left (100, 400)
            // and lower right (300, 200).
            lowerRight = new GeoPosition(x2, y1, GeoPosition.CoordinateType.METER); //reversed here! (1/0 and 2/3))
            upperLeft = new GeoPosition(x1, y2, GeoPosition.CoordinateType.METER);
            transforms = new ArrayList<>();
        } catch (FileNotFoundException e) {
            LogDispatcher.getInstance().log(e.getMessage() + " with " + tilename, LogDispatcher.LogLevel.ERROR);
        } catch (IOException e) {
            LogDispatcher.getInstance().log(e.getMessage() + " with " + tilename, LogDispatcher.LogLevel.ERROR);
        } catch (Exception e) {
            LogDispatcher.getInstance().log(e.getMessage() + " with " + tilename, LogDispatcher.LogLevel.ERROR);
        }

    }

    /**
     * Get  the ArrayList of Affinetransforms, that will be used to render the transposed data provided in the tiles
     *
     * @return The ArrayList of transforms
     */
    public ArrayList<AffineTransform> getTransforms() {
        // Null if the config could not be read; the list itself is returned, not a copy.
        return transforms;
    }

    /**
     * Set a new list of transforms to map tile's data
     *
     * @param transforms The list of transformation matrices which will be used to render  the tile's data
     */

    public void setTransforms(ArrayList<AffineTransform> transforms) {
        this.transforms = transforms;
    }

    /**
     * The upper left corner of the tile
     *
     * @return A GeoPosition instance with the correct coordinates
     */
    public GeoPosition getUpperLeft() {
        return upperLeft;
    }

    /**
     * The lower right corner of the tile
     *
     * @return A GeoPosition instance with the correct coordinates
     */
    public GeoPosition getLowerRight() {
        return lowerRight;
    }

    /**
     * Get the tile's width
     *
     * @return width in pixels
     */

    public int getWidth() {
        return width;
    }

    /**
     * Get the tile's height
     *
     * @return height in pixels
     */

    public int getHeight() {
        return height;
    }

    /**
     * Get the tile's number of hits
     *
     * @return a number of hits
     */
    public int getHits() {
        return hits;
    }

    /**
     * Get the tile's zoom level
     *
     * @return zoom level as int
     */
    public int getLevel() {
        return level;
    }

    /**
     * Compare 2 tiles , based on their creation dates
     *
     * @param o The other tile to compare against
     */
    @Override
    public int compareTo(Object o) {
        // Null and non-tile arguments always compare as smaller than this tile.
        if (o == null) return 1;
        if (!(o instanceof TileInfo)) return 1;
        // Older tiles sort first; equal creation times compare as 0.
        return this.getCreatedAt().compareTo(((TileInfo) o).getCreatedAt());
    }

    /**
     * Get the date, at which this instance was created
     *
     * @return Date creation date
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Get the tile's given name
     *
     * @return The internal name of the tile
     */
    public String getName() {
        return name;
    }
}
