/*
 * Pairs a byte value with a float weight in public mutable fields.
 */
package de.lorveria.viewer.common.pathfinding;

public class WeightedByte {
    public byte value;
    public float weight;

    public WeightedByte(final byte value, final float weight) {
        this.value = value;
        this.weight = weight;
    }
}
