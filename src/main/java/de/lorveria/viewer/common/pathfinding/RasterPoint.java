/*
 * Represents a mutable integer grid point on a world that wraps horizontally. It converts to flat,
 * tile and in-tile indices using the world width and tile size held in Pathfinder, and offers
 * several distance measures. Many methods overwrite this point's x and y as scratch state before
 * computing, so callers must not expect a point to keep its value across them.
 */
package de.lorveria.viewer.common.pathfinding;

import de.lorveria.viewer.common.pathfinding.Pathfinder.SearchMode;

public class RasterPoint {

    /**
     * greatCircleDistance scales the central angle by this radius, so results are in kilometres.
     */
    private static double EARTH_RADIUS = 6371;

    private static float STRAIGHT_COST = 1.0f;
    /**
     * Cost of one diagonal step, about 1.414, against 1 for a straight step.
     */
    private static float DIAGONAL_COST = (float) Math.sqrt(2);

    /**
     * Eight dx,dy pairs that walk once around a cell, starting at (-1,1) and ending at (-1,0).
     */
    public static int NEIGHBOR_OFFSETS[] = { -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0, -1, -1, -1, -1, 0 };
    public static int DIRECTION_OFFSETS[] = { 0, 1, 1, 0, 0, -1, -1, 0 };

    public int x;
    public int y;

    public RasterPoint(final int ax, final int ay) {
        x = ax;
        y = ay;
    }

    public void set(final RasterPoint p) {
        x = p.x;
        y = p.y;
    }

    public void set(final int ax, final int ay) {
        x = ax;
        y = ay;
    }

    /**
     * Row-major flat index over the world width; with width 10, (3,2) gives 23.
     */
    public int toIndex() {
        return y * Pathfinder.worldSize.x + x;
    }

    /**
     * Overwrites this point with the inverse of toIndex and returns it for chaining.
     */
    public RasterPoint fromIndex(final int index) {
        x = index % Pathfinder.worldSize.x;
        y = index / Pathfinder.worldSize.x;
        if (toIndex() != index)
            System.out.println("PathfindingRasterPoint.decode() fehler");
        return this;
    }

    /**
     * Index of the tile holding the point, row-major over a grid worldSize.x / TILE_SIZE tiles
     * wide. With tile size 10 and width 100, (25,37) lies in tile (2,3), which is index 32.
     */
    public int toTileIndex() {
        final int tx = x / Pathfinder.TILE_SIZE;
        final int ty = y / Pathfinder.TILE_SIZE;
        return ty * (Pathfinder.worldSize.x / Pathfinder.TILE_SIZE) + tx;
    }

    /**
     * Wraps this point's own x and y in place by one period before indexing, so the point stays
     * changed afterwards; wrapToLocalIndex does the same.
     */
    public int wrapToTileIndex(final int tx1, final int ty1) {
        if (x < 0) {
            x += tx1;
        } else if (x >= tx1) {
            x -= tx1;
        }
        if (y < 0) {
            y += ty1;
        } else if (y >= ty1) {
            y -= ty1;
        }
        final int tx = x / Pathfinder.TILE_SIZE;
        final int ty = y / Pathfinder.TILE_SIZE;
        return ty * (Pathfinder.worldSize.x / Pathfinder.TILE_SIZE) + tx;
    }

    /**
     * Row-major position inside the point's tile; with tile size 10, (25,37) gives 7*10+5 = 75.
     */
    public int toLocalIndex() {
        return (y % Pathfinder.TILE_SIZE) * Pathfinder.TILE_SIZE + (x % Pathfinder.TILE_SIZE);
    }

    public int toLocalIndex(final int ts) {
        return (y % ts) * ts + (x % ts);
    }

    public int wrapToLocalIndex(final int tx1, final int ty1) {
        if (x < 0) {
            x += tx1;
        } else if (x >= tx1) {
            x -= tx1;
        }
        if (y < 0) {
            y += ty1;
        } else if (y >= ty1) {
            y -= ty1;
        }
        return (y % Pathfinder.TILE_SIZE) * Pathfinder.TILE_SIZE + (x % Pathfinder.TILE_SIZE);
    }

