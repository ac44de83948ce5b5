package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.geo.GridCell;
import de.lorveria.viewer.common.model.GeoPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Load data from frames to a timeseries of float values.
 * Allows loading values for a given geo-position and filtering for interpolatable values. 
 */
public class ValueLoader {
    private GeoPosition location;
    /**
     * Always holds 31 slots, null-filled in the constructor, so set(i) works for any index 0 to
     * 30; a slot stays null until a value is loaded.
     */
    private ArrayList<Float> values = new ArrayList<>(31);
    private boolean filtered;

    /**
     * Creates a loader for the given position with an empty value list.
     * @param position the geo-coordinates of the position to load
     */
    public ValueLoader(final GeoPosition position) {
        location = position;
        for (int i=0; i<31; i++)
            values.add(null);
    }

    /**
     * Loads values from the given source.
     * Only interpolatable values are loaded if filter parameter is set.
     * @param filter indicates whether only interpolatable values will be loaded
     * @param source a grid source as data container
     * @param startTime the time to load values for
     */
    public void load(final GeoPosition position, final boolean filter, final GribSource source, final Long startTime) {
        // Null indexes means all 31 slots are tried.
        this.load(position, filter, source, startTime, null);
    }

    /**
     * Loads values from the given source.
     * If indexes are present only indexed values are loaded.
     * Only interpolatable values are loaded if filter set.
     * @param filter indicates whether only interpolatable values will be loaded
     * @param source a grid source as data container
     * @param startTime the time to load values for
     * @param indexes specifies which values are to be loaded
     */
    public void load(final GeoPosition position, final boolean filter, final GribSource source, final Long startTime,
                     final ArrayList<Integer> indexes) {
        // Set before loading because interpolation reads this field, not the parameter. Earlier
        // values are not cleared, so slots not loaded now keep their previous content.
        this.location = position;
        this.filtered = filter;
        this.loadValues(source, startTime, filter, indexes);
    }

    /**
     * @return the loaded coordinates.
     */
    public GeoPosition getLocation() {
        return location;
    }

    private void loadValues(final GribSource source, final long startTime, final boolean filter,
                            final ArrayList<Integer> indexes) {
        // A null source leaves the values unchanged.
        if (source == null)
            return;
        final ValueProvider dataset = source.getDataSet();
        // Only GridData datasets are read; any other provider leaves the values unchanged.
        if (dataset instanceof GridData) {
            final GridData gridData = (GridData) dataset;
            final ArrayList<?> definitions = gridData.getDescriptions();
            for (int i = 0; i < definitions.size(); i++) {
                final GridDefinition grid = (GridDefinition) definitions.get(i);
                // Each grid definition is tried in turn, so a later grid covering the position
                // overwrites values written for an earlier one.
                final GridCell gridLocation = GridCell.findCell(location, grid);
                if (gridLocation != null) {
                    // Packed loaders supply bands keyed by index for the start time; other grids
                    // supply a location list per grid definition.
                    if (gridData instanceof PackedGridLoader) {
                        final PackedGridLoader packedGridLoader = (PackedGridLoader) gridData;
                        this.fillFromMap(filter, grid, packedGridLoader.getLevels(startTime),
                                gridLocation, indexes);
                    } else {
                        final Map<?, ?> gridData2 = gridData.getLocationsByDescription();
                        this.fillFromList(startTime, filter, grid, (ArrayList<GridLocation>) gridData2.get(grid),
                                gridLocation, indexes);
                    }
                }
            }
        }
    }

    private void fillFromMap(final boolean filter, final GridDefinition grid,
                             final HashMap<Integer, PackedGridLoader.Band> levels, final GridCell gridLocation,
                             final ArrayList<Integer> indexes) {
        // Entries of a given index list must lie within 0 to 30, or set on the value list throws.
        if (indexes == null) {
            for (int i = 0; i < 31; i++) {
                fillValue(levels.get(Integer.valueOf(i)), grid, gridLocation, i, filter);
            }
        } else {
            for (int j = 0; j < indexes.size(); j++) {
                fillValue(levels.get(indexes.get(j)), grid, gridLocation, indexes.get(j), filter);
            }
        }
    }

    private void fillValue(final PackedGridLoader.Band levelData, final GridDefinition grid,
                           final GridCell gridLocation, final int i, final boolean filter) {
        // Skips indexes without a band, and non-interpolable indexes when filtering.
        if (levelData != null && (!filter || GridLocation.isInterpolable(i))) {
            // The cell must be loaded before interpolate, which works on the loaded cell data.
            gridLocation.loadFromSource(levelData.getFrame(gridLocation.getCellIndex()), levelData);
            final Float value = gridLocation.interpolate(location, grid, i);
            // A null result keeps the slot's previous value instead of clearing it.
            if (value != null)
                this.values.set(i, value);
        }
    }

    private void fillFromList(final long startTime, final boolean filter, final GridDefinition grid,
                              final ArrayList<GridLocation> data, final GridCell gridLocation,
                              final ArrayList<Integer> indexes) {
        if (indexes == null) {
            for (int i = 0; i < 31; i++) {
                fillListValue(data, startTime, grid, gridLocation, i, filter);
            }
        } else {
            for (int j = 0; j < indexes.size(); j++) {
                fillListValue(data, startTime, grid, gridLocation, indexes.get(j), filter);
            }
        }
    }

    private void fillListValue(final ArrayList<GridLocation> data, final long startTime, final GridDefinition grid,
                               final GridCell gridLocation, final int index, final boolean filter) {
        // Unlike fillValue, there is no null check here; a missing grid entry reaches
        // loadFromFrames as null.
        if (!filter || GridLocation.isInterpolable(index)) {
            gridLocation.loadFromFrames(data, index, startTime);
            final Float value = gridLocation.interpolate(location, grid, index);
            if (value != null)
                this.values.set(index, value);
        }
    }

    /**
     * @return the loaded values.
     */
    public ArrayList<Float> getValues() {
        return values;
    }

    /**
     * @return true if only interpolatable values are loaded and false if all values are loaded
     */
    public boolean isFiltered() {
        return filtered;
    }
}
