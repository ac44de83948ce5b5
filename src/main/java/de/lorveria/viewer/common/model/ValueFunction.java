/*
 * Computes a value at a position and time, given global coordinates and projection parameters.
 */
package de.lorveria.viewer.common.model;

public interface ValueFunction {

    public Double evaluate(GeoPosition localPos, long timestamp, double globalX, double globalY, Double[] projParams);

}
