/*
 * Interpolates over time. It asks the DataRegistry for the time index of the requested timestamp,
 * loads the sources at the local position for that time step and the next, and hands them with
 * both timestamps to the wrapped ValueTarget. It then returns the target's result. When no index
 * or no time list is available, it returns globalY unchanged.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.values.GribSource;

import java.util.Vector;

public class ValueInterpolator implements ValueFunction {

    public static final int COUNT = 5;
    public static final int FIRST = 0;
    public static final int SECOND = 1;
    public static final int THIRD = 2;
    public static final int FOURTH = 3;
    public static final int FIFTH = 4;
    
    /**
     * This target is reconfigured on every evaluate call. The four setters must run before
     * target.evaluate so that the target sees the current pair of time steps.
     */
    private ValueTarget target;
    
    public ValueInterpolator(ValueTarget target) {
        this.target = target;
    }
    
    @Override
    public Double evaluate(GeoPosition localPos, long timestamp, double globalX, double globalY, Double[] projParams) {
        DataRegistry registry = DataRegistry.getInstance();
        Integer timeIndex = registry.indexOfTime(timestamp);
        
        // Check if the current values are surrounded by two time steps
        if (timeIndex != null) {
            // Get list of time steps
            Vector<Long> times = registry.getTimes();
            // Get the surrounding time steps
            if (times != null && times.size() > 0) {
                Long lowerTimestamp = times.get(timeIndex);
                // Reads index + 1, so the index from the registry must leave a following time
                // step; for the last one, Vector.get throws ArrayIndexOutOfBoundsException.
                Long upperTimestamp = times.get(timeIndex + 1);
                
                GribSource val1 = registry.findItemAt(lowerTimestamp, localPos);
                GribSource val2 = registry.findItemAt(upperTimestamp, localPos);
                
                // Evaluate values time interpolation
                target.setLowerValue(val1);
                target.setUpperValue(val2);
                target.setLowerTimestamp(lowerTimestamp);
                target.setUpperTimestamp(upperTimestamp);
                
                return target.evaluate(localPos, timestamp, globalX, globalY, projParams);
            }            
        }
        return globalY;
    }

}
