/*
 * Traces isobars over the first time step of the demo weather zip. It checks that every traced
 * segment lies in a grid cell whose four corner values bracket the segment's level. IsolineBuilder
 * fills three maps keyed by level (closed, incomplete and open lines); only the closed and open
 * maps are checked. An anonymous WeatherFormatter decides the levels: every 4 units from the
 * smallest multiple of 4 at or above the minimum up to the maximum.
 */
package de.lorveria.viewer.common.geo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsolineBuilderTest {

    @TempDir
    Path dir;

    @Test
    void everyIsobarSegmentLiesInACellWhoseCornersStraddleItsLevel() throws Exception {
        File zip = dir.resolve("demo.zip").toFile();
        try (InputStream in = getClass().getResourceAsStream(
                "/de/lorveria/viewer/application/support/weather_demo_SEAMAN_PRO.zip")) {
            // The resource is copied into a file because PackedGridLoader reads from a File.
            Files.copy(in, zip.toPath());
        }
        PackedGridLoader grid = new PackedGridLoader(zip, null, null, null);
        Long time = grid.getTimes().get(0);
        HashMap<Float, ArrayList<ContourLine>> closed = new HashMap<>(), incomplete = new HashMap<>(),
                open = new HashMap<>();
        IsolineBuilder builder = new IsolineBuilder(closed, incomplete, open, GridLocation.PARAM_PRESSURE,
                new WeatherFormatter(null, null) {
                    // isobars every 4 hPa, as the map's legend scales give them
                    @Override
                    protected ArrayList<Threshold> buildLinePoints(int key, double min, double max) {
                        ArrayList<Threshold> levels = new ArrayList<>();
                        // The first level is the smallest multiple of 4 at or above min: a min of
                        // 998.3 gives ceil(249.575) × 4 = 1000, then 1004 and so on up to max.
                        for (double p = Math.ceil(min / 4) * 4; p <= max; p += 4) {
                            levels.add(new Threshold(p, null));
                        }
                        return levels;
                    }

                    @Override
                    protected ArrayList<Threshold> buildFillPoints(int key, double min, double max) {
                        // Fill levels are the same as line levels.
                        return buildLinePoints(key, min, max);
                    }

                    @Override
                    public int getAlpha(int value) {
                        return 0;
                    }
                });
        // Only line results are requested, and they land in the three maps passed to the
        // constructor.
        builder.calculate(new GribSource(zip.toURI().toURL(), "demo", grid), time, IsolineBuilder.ResultKind.LINES);

        // A grid whose minimum equals its maximum would yield at most one level and leave the
        // segment check with little to test.
        assertTrue(builder.getMinValue() < builder.getMaxValue());
        int segments = 0;
        for (Map<Float, ArrayList<ContourLine>> lines : List.of(closed, open)) {
            for (Map.Entry<Float, ArrayList<ContourLine>> level : lines.entrySet()) {
                for (ContourLine line : level.getValue()) {
                    for (int i = 0; i < line.getSegmentCount(); i++, segments++) {
                        GridSegment cell = line.getSegment(i);
                        float min = Math.min(Math.min(cell.getValueSW(), cell.getValueNW()),
                                Math.min(cell.getValueNE(), cell.getValueSE()));
                        float max = Math.max(Math.max(cell.getValueSW(), cell.getValueNW()),
                                Math.max(cell.getValueNE(), cell.getValueSE()));
                        // Both bounds are inclusive, so a level equal to a corner value passes.
                        assertTrue(min <= level.getKey() && level.getKey() <= max,
                                level.getKey() + " outside " + min + ".." + max);
                    }
                }
            }
        }
        // Requiring more than 10 segments keeps the per-segment check from passing with nothing
        // traced.
        assertTrue(segments > 10, "isobars traced: " + segments);
        // At least one of the closed and open maps must hold a level; incomplete lines are not
        // counted.
        assertFalse(closed.isEmpty() && open.isEmpty());
    }
}
