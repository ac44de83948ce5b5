package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * GribDataLoader subclass that keeps the packed binary values of each
 * parameter per grid time and unpacks single values on demand.
 */

public class PackedGridLoader extends GribDataLoader {

    public PackedGridLoader(File windFile, PropertyChangeListener monitor, ResourceBundle bundle, JsonObject windProps) {
        super (windFile, monitor, bundle, windProps);
        fillGaps();
    }


    /**
     * Copy every band whose span is greater than zero to the later grid times
     * inside that span which have no band for the same level yet.
     */
    private void fillGaps() {
        HashMap<Integer,Band> source;
        HashMap<Long,HashMap<Integer,Band>> dest = new HashMap<> (30);
        HashMap<Integer,Band> x;

        // First, locate anything that has a span > 0...
        for (Long key : gridsByKey.keySet()) {
            source = getLevels (key);
            for (Integer level : source.keySet()) {
                Band band = source.get (level);
                if (band.span > 0) {
                    Band m = null;
                    x = dest.get (key);
                    if (x == null) {
                        x = new HashMap<Integer,Band> ();
                        dest.put (key, x);
                    }
                    else
                        x = dest.get (key);
                    x.put (level, band);
                }
            }
        }

        // Now walk all of the keys we just collected...
        for (Long key : dest.keySet()) {
            HashMap<Integer,Band> d = dest.get (key);
            for (Integer level : d.keySet()) {
                Band m = d.get(level);
                for (Long effective : gridsByKey.keySet()) {
                    if (effective > key && effective <= key + m.span) {
                        x = getLevels (effective);
                        Band band = x.get (level);
                        if (band == null)
                            x.put (level, m);
                    }
                }
            }
        }
    }


    /**
     * Store the initial binary data for the specified time
     * and timespan to the correct key and level value.
     *
     * @param type - the wind level
     * @param time - the key for the grid set's hashmap
     * @param span - the timespan covered by this data
     * @param rawData - the collection of binary data
     * @param bits - bit per wind value
     */
    private void store (GridDefinition grid, Long time, int type, long span, byte[] rawData,
            boolean[] bitmap, int bits, int count, float scale, float offset) {

        HashMap<Integer,Band> indicies = getOrCreateLevels (time);
        Band d = getOrCreateBand (grid, type, indicies, bitmap, bits, count, scale, offset);
        d.setData (time, span, rawData);
    }

    /**
     * Store the value from the specified time and level
     *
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

        HashMap<Integer,Band> indicies = getOrCreateLevels (time);
        Band d = getOrCreateBand (grid, type, indicies, bitmap, bits, count, scale, offset);
        d.loadValue (point, time, value, span);

        // types 3 and 4 also fill the companion bands 24 and 25
        if (type == GridLocation.PARAM_WIND_U || type == GridLocation.PARAM_WIND_V) {
            Band b = indicies.get (GridLocation.PARAM_WIND_SPEED);
            b.loadValue (point, time, null, span);
            b = indicies.get (GridLocation.PARAM_WIND_DIRECTION);
            b.loadValue (point, time, null, span);
        }
        // types 5 and 6 also fill the companion bands 26 and 27
        if (type == GridLocation.PARAM_CURRENT_U || type == GridLocation.PARAM_CURRENT_V) {
            Band b = indicies.get (GridLocation.PARAM_CURRENT_SPEED);
            b.loadValue (point, time, null, span);
            b = indicies.get (GridLocation.PARAM_CURRENT_DIRECTION);
            b.loadValue (point, time, null, span);
        }

    }

    public Band getOrCreateBand (GridDefinition grid, int type, HashMap<Integer,Band> indicies,
            boolean[] bitmap, int bits, int count, float scale, float offset) {
        Band d = indicies.get (type);
        if (d == null) {
            d = new Band (grid, indicies, type, bitmap, bits, count, scale, offset);
            indicies.put (type, d);
            if (type == GridLocation.PARAM_WIND_U || type == GridLocation.PARAM_WIND_V) {
                if (indicies.get (GridLocation.PARAM_WIND_SPEED) == null) {
                    Band p = new Band (grid, indicies, GridLocation.PARAM_WIND_SPEED, bitmap, bits, count, scale, offset);
                    indicies.put (GridLocation.PARAM_WIND_SPEED, p);
                }
                if (indicies.get (GridLocation.PARAM_WIND_DIRECTION) == null) {
                    Band p = new Band (grid, indicies, GridLocation.PARAM_WIND_DIRECTION, bitmap, bits, count, scale, offset);
                    indicies.put (GridLocation.PARAM_WIND_DIRECTION, p);
                }
            }
            if (type == GridLocation.PARAM_CURRENT_U || type == GridLocation.PARAM_CURRENT_V) {
                if (indicies.get (GridLocation.PARAM_CURRENT_SPEED) == null) {
                    Band p = new Band (grid, indicies, GridLocation.PARAM_CURRENT_SPEED, bitmap, bits, count, scale, offset);
                    indicies.put (GridLocation.PARAM_CURRENT_SPEED, p);
                }
                if (indicies.get (GridLocation.PARAM_CURRENT_DIRECTION) == null) {
                    Band p = new Band (grid, indicies, GridLocation.PARAM_CURRENT_DIRECTION, bitmap, bits, count, scale, offset);
                    indicies.put (GridLocation.PARAM_CURRENT_DIRECTION, p);
                }
            }
        }
        return d;
    }

    public HashMap<Integer,Band> getOrCreateLevels (Long key) {
        HashMap<Integer,Band> indicies = gridsByKey.get (key);
        if (indicies == null) {
            indicies = new HashMap<> (10);
            gridsByKey.put (key, indicies);
        }
        return indicies;
    }

    /**
     * Register the grid without building point locations for it.
     */
    @Override
    protected void indexGrid (
            HashMap<GridDefinition, ArrayList<GridLocation>> allPoints, GridDefinition grid) {
        if (! allPoints.containsKey (grid))
            allPoints.put (grid, null);
    }


