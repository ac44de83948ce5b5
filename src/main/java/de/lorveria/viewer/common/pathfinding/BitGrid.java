/*
 * Packs boolean flags 32 to an int, read by flat position or by x,y wrapped around a tx by ty
 * grid.
 */
package de.lorveria.viewer.common.pathfinding;

public class BitGrid {
    private static final int NONE = -1;

    private static final int BITS_PER_WORD = 32;
    public int[] bits = null;

    public BitGrid(final int size) {
        // Rounds up to whole words: 33 bits give 33/32 = 1 plus 1 for the remainder, so 2 ints.
        bits = new int[size / BITS_PER_WORD + (size % BITS_PER_WORD == 0 ? 0 : 1)];
    }

    public boolean get(final int pos) {
        return (bits[pos / BITS_PER_WORD] & (1 << pos % BITS_PER_WORD)) != 0;
    }

    public boolean getWrapped(int x, int y, final int tx, final int ty) {
        if (x < 0) {
            x += tx;
        } else if (x >= tx) {
            x -= tx;
        }
        if (y < 0) {
            y += ty;
        } else if (y >= ty) {
            y -= ty;
        }
        final int pos = y * tx + x;
        return (bits[pos / BITS_PER_WORD] & (1 << pos % BITS_PER_WORD)) != 0;
    }

    public void set(final int pos, final boolean useBit) {
        int temp = bits[pos / BITS_PER_WORD];
        // NONE - mask equals ~mask, because subtracting a single set bit from all ones clears just
        // that bit. For bit 3, -1 - 8 leaves every bit set except bit 3.
        temp = useBit ? temp | (1 << pos % BITS_PER_WORD) : temp & (NONE - (1 << pos % BITS_PER_WORD));
        bits[pos / BITS_PER_WORD] = temp;
        return;
    }
}
