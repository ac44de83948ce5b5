/*
 * Keeps a single shared registry of loaded forecast sources and the merged, sorted list of their
 * forecast times, and tells registered listeners when sources are added, removed or fail to load.
 * Files ending in .zip or .grb are read through PackedGridLoader, either blocking in loadFile or
 * on a background thread in loadFileAsync. Each change to the source list rebuilds the times and
 * then fires an event. The index methods then step through those times.
 */
package de.lorveria.viewer.common.data;

import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridData;
import de.lorveria.viewer.common.values.GridDefinition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.PackedGridLoader;
import de.lorveria.viewer.common.values.ValueProvider;
import de.lorveria.viewer.common.values.ValueStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

public class DataRegistry {
    private static DataRegistry instance;
    private JsonObject settings = null;
    /**
     * Registered sources in insertion order; the first-match lookups below depend on this order.
     */
    private Vector<GribSource> items = new Vector<>();
    private List<PropertyChangeListener> listeners = new ArrayList<>();
    public static final String ADDED_EVENT = "DATA_ADDED";
    public static final String ADDED_SILENT_EVENT = "DATA_ADDED_SILENT";
    public static final String REMOVED_EVENT = "DATA_REMOVED";
    public static final String ERROR_EVENT = "DATA_ERROR";
    /**
     * Forecast times of all sources, concatenated and sorted ascending; duplicates across sources
     * are kept.
     */
    private Vector<Long> times = new Vector<>();

    private ResourceBundle bundle = null;

    private DataRegistry() {

    }