    public HashMap<Integer,Band> getLevels (Long key) {
        return gridsByKey.get (key);
    }

    private static int countSetBits (int current, boolean[] bitmap) {
        int sum = 0;
        boolean flag = false;
        for (int i = 0; i <= current; i++) {
            flag = bitmap[i];
            if (flag)
                sum++;
        }
        if (! flag) {
            sum = -1;
        }
        return sum;
    }


    public static Float unpackValue (int current, byte[] rawData,
            boolean[] bitmap, int bits, int count, float scale, float offset, int param) {
if (bits == 0) return convertUnit (scale, 0, offset, param);
        int point = current;
        if (bitmap != null) {
            point = countSetBits (current, bitmap);
            if (point == -1) return null;
            point--;
        }
            int pad = 0;
            int cascade = 0;
            int index = point * bits / 8;
            int end = ((point+1) * bits - 1) / 8;
            int delta = point * bits - index * 8;
            int avail = 8;  // avail = space left in b
            int b = 0;  // b = current value
            ByteArrayInputStream inStream = null;
            int numberRead = 0;
            int offset2 = 0;
            int size = end - index + 1;
            byte[] temp = new byte[size];

            // Open the uncompress stream and walk it...
            inStream = new ByteArrayInputStream(rawData);
            inStream.skip (index);
            numberRead = inStream.read (temp, 0, size);
            b = temp[offset2++] & 0xFF & 0xFF >> delta; // & 0xFF ignore left-over bits from prior read

            avail = 8 - delta;

            // Now step through all of the bits being read...
            for (cascade = bits; cascade > avail; avail = 8) { //  bytes not fully used...
                if (avail > 0)
                    pad |= b << (cascade - avail);  // pad = working count
                cascade -= avail;
                b = temp[offset2++] & 0xFF;
            }

            // value = number of bits (# left in cascade) at bottom of b, then bits needed from pad
            return convertUnit (scale, pad | (b >> (avail-cascade)), offset, param);
    }


