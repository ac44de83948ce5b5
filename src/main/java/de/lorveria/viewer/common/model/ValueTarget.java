/*
 * A value function that first receives the lower and upper sources and their timestamps around the
 * requested time, and is then evaluated.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.values.GribSource;

public interface ValueTarget extends ValueFunction {

    public void setLowerValue(GribSource lowerSrc);

    public void setUpperValue(GribSource upperSrc);

    public void setLowerTimestamp(Long time);

    public void setUpperTimestamp(Long time);

}
