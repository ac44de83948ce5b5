/*
 * Packs 4-bit values two per byte, even positions in the low nibble and odd in the high, each
 * starting at 4.
 */
package de.lorveria.viewer.common.pathfinding;

public class NibbleArray {
    private byte[] data = null;

    public NibbleArray(final int size) {
        data = new byte[size / 2 + size % 2];
        for (int i = 0; i < size; i++) {
            set(i, (byte) 0x04);
        }
    }

    public byte get(final int pos) {
        final byte first = (byte) (data[pos / 2] & 0x0f);
        final byte second = (byte) ((data[pos / 2] & 0xf0) >> 4);
        return pos % 2 == 0 ? first : second;
    }

    public void set(final int pos, final byte value) {
        // Keeps the other nibble and replaces this one, so value must lie in 0..15. Setting
        // position 1 to 7 in 0x44 gives 0x04 | 0x70 = 0x74.
        final byte first = (byte) ((data[pos / 2] & 0xf0) | value);
        final byte second = (byte) ((data[pos / 2] & 0x0f) | (value << 4));
        data[pos / 2] = pos % 2 == 0 ? first : second;
    }
}
