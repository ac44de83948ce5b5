package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * GribDataLoader subclass that stores every unpacked value directly
 * on a location of the grid.
 */

public class PointGridLoader extends GribDataLoader {
    private ArrayList<GridLocation> points;

    public PointGridLoader (File windFile, PropertyChangeListener monitor, ResourceBundle bundle, JsonObject windProps) {
        super (windFile, monitor, bundle, windProps);
    }


    /**
     * Store any incoming values
     * @param grid - the GridDefinition this data applies to
     * @param point - the point index being stored
     * @param time - the key for the grid set's hashmap
     * @param type - the wind level
     * @param value - the unpacked value to store
     * @param span - the timespan this data covers
     * @param bitmap - flags to identify which points have data
     * @param bits - bit per wind value
     */
    @Override
    public void storeValues (GridDefinition grid, int point, Long time, int type, Float value, long span,
            boolean[] bitmap, int bits, int count, float scale, float offset) {
        GridLocation loc = this.points.get (point);
        loc.storeValue (time, type, value, span);
    }


    /**
     * Pre-processing needed to determine whether newly read
     * grid information corresponds to the same
     * geographic locations as prior grid read...
     * @param allPoints - the map of GridDefinition mapped to a collection of
     * ArrayLayer layers (or some other GridLocation subclass)
     * @param grid - the grid read just now
     */
    @Override
    protected void indexGrid (HashMap<GridDefinition,ArrayList<GridLocation>> allPoints, GridDefinition grid) {
        if (allPoints.containsKey (grid))
            this.points = allPoints.get (grid);
        else {
System.out.println ("new ArrayList, " + (grid.getColumns() * grid.getRows()));
            this.points = new ArrayList<> (grid.getColumns() * grid.getRows());
            double lon = grid.getFirstLon();
            double lat = grid.getFirstLat();
            double x_delta = grid.getLonIncrement();
            double y_delta = grid.getLatIncrement();

            for (int y = 0; y < grid.getRows(); y++) {
                for (int x = 0; x < grid.getColumns(); x++) {
                    this.points.add (new ArrayLayer (lon + x * x_delta, lat + y * y_delta, GeoPosition.CoordinateType.LATLON));
                }
            }
            allPoints.put (grid, this.points);
        }
    }


    /**
     * Method invoked to actually expand the GRIB-file's internal
     * stream of bits for raw numerical values
     * @param src - the input stream conveyor belt
     * @param bits - the number of bits per value
     * @param packets - the number of grid points to walk
     * @param depth - the number of packed values in the stream
     * @param scale - the decimal adjustment scale unit
     * @param offset - the decimal adjustment offset unit
     * @return the number of bytes read from src
     */
    @Override
    protected int unpackValues (InputStream src, int bits, int packets, int depth, float scale, float offset)
            throws IOException {

            int pad = 0;  // pad = padded word to be masked if needed
            int cascade = 0;
            int avail = 0;  // avail = space left in b
            int b = 0;  // b = current value
            int numberRead = 0;
            int chunk = 2048;
            byte[] drain = new byte[chunk];
            int position = 0;  // next byte to use in drain
            int count = 0;
            int maxBytes = (int) Math.ceil (bits * depth / 8.0);

            // Now step through all of the bits being read...
            for (int h=0; h<packets; h++) {
                if (bitmap == null || (bitmap != null && bitmap[h])) {  //only consider if defined in bitmap
                    for (cascade = bits, pad = 0; cascade > avail; avail = 8) { // mask until bytes are needed
                        if (avail > 0)
                            pad |= b << (cascade - avail);  // pad = working count
                        cascade -= avail;
                        if (position == 0) { // re-read buffer as needed
                            numberRead = src.read (drain, 0, Math.min (chunk, maxBytes-count));
                            count += numberRead;
                        }
                        b = drain[position++] & 0xFF;
                        if (position == numberRead)
                            position = 0;
                    }
            int value = pad | (b >> (avail-cascade));
                    avail -= cascade;  // re-adjust how much of original avail is left
                    b = b & 0xFF >> (8-avail);
            float converted = GribDataLoader.convertUnit (scale,value,offset, parameterId);
            Float shared = new Float (converted);
                    // reuse one Float instance per distinct value
                    if (valueCache.get (shared) == null)
                        valueCache.put (shared, shared);
            storeValues (grid, h,  timeIndex.get(validTime), parameterId, valueCache.get (shared), typeCode, bitmap, bits, depth, scale, offset);

                }
                else {  // point without data
            storeValues (grid, h,  timeIndex.get(validTime), parameterId, valueCache.get (Float.valueOf (0.0F)), typeCode, bitmap, bits, depth, scale, offset);
                }
            }
        return count;
    }

}