    public void setSettings(JsonObject config) {
        this.settings = config;
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns true only when the loader is built without an exception and reports non-null times;
     * other file extensions return false. Nothing is registered and no event is fired.
     */
    public boolean loadFile(File file) {
        GridData data = null;
        if (file.getName().endsWith(".zip") || file.getName().endsWith(".grb")) {
            try {
                data = new PackedGridLoader(file, null, bundle, settings);
            } catch (Exception e) {

            }
        }
        if (data != null && data.getTimes() != null) {
            return true;
        }
        return false;
    }

    /**
     * Files with other extensions are ignored without any event. When silent is true, failures
     * fire no event and success fires ADDED_SILENT_EVENT instead of ADDED_EVENT.
     */
    public void loadFileAsync(File file, PropertyChangeListener listener, boolean silent) {
        if (file.getName().endsWith(".zip") || file.getName().endsWith(".grb")) {
            Task<GridData> dataLoader = new Task<GridData>() {
                @Override
                protected GridData call() throws Exception {
                    GridData data = null;
                    try {
                        data = new PackedGridLoader(file, listener, bundle, settings);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return data;
                }
            };

            //add  a success handler
            dataLoader.setOnSucceeded((WorkerStateEvent ev) -> {
                GridData data = dataLoader.getValue();
                // A null result (the loader threw) or a result whose getNames() is non-empty ends
                // here without registering the source.
                if (data == null || data.getNames().size() > 0) {
                    if (!silent)
                        firePropertyChange(this, ERROR_EVENT, null, null);
                    return;
                }
                try {
                    GribSource source = new GribSource(Paths.get(file.getAbsolutePath()).toUri().toURL(), file.getName(), data);
                    LogDispatcher.getInstance().log("Adding Data: " + source.getName(), LogDispatcher.LogLevel.INFO);
                    // The source must be added before rebuildTimes so its times are in the list
                    // when listeners react to the event.
                    items.add(source);
                    rebuildTimes();
                    if (silent) firePropertyChange(this, ADDED_SILENT_EVENT, null, null);
                    else
                        firePropertyChange(this, ADDED_EVENT, null, null);
                } catch (MalformedURLException e) {
                    LogDispatcher.getInstance().log("Adding Data: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
                    if (!silent)
                        firePropertyChange(this, ERROR_EVENT, null, null);
                }
                LogDispatcher.getInstance().log("Grid data size: " + data.size(), LogDispatcher.LogLevel.DEBUG);
            });
            new Thread(dataLoader).start();
        }
    }

    /**
     * The first source that has the timestamp and is a PackedGridLoader with non-null levels
     * decides the answer at once, even when that answer is false. For other grids, the first
     * location of each definition is checked for a wind magnitude at the level.
     */
    public boolean hasValueAt(Long timestamp, int level) {
        for (GribSource source : items) {
            //check for each timestamp
            ValueProvider dataSet = source.getDataSet();
            if (!dataSet.hasTime(timestamp)) continue;
            if (!(dataSet instanceof GridData)) continue;
            GridData data = (GridData) dataSet;
            if (data instanceof PackedGridLoader) {
                PackedGridLoader packedGridLoader = (PackedGridLoader) data;
                HashMap<Integer, PackedGridLoader.Band> levels = packedGridLoader.getLevels(timestamp);
                if (levels != null) {
                    return levels.get(level) != null;
                }
            } else {
                ArrayList<GridDefinition> descriptions = data.getDescriptions();
                HashMap<GridDefinition, ArrayList<GridLocation>> locationsByDescription = data.getLocationsByDescription();
                for (GridDefinition definition : descriptions) {
                    ValueStore values = locationsByDescription.get(definition).get(0).getDataAt(timestamp);
                    Float speed = WindMath.magnitudeAt(values, level);
                    if (speed != null) return true;
                }
            }
        }
        return false;
    }

    public boolean hasIndex(int index) {
        for (GribSource source : items) {
            ValueProvider dataSet = source.getDataSet();
            if (dataSet.hasIndex(index)) return true;
        }
        return false;
    }

    /**
     * Get a chronologically sorted list of times of all registered forecasts
     *
     * @return A chronologically ordered List of times
     */
    public Vector<Long> getTimes() {
        return times;
    }

    /**
     * Assigns a new Vector instead of clearing the old one, so a list got earlier from getTimes()
     * keeps the old times.
     */
    private void rebuildTimes() {
        times = new Vector<>();
        items.forEach((item) -> times.addAll(item.getDataSet().getTimes()));
        Collections.sort(times);
    }

    /**
     * Moves one step past the interval that holds currentTime. For times [10,20,30], 20 gives 2,
     * 15 gives 1 and 25 stays 2. Returns null when the registry is empty or the time is not inside
     * a known interval.
     */
    public Integer nextIndex(long currentTime) {
        if (getTimes().size() == 0) return null;
        Integer currentIndex = indexOfTime(currentTime);
        if (currentIndex == null) return null;
        if (currentIndex + 1 < getTimes().size()) currentIndex++;
        return currentIndex;
    }

    /**
     * Steps back only when currentTime is exactly a listed time. For times [10,20,30], 20 gives 0,
     * 25 gives 1 (the time 20 that comes before it) and 10 gives null.
     */
    public Integer previousIndex(long currentTime) {
        Integer index = DataRegistry.getInstance().indexOfTime(currentTime);
        if (index != null) {
            Long current = DataRegistry.getInstance().getTimes().get(index);
            if (current == currentTime) {
                if (index > 0) index--;
                else index = null;
            }
        }
        return index;
    }

    /**
     * Returns the index i where times[i] <= time < times[i+1]. With one element, with no elements,
     * or with a time before the first or at or after the last, the result is null.
     */
    public Integer indexOfTime(long time) {
        int index;
        Vector<Long> list = getTimes();
        if (list != null && list.size() > 0) {
            if ((index = 0) + 1 < list.size() &&
                    (time > list.get(index) || time == list.get(index)) &&
                    time < list.get(index + 1)) {
                return new Integer(index);
            } else {
                if (list.size() == 1) return null;
                index = 0;
                // advance until time lies within [list[index], list[index + 1])
                while (!((time > list.get(index) || time == list.get(index)) && time < (list.get(index + 1)))) {
                    index++;
                    if (index == list.size() - 1) return null;
                }
                return new Integer(index);
            }
        }
        return null;
    }

    public String describeItems() {
        ArrayList<String> names = new ArrayList<>();
        items.forEach((p) -> names.add("\"" + p.getName().toString() + "\""));
        return names.toString();
    }

    public void clear() {
        items.removeAllElements();
        rebuildTimes();
        firePropertyChange(this, REMOVED_EVENT, null, null);
    }

    public Vector<GribSource> getItems() {
        return items;
    }

    /**
     * The loop does not stop at a match, so the last source whose name equals the name ignoring
     * case is returned.
     */
    public GribSource findItem(String name) {
        GribSource sourceToFind = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            GribSource source = items.get(i);
            if (source.getName().toString().equalsIgnoreCase(name)) sourceToFind = source;
        }
        return sourceToFind;
    }

    public static DataRegistry getInstance() {
        if (instance == null) instance = new DataRegistry();
        return instance;
    }

    /**
     * Every source whose area contains the position, in registration order.
     */
    public Vector<GribSource> findItemsAt(GeoPosition position) {
        Vector<GribSource> result = new Vector<>();
        for (GribSource source : items) {
            if (source.containsPoint(position)) result.add(source);
        }
        return result;
    }

    /**
     * The first source that both has the timestamp and contains the position.
     */
    public GribSource findItemAt(Long timestamp, GeoPosition position) {
        for (GribSource source : items) {
            if (source.hasTime(timestamp)) {
                if (source.containsPoint(position)) return source;
            }
        }
        return null;
    }

    public GribSource findFirstItemAt(GeoPosition position) {
        for (GribSource source : items) {
            if (source.containsPoint(position)) return source;
        }
        return null;
    }

    public boolean hasItemAt(GeoPosition position) {
        for (GribSource source : items) {
            if (source.containsPoint(position)) return true;
        }
        return false;
    }

    /**
     * Only the first source found at the position is removed, even when several overlap it.
     */
    public void removeItemsAt(GeoPosition position) {
        Vector<GribSource> sources = findItemsAt(position);
        if (sources.size() > 0) {
            items.remove(sources.get(0));
            rebuildTimes();
            firePropertyChange(this, REMOVED_EVENT, null, null);
        }

    }

    /**
     * The src argument is not used; every event names this registry as its source and carries null
     * old and new values.
     */
    private void firePropertyChange(Object src, String property, String oldV, String newV) {
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(new PropertyChangeEvent(this, property, oldV, newV));
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

}
