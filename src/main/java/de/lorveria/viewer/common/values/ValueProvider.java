package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.model.GeoPosition;
import java.util.ArrayList;

/**
 * Provide the access to time dependent value data.
 */
public interface ValueProvider {
    /**
     * The time-series size.
     */
    int size();

    /**
     * Timestamps of the series, in the order of its indexes.
     */
    ArrayList<Long> getTimes();

    boolean accepts(GeoPosition pos);

    /**
     * Tells whether the series holds data for the given timestamp.
     */
    boolean hasTime(Long time);

    boolean hasIndex(int index);
}