    @Override
    public int hashCode() {
        // Equal points share a row-major index and therefore a hash. Dividing by 5 puts five
        // neighbouring indices in one bucket.
        return (y * Pathfinder.worldSize.x + x) / 5;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof RasterPoint) {
            final RasterPoint test = (RasterPoint) obj;
            return x == test.x && y == test.y;
        } else {
            return super.equals(obj);
        }
    }

    // MANHATTAN (orthogonal movement only) distance.
    public float manhattanDistance(final RasterPoint b) {
        return Math.abs(x - b.x) + Math.abs(y - b.y);
    }

    public float distance(final RasterPoint b) {
        return manhattanDistance(b);
    }

    // DIAGONALE (orthogonal and diagonal movement) distance.
    public float diagonalDistance(final RasterPoint b) {
        final float dx = Math.abs(x - b.x);
        final float dy = Math.abs(y - b.y);
        // Takes min(dx,dy) diagonal steps and covers the rest straight. dx=3 and dy=4 give 7 +
        // (1.414-2)*3, about 5.24.
        return (STRAIGHT_COST * (dx + dy)) + (DIAGONAL_COST - 2 * STRAIGHT_COST) * Math.min(dx, dy);
    }

    // OCTILE distance (orthogonal and diagonal movement)
    public float octileDistance(final RasterPoint b) {
        // returns d * (dx + dy) + (d2 – 2 * d) * min(dx, dy)
        final float dx = Math.abs(x - b.x);
        final float dy = Math.abs(y - b.y);
        // Matches diagonalDistance with costs fixed at 1 and √2, worked in double before the cast.
        return (float) ((dx + dy) + (Math.sqrt(2) - 2) * Math.min(dx, dy));
    }

    /**
     * Haversine formula on degrees. Two equator points at longitudes 0 and 90 are a quarter circle
     * apart, about 10008 km.
     */
    public static double greatCircleDistance(final double lat1, final double lng1, final double lat2, final double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.pow(Math.sin(dLng / 2), 2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }

    // EUCLIDEAN distance. For dx=3 and dy=4 this gives 5.
    public float euclideanDistance(final RasterPoint b) {
        return (float) Math.hypot(x - b.x, y - b.y);
    }

    // CHEBYSHEV distance. (orthogonal and diagonal movement)
    public float chebyshevDistance(final RasterPoint b) {
        return Math.max(Math.abs(x - b.x), Math.abs(y - b.y));
    }

    /**
     * Sets this point to b, shifted across the horizontal wrap toward a, then measures between a
     * and it. GEOGRAPHIC reads raster x/100-180 as longitude and y/100-90 as latitude, so
     * (18000,9000) is 0°,0°. Any other mode, including null, yields negative infinity.
     */
    public float distanceTo(final RasterPoint a, final RasterPoint b, final int tx, final int ty,
            final SearchMode mode) {
        wrapDelta(a, b, tx, ty);
        if (mode == SearchMode.GEOGRAPHIC) {
            return (float) greatCircleDistance(a.y / 100d - 90, a.x / 100d - 180, y / 100d - 90, x / 100d - 180);
        } else if (mode == SearchMode.GEOMETRIC) {
            return diagonalDistance(a);
        } else {
            return Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * Like distanceTo, but copies b without any wrap shift.
     */
    public float distanceFrom(final RasterPoint a, final RasterPoint b, final int tx, final int ty,
            final SearchMode mode) {
        x = b.x;
        y = b.y;
        if (mode == SearchMode.GEOGRAPHIC) {
            return (float) greatCircleDistance(a.y / 100d - 90, a.x / 100d - 180, y / 100d - 90, x / 100d - 180);
        } else if (mode == SearchMode.GEOMETRIC) {
            return diagonalDistance(a);
        } else {
            return Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * Applies the same wrap shift as distanceTo. Only the argument order of the great-circle call
     * differs, and the haversine result does not depend on it.
     */
    public float heuristicDistanceTo(final RasterPoint a, final RasterPoint b, final int tx, final int ty,
            final SearchMode mode) {
        adjustWrap(a, b, tx, ty);
        if (mode == SearchMode.GEOGRAPHIC) {
            return (float) greatCircleDistance(y / 100d - 90, x / 100d - 180, a.y / 100d - 90, a.x / 100d - 180);
        } else if (mode == SearchMode.GEOMETRIC) {
            return diagonalDistance(a);
        } else {
            return Float.NEGATIVE_INFINITY;
        }
    }

    public float estimateDistance(final RasterPoint a, final RasterPoint b, final int tx, final int ty,
            final SearchMode mode) {
        x = b.x;
        y = b.y;
        if (mode == SearchMode.GEOGRAPHIC) {
            return (float) greatCircleDistance(y / 100d - 90, x / 100d - 180, a.y / 100d - 90, a.x / 100d - 180);
        } else if (mode == SearchMode.GEOMETRIC) {
            return diagonalDistance(a);
        } else {
            return Float.NEGATIVE_INFINITY;
        }
    }

    private void wrapDelta(final RasterPoint a, final RasterPoint b, final int tx, final int ty) {
        x = b.x;
        y = b.y;
        adjustWrap(a, this, tx, ty);
    }

    // Shifts x by the world width tx towards a.x when that is closer across the wrap
    public void adjustWrap(final RasterPoint a, final RasterPoint b, final int tx, final int ty) {
        // Only x is shifted; y is always copied from b unchanged.
        x = b.x;
        y = b.y;
        // On a tie, x is left unchanged. For example, with tx=36000, a.x=100 and b.x=35900 give
        // d=35800 and d1=200, so x becomes -100.
        final int d = Math.abs(a.x - x);
        final int d1 = Math.abs(a.x - (x - tx));
        final int d2 = Math.abs(a.x - (x + tx));
        if (d1 < d && d1 < d2) {
            x -= tx;
        } else if (d2 < d && d2 < d1) {
            x += tx;
        }
    }

    /**
     * Ends up as a plain copy of a. Because a.x is compared with itself, d is 0 and neither shift
     * applies.
     */
    public void setWrapped(final RasterPoint center, final RasterPoint a, final int tx, final int ty) {
        adjustWrap(a, a, tx, ty);
    }

    public RasterPoint plusWrapped(final RasterPoint a, final int tx, final int ty) {
        // Returns a new point and leaves this one unchanged; addWrapped below is the in-place
        // form.
        return new RasterPoint(wrapIndex(x + a.x, tx), wrapIndex(y + a.y, ty));
    }

    public RasterPoint addWrapped(final RasterPoint a, final int tx, final int ty) {
        x = wrapIndex(x + a.x, tx);
        y = wrapIndex(y + a.y, ty);
        return this;
    }

    public RasterPoint minusWrapped(final RasterPoint a, final int tx, final int ty) {
        return new RasterPoint(wrapIndex(x - a.x, tx), wrapIndex(y - a.y, ty));
    }

    public RasterPoint subtract(final RasterPoint a) {
        x -= a.x;
        y -= a.y;
        return this;
    }

    public RasterPoint scale(final int scale) {
        return new RasterPoint(scale * x, scale * y);
    }

    public RasterPoint copy(final RasterPoint a) {
        x = a.x;
        y = a.y;
        return this;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

    /**
     * Corrects by a single period, so only values in -max..2*max-1 land in range. With max 10, -3
     * becomes 7 and 12 becomes 2, but 25 becomes 15.
     */
    public static int wrapIndex(int value, final int max) {
        if (value < 0) {
            value += max;
        } else if (value >= max) {
            value -= max;
        }
        return value;
    }

    /**
     * Overwrites this point with a's offset from center, taking the shorter way across the
     * horizontal wrap. With tx=36000, center.x=100 and a.x=35900, x becomes -100 and then -100 -
     * 100 = -200.
     */
    public RasterPoint moveTo(final RasterPoint center, final RasterPoint a, final int tx, final int ty) {
        wrapDelta(center, a, tx, ty);
        subtract(center);
        return this;
    }
}
