/*
 * Holds ints in a fixed array where each slot starts at Integer.MIN_VALUE; out-of-range positions
 * throw ArrayIndexOutOfBoundsException.
 */
package de.lorveria.viewer.common.pathfinding;

public class IntGrid {
    private int[] values = null;

    public IntGrid(final int size) {
        values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = Integer.MIN_VALUE;
        }
    }

    public int get(final int pos) {
        return values[pos];
    }

    public void set(final int pos, final int value) {
        values[pos] = value;
    }
}
