/*
 * Declares point-in-region tests by position or raw coordinates, plus a reset.
 */
package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.model.GeoPosition;

public interface Region2
{
    boolean containsPoint(GeoPosition point);

    boolean containsCoords(double lon, double lat);

    void reset();
}
