/*
 * Builds a LandMaskImpl from a map of grid-cell keys to polygons and checks what containsCoords
 * reports. A point is land only if it lies inside a polygon stored under its own cell, and a
 * longitude of 370.5 counts as 10.5. The boolean constructor flag, set either way, gives the same
 * answers for the points tried.
 */
package de.lorveria.viewer.common.spatial;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LandMaskImplTest {

    @Test
    void pointsInsideAPolygonOfTheirCellAreLand() {
        // a square island 10.2..10.8 E, 54.2..54.8 N, stored under its grid cell
        Polygon island = new GeometryFactory().createPolygon(new Coordinate[] {
                new Coordinate(10.2, 54.2), new Coordinate(10.8, 54.2), new Coordinate(10.8, 54.8),
                new Coordinate(10.2, 54.8), new Coordinate(10.2, 54.2)});
        Map<String, List<Polygon>> cells = new HashMap<>();
        cells.put(LandMaskImpl.gridCell(10.5, 54.5), List.of(island));

        LandMaskImpl mask = new LandMaskImpl(cells, true);
        assertTrue(mask.containsCoords(10.5, 54.5));
        assertFalse(mask.containsCoords(10.1, 54.5));
        assertFalse(mask.containsCoords(12.5, 54.5));
        // 370.5 is one full turn east of 10.5, so it is inside the island only because the mask
        // brings longitude back into range before looking up the cell.
        assertTrue(mask.containsCoords(370.5, 54.5));

        LandMaskImpl scanning = new LandMaskImpl(cells, false);
        assertTrue(scanning.containsCoords(10.5, 54.5));
        assertFalse(scanning.containsCoords(10.9, 54.5));
    }
}
