/*
 * Contract for map projections: convert positions between coordinate types, keep a center, and
 * supply boundary, world-bound and outline point rings. The conversion methods may throw.
 */
package de.lorveria.viewer.common.geo;

import de.lorveria.viewer.common.model.GeoPosition;
import java.util.ArrayList;

public interface Projection
{
    GeoPosition project(final GeoPosition point) throws Exception;

    GeoPosition projectTo(final GeoPosition point, GeoPosition.CoordinateType type) throws Exception;

    void setCenter(final GeoPosition point);

    ArrayList<GeoPosition> getBoundary();

    boolean isGlobal();

    GeoPosition getCenter();

    ArrayList<GeoPosition> getWorldBounds();

    ArrayList<GeoPosition> getOutline();

    boolean isProjected();
}
