/*
 * Pairs an int index with a float weight, ordered by ascending weight.
 */
package de.lorveria.viewer.common.pathfinding;

public class WeightedIndex implements Comparable<WeightedIndex> {
    public int index;
    public float weight;

    public WeightedIndex() {
        index = 0;
        weight = 0.f;
    }

    public WeightedIndex(final int aIndex, final float aWeight) {
        index = aIndex;
        weight = aWeight;
    }

    /**
     * Ties compare 0 whatever the indices, so a PriorityQueue of these yields the lowest weight
     * first, with ties in no set order.
     */
    @Override
    public int compareTo(final WeightedIndex i) {
        if (weight < i.weight) {
            return -1;
        } else if (weight > i.weight) {
            return 1;
        } else {
            return 0;
        }
    }
}