    /**
     * Walking one of the packed sources of grib values....
     */
    public static Float unpackStream (int current, byte[] rawData,
        boolean[] bitmap, int bits, int count, float scale, float offset, int param) {
        int pad = 0;  // pad = padded word to be masked if needed
        int cascade = 0;
        int avail = 0;  // avail = space left in b
        int b = 0;  // b = current value
        ByteArrayInputStream inStream = null;
        int chunk = 2048;
        byte[] drain = new byte[chunk];
        int position = 0;  // next byte to use in drain
        int numberRead = 0;
        int count2 = 0;
        int maxBytes = (int) Math.ceil (bits * count / 8.0);

        // Open the uncompress stream and walk it...
        inStream = new ByteArrayInputStream(rawData);
        int value = 0;
        if (bitmap != null && !bitmap[current])
            return null;

        // Now step through all of the bits being read...
        for (int h=0; h<=current; h++) {
            if (bitmap == null || (bitmap != null && bitmap[h])) {  //only consider if defined in bitmap
                for (cascade = bits, pad = 0; cascade > avail; avail = 8) { // mask until bytes are needed
                    if (avail > 0)
                        pad |= b << (cascade - avail);  // pad = working count
                    cascade -= avail;
                    if (position == 0) { // re-read buffer as needed
                        numberRead = inStream.read (drain, 0, Math.min (chunk, maxBytes-count2));
                        count2 += numberRead;
                    }
                    b = drain[position++] & 0xFF;
                    if (position == numberRead)
                        position = 0;
                }

                value = pad | (b >> (avail-cascade));
                avail -= cascade;  // re-adjust how much of original avail is left
                b = b & 0xFF >> (8-avail);
            }
        }
            // value = number of bits (# left in cascade) at bottom of b, then bits needed from pad
            return convertUnit (scale, value, offset, param);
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

        if (bits == 0) {
            store (grid, timeIndex.get(validTime), parameterId, typeCode, null, bitmap, bits, depth, scale, offset);
            return 0;
        }
        else {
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

            ByteArrayOutputStream out5 = new ByteArrayOutputStream ();

            // Now step through all of the bits being read...
            for (int h=0; h<packets; h++) {
                if (bitmap == null || (bitmap != null && bitmap[h])) {  //only consider if defined in bitmap
                    for (cascade = bits, pad = 0; cascade > avail; avail = 8) { // mask until bytes are needed
                        if (avail > 0)
                            pad |= b << (cascade - avail);  // pad = working count
                        cascade -= avail;
                        if (position == 0) { // re-read buffer as needed
                            numberRead = src.read (drain, 0, Math.min (chunk, maxBytes-count));
                            out5.write (drain, 0, numberRead);
                            count += numberRead;
                        }
                        b = drain[position++] & 0xFF;
                        if (position == numberRead)
                            position = 0;
                    }
                var value = pad | (b >> (avail-cascade));
                    avail -= cascade;  // re-adjust how much of original avail is left
                    b = b & 0xFF >> (8-avail);
            }
        }
            out5.flush();
        store (grid, timeIndex.get(validTime), parameterId, typeCode, out5.toByteArray(), bitmap, bits, depth, scale, offset);
            return count;
        }

    }


    /**
     * Unpack every grid point and store its converted value,
     * keeping a copy of the bytes read.
     * @return the number of bytes read from src
     */
    protected int unpackValuesWithCopy (InputStream src, int bits, int packets, int depth, float scale, float offset)
            throws IOException {
        int pad = 0;  // pad = padded word to be masked if needed
        int cascade = 0;
        int avail = 0;  // avail = space left in b
        int b = 0;  // b = current value
        int chunk = 2048;
        byte[] drain = new byte[chunk];
        int position = 0;  // next byte to use in drain
        int numberRead = 0;
        int count = 0;
        int maxBytes = (int) Math.ceil (bits * depth / 8.0);
        ByteArrayOutputStream copy = new ByteArrayOutputStream ();

        for (int h=0; h<packets; h++) {
            if (bitmap != null && !bitmap[h]) {  // point without data
                storeValues (grid, h, timeIndex.get(validTime), parameterId, valueCache.get (Float.valueOf (0.0F)), typeCode, bitmap, bits, depth, scale, offset);
            }
            else {
                for (cascade = bits, pad = 0; cascade > avail; avail = 8) { // mask until bytes are needed
                    if (avail > 0)
                        pad |= b << (cascade - avail);
                    cascade -= avail;
                    if (position == 0) { // re-read buffer as needed
                        numberRead = src.read (drain, 0, Math.min (chunk, maxBytes-count));
                        copy.write (drain, 0, numberRead);
                        count += numberRead;
                    }
                    b = drain[position++] & 0xFF;
                    if (position == numberRead)
                        position = 0;
                }
                int value = pad | (b >> (avail-cascade));
                avail -= cascade;  // re-adjust how much of original avail is left
                b = b & 0xFF >> (8-avail);
                float converted = GribDataLoader.convertUnit (scale, value, offset, parameterId);
                Float shared = new Float (converted);
                // reuse one Float instance per distinct value
                if (valueCache.get (shared) == null)
                    valueCache.put (shared, shared);
                storeValues (grid, h, timeIndex.get(validTime), parameterId, valueCache.get (shared), typeCode, bitmap, bits, depth, scale, offset);
            }
        }
        copy.flush();
        return count;
    }


