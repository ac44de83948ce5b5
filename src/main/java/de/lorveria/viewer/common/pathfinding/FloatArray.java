/*
 * Holds floats in a fixed array where an out-of-range position is printed to standard output
 * instead of thrown.
 */
package de.lorveria.viewer.common.pathfinding;

public class FloatArray {
    public float[] values = null;

    public FloatArray(final int size) {
        values = new float[size];
        for (int i = 0; i < size; i++) {
            // Every slot starts at Float.MIN_VALUE, the smallest positive float.
            values[i] = Float.MIN_VALUE;
        }
    }

    public float get(final int pos) {
        float result = Float.MIN_VALUE;
        try {
            result = values[pos];
        } catch (final Exception e) {
            // An out-of-range read falls through and returns Float.MIN_VALUE.
            System.out.println(" Pathfinding2FloatArray.pos get fehler=" + pos);
        }

        return result;
    }

    public void set(final int pos, final float value) {
        try {
            values[pos] = value;
        } catch (final Exception e) {
            System.out.println(" Pathfinding2FloatArray.pos set fehler=" + pos);
        }
    }
}
