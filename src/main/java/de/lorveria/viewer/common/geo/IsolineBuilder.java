/*
 * Traces contour lines of one weather parameter through gridded data and files them by level into
 * three maps the caller supplies: closed, open and incomplete lines. calculate works on each grid
 * definition in turn. It finds the value range from a packed band or from per-location series,
 * asks the formatter for threshold levels, and for each level scans every cell. From each cell it
 * follows a line recursively from neighbour to neighbour. Per-level tracking (seeds, claims,
 * pendingCells, startCell) and the cell cache live in fields, so one instance must not run two
 * calculations at once.
 */
package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.PackedGridLoader.Band;
import de.lorveria.viewer.common.values.ParameterLayer;
import de.lorveria.viewer.common.values.ValueProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class IsolineBuilder
{
    /**
     * Not used inside this class except to pass to the formatter's buildPoints, where it selects
     * which level list is produced.
     */
    public enum ResultKind
    {
        LINES, AREAS
    }

    /**
     * Dimensions of the grid definition being processed. wrappedLonCount is one larger when the
     * grid covers exactly 360 degrees, so the seam between the last and first column gets cells
     * too.
     */
    private int latCount, lonCount, wrappedLonCount = 0;

    private int parameterIndex;

    /**
     * First segment of the contour currently being traced. Its isStartCell result decides whether
     * a line that reaches an end cell goes to open or to unclosed.
     */
    private GridSegment startCell;

    /**
     * Cache of loaded cells by flat index, used only on the packed path. Corner data is loaded
     * once per grid definition and reused for every level.
     */
    private ArrayList<GridSegment> cellGrid;

    /**
     * Cells with crossings on all sides that were claimed on their first visit. On the second
     * visit the stored segment is passed to clearSharedCrossings.
     */
    private HashMap<Integer, GridSegment> pendingCells;

    /**
     * Owned by the caller and filled in place. Each traced level gets a fresh list under its key,
     * replacing any list stored earlier for that level.
     */
    private HashMap<Float, ArrayList<ContourLine>> closedLines, incompleteLines, openLines;

    /**
     * Null until some grid yields a non-empty level list. Never reset, so values from an earlier
     * grid or call remain when a later one finds no levels.
     */
    private Float minValue = null, maxValue = null;

    private WeatherFormatter levelSource;

    private double lonStep;

    /**
     * Keeps references to the three result maps; nothing is copied.
     */
    public IsolineBuilder(HashMap<Float, ArrayList<ContourLine>> closedLines,
            HashMap<Float, ArrayList<ContourLine>> incompleteLines, HashMap<Float, ArrayList<ContourLine>> openLines,
            int parameterIndex, WeatherFormatter fmt)
    {
        this.closedLines = closedLines;
        this.incompleteLines = incompleteLines;
        this.openLines = openLines;
        this.parameterIndex = parameterIndex;
        this.levelSource = fmt;
    }

    /**
     * Only GridData providers are processed; any other provider returns without tracing or logging
     * time. time selects the packed band and, as milliseconds, the series values and the error
     * message.
     */
    public void calculate(GribSource gribDataset, Long time, ResultKind what)
    {
        ValueProvider vp = gribDataset.getDataSet();

        Date tick = new Date();

        if (vp instanceof GridData)
        {
            GridData pgl = (GridData) vp;

            ArrayList<GridDefinition> gridDefinitions = pgl.getDescriptions();

            HashMap<GridDefinition, ArrayList<GridLocation>> geoLocations = pgl.getLocationsByDescription();

            for (int n = 0; n < gridDefinitions.size(); n++)
            {
                GridDefinition gd = gridDefinitions.get(n);

                // Every helper below reads these fields, so they must be set before the range
                // search and tracing for this definition.
                latCount = gd.getRows();
                lonCount = gd.getColumns();
                lonStep = gd.getLonIncrement();

                {
                    // a grid spanning the full 360 degrees gets one extra column to close the wrap
                    wrappedLonCount = IsolineBuilder.columnCount(gd);
                }

                // range[0] holds the minimum and range[1] the maximum. Both stay null until a
                // value is seen, and haveRange is true only when both are set.
                Double[] range = new Double[2];

                boolean haveRange = false;

                // Used only on the series path. If it is null, findRangeFromSeries finds no range
                // and this definition is skipped.
                ArrayList<GridLocation> sublocations = geoLocations.get(gd);

                Band b = null;

                // If no band exists for this time or for parameterIndex, b stays null, haveRange
                // stays false and the definition produces no lines.
                if (pgl instanceof PackedGridLoader)
                {
                    HashMap<Integer, PackedGridLoader.Band> bands = ((PackedGridLoader) pgl).getLevels(time);

                    if (bands != null)
                    {
                        b = bands.get(parameterIndex);

                        if (b != null)
                        {
                            Date tick2 = new Date();

                            haveRange = findRangeFromGrid(b, range);

                        }
                    }
                }
                else
                {
                    haveRange = findRangeFromSeries(sublocations, time, range);
                }

                if (haveRange)
                {
                    ArrayList<WeatherFormatter.Threshold> levels = levelSource.buildPoints(what, parameterIndex, range[0]
                            .doubleValue(), range[1].doubleValue());

                    // The last threshold may be null, in which case the one before it is the
                    // maximum. Example: thresholds 990, 1000, null give min 990 and max 1000; a
                    // single entry gives max equal to min.
                    if (levels.size() > 0)
                    {
                        minValue = levels.get(0).getThreshold().floatValue();
                        if (levels.get(levels.size() - 1).getThreshold() != null)
                        {
                            maxValue = levels.get(levels.size() - 1).getThreshold().floatValue();
                        }
                        else if (levels.size() > 1)
                        {
                            maxValue = levels.get(levels.size() - 2).getThreshold().floatValue();
                        }
                        else
                            maxValue = minValue;
                    }

                    LogDispatcher.getInstance().log("LineLevels: " + levels.size() + ", from " + minValue + " to " + maxValue,
                            LogLevel.DEBUG);

                    cellGrid = new ArrayList<GridSegment>(100);

                    // Pre-filling latCount*lonCount nulls lets traceGridCell use set by index and
                    // treat null as "not loaded yet". The series path never touches the list.
                    if (pgl instanceof PackedGridLoader)
                    {
                        for (int m = 0; m < latCount * lonCount; m++)
                            cellGrid.add(null);
                    }

                    for (int levelIndex = 0; levelIndex < levels.size(); levelIndex++)
                    {
                        // Entries without a threshold produce no lines and get no result lists.
                        if (levels.get(levelIndex).getThreshold() != null)
                        {
                            Float level = levels.get(levelIndex).getThreshold().floatValue();

                            ArrayList<ContourLine> closed, open, unclosed;
                            closed = new ArrayList<ContourLine>(5);
                            closedLines.put(level, closed);
                            open = new ArrayList<ContourLine>(5);
                            openLines.put(level, open);
                            unclosed = new ArrayList<ContourLine>(5);
                            incompleteLines.put(level, unclosed);

                            // seeds marks a cell finished for this level. claims marks a cell with
                            // crossings on all sides that has been visited once and still needs a
                            // second pass. Both start all false and are sized with the wrapped
                            // width.
                            ArrayList<Boolean> seeds = new ArrayList<Boolean>(latCount * wrappedLonCount);

                            ArrayList<Boolean> claims = new ArrayList<Boolean>(10);

                            for (int m = 0; m < latCount * wrappedLonCount; m++)
                            {
                                seeds.add(m, false);
                                claims.add(m, false);
                            }

                            // Reset per level, because claims and the crossings stored with each
                            // cell belong to one level.
                            pendingCells = new HashMap<Integer, GridSegment>(10);

                            if (pgl instanceof PackedGridLoader)
                            {
                                if (b != null)
                                {
                                    // The last row and last wrapped column are not scanned as
                                    // start cells. The while loop re-traces a start cell until
                                    // markVisited seeds it: a cell crossed on all sides is only
                                    // claimed on its first trace, so a second trace picks up its
                                    // other line piece.
                                    for (short latIndex = 0; latIndex < latCount - 1; latIndex++)
                                        for (short lonIndex = 0; lonIndex < wrappedLonCount - 1; lonIndex++)
                                        {
                                            int cellIndex = cellIndex(lonIndex, latIndex);

                                            while (seeds.get(cellIndex) == false)
                                            {
                                                // Passing null for contour and previous starts a new
                                                // line at this cell.
                                                traceGridCell(b.getFrame(cellIndex), b, lonIndex, latIndex, level, seeds,
                                                        claims, null, null, closed, open, unclosed);
                                            }
                                        }
                                }
                            }
                            else
                            {
                                // Same scan as the packed path, but each visit reads the location
                                // series instead of a band frame.
                                for (short latIndex = 0; latIndex < latCount - 1; latIndex++)
                                    for (short lonIndex = 0; lonIndex < wrappedLonCount - 1; lonIndex++)
                                    {
                                        while (seeds.get(cellIndex(lonIndex, latIndex)) == false)
                                        {
                                            traceSeriesCell(sublocations, time, lonIndex, latIndex, level, seeds, claims,
                                                    null, null, closed, open, unclosed);
                                        }
                                    }
                            }

                            // Tries to stitch pieces that ended inside the grid into lines that
                            // run from edge to edge.
                            if (unclosed.size() > 0)
                            {
                                joinSegments(level, open, unclosed);
                            }

                            // Whatever joinSegments could not place stays in unclosed and is only
                            // reported here; it is still kept in incompleteLines.
                            if (unclosed.size() > 0)
                            {
                                LogDispatcher.getInstance().log(
                                        "Incomplete Isolines for parameter " + parameterIndex + " (level " + level + ", time: "
                                                + new Date(time.longValue()) + "): " + unclosed.size(), LogLevel.ERROR);
                            }
                        }
                    }

                    // Emptied because the cache's size and indices belong to this grid
                    // definition's dimensions.
                    cellGrid.clear();
                }
            }

            LogDispatcher.getInstance().log(
                    "Isolines calculated in " + (new Date().getTime() - tick.getTime()) + " ms", LogLevel.DEBUG);
        }
    }

    /**
     * Returns the column count, plus one when columns times increment is exactly 360. Example: 144
     * columns at 2.5 degrees gives 360, so the result is 145; 144 columns at 2.0 degrees stays
     * 144. The test is exact floating-point equality.
     */
    public static int columnCount(GridDefinition gd)
    {
        int wrappedLonCount = gd.getColumns();

        if (wrappedLonCount * gd.getLonIncrement() == 360)
        {
            wrappedLonCount++;
        }

        return wrappedLonCount;
    }

    /**
     * Uses the range cached on the band when present. Otherwise it scans every cell, takes
     * WindMath.magnitudeAt of the resolved values, and keeps the smallest and largest non-null
     * result. Example: 3, null, 7 gives [3, 7]. The result is stored back on the band with
     * setBounds so later levels and times of that band skip the scan.
     */
    private boolean findRangeFromGrid(Band band, Double[] range)
    {
        if (band != null)
        {
            Double[] bounds = band.getBounds();
            if (bounds != null)
            {
                range[0] = bounds[0];
                range[1] = bounds[1];
            }
            else
            {
                for (short latIndex = 0; latIndex < latCount; latIndex++)
                    for (short lonIndex = 0; lonIndex < lonCount; lonIndex++)
                    {
                        Float v = WindMath.magnitudeAt(band.getFrame(cellIndex(lonIndex, latIndex)).resolveValues(band),
                                parameterIndex);

                        if (v != null && (range[0] == null || (range[0] > v)))
                            range[0] = v.doubleValue();

                        if (v != null && (range[1] == null || (range[1] < v)))
                            range[1] = v.doubleValue();
                    }

                if (range[0] != null && range[1] != null)
                {
                    band.setBounds(range);
                }

            }
        }

        return (range[0] != null && range[1] != null);
    }

    /**
     * Same min/max scan over the location series at the given time, skipping indices past the end
     * of the list. Nothing is cached, so each call rescans.
     */
    private boolean findRangeFromSeries(ArrayList<GridLocation> sublocations, Long time, Double[] range)
    {
        if (sublocations != null)
        {
            for (short latIndex = 0; latIndex < latCount; latIndex++)
                for (short lonIndex = 0; lonIndex < lonCount; lonIndex++)
                {

                    if (cellIndex(lonIndex, latIndex) < sublocations.size())
                    {
                        Float v = WindMath.magnitudeAt(sublocations.get(cellIndex(lonIndex, latIndex)).getDataAt(
                                time.longValue()), parameterIndex);

                        if (v != null && (range[0] == null || (range[0] > v)))
                            range[0] = v.doubleValue();

                        if (v != null && (range[1] == null || (range[1] < v)))
                            range[1] = v.doubleValue();
                    }
                }
        }

        return (range[0] != null && range[1] != null);
    }

    /**
     * Works on a copy of unclosed and removes consumed lines only at the end, so no list is
     * modified while it is being iterated. Only lines that start at an edge are extended; the rest
     * serve as pieces to append. A single segment that both starts and ends at an edge moves
     * straight to open.
     */
    private void joinSegments(Float level, ArrayList<ContourLine> open, ArrayList<ContourLine> unclosed)
    {
        ArrayList<ContourLine> used = new ArrayList<ContourLine>();

        ArrayList<ContourLine> irregulars = new ArrayList<ContourLine>();

        irregulars.addAll(unclosed);

        for (ContourLine u : irregulars)
        {
            if (!u.isFlagged())
            {
                GridSegment start = u.getSegment(0);

                if (u.getSegmentCount() == 1 && start.isStartCell(wrappedLonCount) && start.isEndCell(wrappedLonCount))
                {
                    used.add(u);
                    open.add(u);
                }
                else if (start.isStartCell(wrappedLonCount))
                {
                    int previousLength = 0;

                    // Repeats until a pass appends nothing. Example: 3 segments, one piece of 2
                    // appended, giving 5, so another pass runs; if nothing matches the count stays
                    // 5 and the loop stops.
                    while (u.getSegmentCount() > previousLength)
                    {
                        previousLength = u.getSegmentCount();

                        extendSegment(level, u, used, unclosed);
                    }

                    // Pieces already appended are flagged and removed from unclosed even when the
                    // joined line never reaches an end cell; in that case the extended line itself
                    // stays in unclosed.
                    if (u.getSegment((u.getSegmentCount() - 1)).isEndCell(wrappedLonCount))
                    {
                        used.add(u);
                        open.add(u);
                    }
                }
            }
        }

        for (Object o : used)
            unclosed.remove(o);
    }

    /**
     * Appends only the first unflagged line whose first segment connects to u's last segment. The
     * piece is then flagged, so it can be joined to at most one line.
     */
    private void extendSegment(Float level, ContourLine u, ArrayList<ContourLine> used, ArrayList<ContourLine> unclosed)
    {
        GridSegment end = u.getSegment(u.getSegmentCount() - 1);

        for (ContourLine v : unclosed)
        {
            if (!v.isFlagged() && end.connectsTo(v.getSegment(0)))
            {
                u.addAllSegments(v);

                used.add(v);

                v.setFlagged(true);

                break;
            }
        }
    }

    /**
     * Loads corner data only on the first visit to a cell for this grid and copies the cached
     * segment afterwards; crossings are recomputed for each level. Each step appends the cell to
     * the contour and recurses into the next cell until the line reaches an end cell, returns to
     * its first cell, or runs into a seeded cell. Recursion depth grows with line length.
     */
    private void traceGridCell(ParameterLayer pl, Band b, short lonIndex, short latIndex, Float level,
            ArrayList<Boolean> seeds, ArrayList<Boolean> claims, ContourLine contour, GridSegment previous,
            ArrayList<ContourLine> closed, ArrayList<ContourLine> open, ArrayList<ContourLine> unclosed)
    {
        GridSegment gs2 = null;

        int cellIndex = cellIndex(lonIndex, latIndex);

        GridSegment finito = cellGrid.get(cellIndex);

        if (finito == null)
        {
            gs2 = new GridSegment(lonIndex, latIndex, lonCount, latCount, lonStep);

            gs2.loadFromSource(pl, b);

            gs2.fillMissingCorners();

            cellGrid.set(cellIndex, gs2);
        }
        else
        {
            gs2 = new GridSegment(finito, lonStep);
        }

        gs2.updateCrossings(pl, b, level);

        // claims is read before markVisited changes it. Otherwise a first visit would look like a
        // second one and clear crossings against the wrong segment.
        if (gs2.hasAllCrossings() && claims.get(cellIndex(lonIndex, latIndex)) == true)
        {
            GridSegment gs3 = pendingCells.get(cellIndex(lonIndex, latIndex));

            markVisited(gs2, level, seeds, claims);

            gs2.clearSharedCrossings(gs3);
        }
        else
        {
            markVisited(gs2, level, seeds, claims);
        }

        if (gs2.hasAnyCrossing())
        {
            if (contour == null)
            {
                contour = new ContourLine(level, 5);
            }

            contour.addSegment(gs2);

            // linkSegment orients the segment against the previous one. A false result means there
            // is no next cell to follow, so only the end-cell checks apply.
            boolean direction = gs2.linkSegment(previous, wrappedLonCount);

            // The start is recorded when the first segment is added, so deeper recursive calls see
            // the same startCell.
            if (contour.getSegmentCount() == 1)
                startCell = gs2;

            if (direction)
            {
                short nextX = gs2.getCellX2(), nextY = gs2.getCellY2();

                // A line reaching an end cell is complete and open only if it also began at a
                // start cell; otherwise it waits in unclosed for joinSegments.
                if (gs2.isEndCell(wrappedLonCount) && startCell.isStartCell(wrappedLonCount))
                {
                    open.add(contour);
                }
                else if (gs2.isEndCell(wrappedLonCount))
                {
                    unclosed.add(contour);
                }
                else
                {
                    int nextCellIndex = cellIndex(nextX, nextY);

                    // An unseeded next cell continues the line. A seeded next cell that is the
                    // contour's first cell closes a loop; any other seeded cell leaves the line
                    // unclosed.
                    if (seeds.get(nextCellIndex) == false)
                    {
                        traceGridCell(pl, b, nextX, nextY, level, seeds, claims, contour, gs2, closed, open, unclosed);
                    }
                    else if (contour.getSegment(0).getCellIndex() == nextCellIndex)
                    {
                        contour.markClosed();

                        closed.add(contour);
                    }
                    else
                    {
                        unclosed.add(contour);
                    }
                }
            }
            else if (gs2.isEndCell(wrappedLonCount) && startCell.isStartCell(wrappedLonCount))
            {
                open.add(contour);
            }
            else if (gs2.isEndCell(wrappedLonCount))
            {
                unclosed.add(contour);
            }
            else
            {
                // Reached when the segment has a crossing but neither gives a direction nor ends
                // at an edge; the line is dropped after logging.
                if (previous != null)
                {
                    LogDispatcher.getInstance().log(
                            "Isoline Analyzer: " + lonIndex + "," + latIndex + " after " + previous.getCellX() + ","
                                    + previous.getCellY() + " unhandled?", LogLevel.WARNING);
                }
                else
                {
                    LogDispatcher.getInstance().log(
                            "Isoline Analyzer: " + lonIndex + "," + latIndex + " without previous unhandled?",
                            LogLevel.WARNING);
                }
            }
        }
    }

    /**
     * Mirrors traceGridCell, but builds a new segment from the location series on every visit,
     * with no cache and no fillMissingCorners step.
     */
    private void traceSeriesCell(ArrayList<GridLocation> sublocations, Long time, short lonIndex, short latIndex,
            Float level, ArrayList<Boolean> seeds, ArrayList<Boolean> claims, ContourLine contour,
            GridSegment previous, ArrayList<ContourLine> closed, ArrayList<ContourLine> open,
            ArrayList<ContourLine> unclosed)
    {
        GridSegment gs2;

        gs2 = new GridSegment(lonIndex, latIndex, lonCount, latCount, lonStep);

        gs2.loadAtLevel(sublocations, parameterIndex, level, time.longValue());

        if (gs2.hasAllCrossings() && claims.get(cellIndex(lonIndex, latIndex)) == true)
        {
            GridSegment gs3 = pendingCells.get(cellIndex(lonIndex, latIndex));

            markVisited(gs2, level, seeds, claims);

            gs2.clearSharedCrossings(gs3);
        }
        else
        {
            markVisited(gs2, level, seeds, claims);
        }

        if (gs2.hasAnyCrossing())
        {
            if (contour == null)
            {
                contour = new ContourLine(level, 5);
            }

            contour.addSegment(gs2);

            boolean direction = gs2.linkSegment(previous, wrappedLonCount);

            if (contour.getSegmentCount() == 1)
                startCell = gs2;

            if (direction)
            {
                short nextX = gs2.getCellX2(), nextY = gs2.getCellY2();

                if (gs2.isEndCell(wrappedLonCount) && startCell.isStartCell(wrappedLonCount))
                {
                    open.add(contour);
                }
                else if (gs2.isEndCell(wrappedLonCount))
                {
                    unclosed.add(contour);
                }
                else
                {
                    int nextCellIndex = cellIndex(nextX, nextY);

                    if (seeds.get(nextCellIndex) == false)
                    {
                        traceSeriesCell(sublocations, time, nextX, nextY, level, seeds, claims, contour, gs2, closed,
                                open, unclosed);
                    }
                    else if (contour.getSegment(0).getCellIndex() == nextCellIndex)
                    {
                        contour.markClosed();

                        closed.add(contour);
                    }
                    else
                    {
                        unclosed.add(contour);
                    }
                }
            }
            else if (gs2.isEndCell(wrappedLonCount) && startCell.isStartCell(wrappedLonCount))
            {
                open.add(contour);
            }
            else if (gs2.isEndCell(wrappedLonCount))
            {
                unclosed.add(contour);
            }
            else
            {
                if (previous != null)
                {
                    LogDispatcher.getInstance().log(
                            "Isoline Analyzer: " + lonIndex + "," + latIndex + " after " + previous.getCellX() + ","
                                    + previous.getCellY() + " unhandled?", LogLevel.WARNING);
                }
                else
                {
                    LogDispatcher.getInstance().log(
                            "Isoline Analyzer: " + lonIndex + "," + latIndex + " without previous unhandled?",
                            LogLevel.WARNING);
                }
            }
        }
    }

    /**
     * A cell is seeded on its first visit unless it has crossings on all sides. Such a cell is
     * first claimed and stored in pendingCells, and is seeded only on its second visit. Example:
     * first visit sets claims true, second visit sets seeds true.
     */
    private void markVisited(GridSegment gs2, Float level, ArrayList<Boolean> seeds, ArrayList<Boolean> claims)
    {
        if (!gs2.hasAllCrossings())
            seeds.set(gs2.getCellIndex(), true);
        else if (claims.get(gs2.getCellIndex()) == true)
        {
            seeds.set(gs2.getCellIndex(), true);
        }
        else
        {
            claims.set(gs2.getCellIndex(), true);

            pendingCells.put(gs2.getCellIndex(), gs2);
        }
    }

    /**
     * Flattens coordinates with GridCell.flatIndex, using lonCount as the row width.
     */
    private int cellIndex(short lonIndex, short latIndex)
    {
        return GridCell.flatIndex(lonIndex, latIndex, lonCount);
    }

    /**
     * Lowest threshold of the last non-empty level list, or null if none was ever built.
     */
    public Float getMinValue()
    {
        return minValue;
    }

    /**
     * Highest non-null threshold of that list, chosen as described in calculate.
     */
    public Float getMaxValue()
    {
        return maxValue;
    }
}