    /**
     * Unpack every grid point and store its converted value.
     * @return the number of bytes read from src
     */
    protected int unpackValuesDirect (InputStream src, int bits, int packets, int depth, float scale, float offset)
            throws IOException {
        int pad = 0;  // pad = padded word to be masked if needed
        int cascade = 0;
        int avail = 0;  // avail = space left in b
        int b = 0;  // b = current value
        int chunk = 2048;
        byte[] drain = new byte[chunk];
        int position = 0;  // next byte to use in drain
        int numberRead = 0;
        int count = 0;
        int maxBytes = (int) Math.ceil (bits * depth / 8.0);

        for (int h=0; h<packets; h++) {
            if (bitmap != null && !bitmap[h]) {  // point without data
                storeValues (grid, h, timeIndex.get(validTime), parameterId, valueCache.get (Float.valueOf (0.0F)), typeCode, bitmap, bits, depth, scale, offset);
            }
            else {
                for (cascade = bits, pad = 0; cascade > avail; avail = 8) { // mask until bytes are needed
                    if (avail > 0)
                        pad |= b << (cascade - avail);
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
                float converted = GribDataLoader.convertUnit (scale, value, offset, parameterId);
                Float shared = new Float (converted);
                // reuse one Float instance per distinct value
                if (valueCache.get (shared) == null)
                    valueCache.put (shared, shared);
                storeValues (grid, h, timeIndex.get(validTime), parameterId, valueCache.get (shared), typeCode, bitmap, bits, depth, scale, offset);
            }
        }
        return count;
    }



    /**
     * Packed values of one parameter index for one grid time, together with
     * the point layers built from them.
     */
    public class Band {
        private HashMap<Integer,ParameterLayer> frames = new HashMap<> ();
        private ArrayList<Integer> indices = null;
        private GridDefinition source = null;
        private HashMap<Integer,Band> levels;
        private Long time;
        private int index;
        private long span;
        private byte[] data;
        private boolean[] mask;
        private int bitWidth;
        private int valueCount;
        private float scale;
        private float offset;
        private Double[] bounds;

        /**
         * Creates a band for the given grid, level map and parameter index.
         * The raw binary values are set separately via setData().
         */
        public Band (GridDefinition source, HashMap<Integer,Band> levels,
                int index, boolean[] bitmap, int bitWidth, int valueCount, float scale, float offset) {
            this.source = source;
            this.levels = levels;
            this.index = index;
            this.mask = bitmap;
            this.bitWidth = bitWidth;
            this.valueCount = valueCount;
            this.scale = scale;
            this.offset = offset;
            this.indices = WindMath.componentIndices (index);
        }


        public void setData (Long time, long span, byte[] data) {
            this.time = time;
            this.span = span;
            this.data = data;
        }


        public void loadValue (int point, Long time, Float value, long span) {
            GeoPosition pos = source.getPoint (point);
            ParameterLayer layer = new ParameterLayer (pos.getLongitude(), pos.getLatitude(), point, pos.getType(), index, levels);
            layer.storeValue (time, index, value, span);
            frames.put (point, layer);
        }


        /**
         * @return the binary grid's data.
         */
        public byte[] getData() {
            return this.data;
        }


        public ParameterLayer getFrame (int point) {
            ParameterLayer layer = frames.get (point);
            if (layer == null) {
                GeoPosition pos = source.getPoint (point);
                layer = new ParameterLayer (pos.getLongitude(), pos.getLatitude(), point, pos.getType(), index, levels);
                frames.put (point, layer);
            }
            return layer;
        }


        public boolean[] getMask() { return mask; }
        public int getBitWidth() {  return bitWidth; }
        public int getValueCount() {  return valueCount; }
        public float getScale() { return scale; }
        public float getOffset() { return offset; }
        public int getIndex() { return index; }
        public Double[] getBounds() { return bounds; }
        public void setBounds (Double[] b) { bounds = b; }
        public ArrayList<Integer> getIndices() { return indices; }
        public void clear() { frames.clear (); }
        public boolean isIncluded (int point) {
            return mask == null || mask[point];
        }
    }


}
