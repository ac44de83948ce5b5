/*
 * Pairs a RasterPoint with a float cost, ordered by ascending cost; the no-argument form leaves
 * the point null.
 */
package de.lorveria.viewer.common.pathfinding;

public class WeightedPoint implements Comparable<WeightedPoint> {
    public RasterPoint point;
    public float cost;

    public WeightedPoint() {
        point = null;
        cost = 0.f;
    }

    public WeightedPoint(final RasterPoint p, final float c) {
        point = p;
        cost = c;
    }

    @Override
    public int compareTo(final WeightedPoint wp) {
        // Equal costs compare 0 regardless of the points.
        if (cost < wp.cost) {
            return -1;
        } else if (cost > wp.cost) {
            return 1;
        } else {
            return 0;
        }
    }
}
