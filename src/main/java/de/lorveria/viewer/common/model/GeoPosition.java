package de.lorveria.viewer.common.model;

public class GeoPosition {
    
    public enum CoordinateType {
        LATLON, PROJECTION, VIEW, VIEWPART, METER
    }
    
    private double longitude = 0;
    
    private double latitude = 0;
    
    private CoordinateType type;

    /**
     * Both flags stay true for every type except LATLON, because only LATLON coordinates are
     * range-checked.
     */
    private boolean withinExtendedBounds = true;

    private boolean withinBounds = true;
    
    public GeoPosition(double lon, double lat, CoordinateType type) {
        this.longitude = lon;
        this.latitude = lat;
        this.type = type;
        
        // Flag positions outside the validity limits: [+- 360 / 90] or [+-180 / 90]
        if (type == CoordinateType.LATLON) {
            // Extended bounds accept longitude in [-360, 360]. For example, lon 200 with lat 10 is
            // within the extended bounds but not within the bounds.
            if (longitude > 360 || longitude < -360 || latitude > 90 || latitude < -90) {
                withinExtendedBounds  = false;
            }
            if (longitude > 180 || longitude < -180 || latitude > 90 || latitude < -90) {
                withinBounds  = false;
            }
        }
    }

    /**
     * CTOR with overriding the extended bounds check
     * 
     * @param lon GeoPos Longitude 
     * @param lat GeoPos Latitude
     * @param type Coordinate Type
     * @param inRange whether the position counts as within the extended bounds
     */
    public GeoPosition(double lon, double lat, CoordinateType type, boolean inRange) {
        // inRange can only clear the extended flag, never set it, so a position that is out of
        // range stays out. withinBounds is not affected.
        this(lon, lat, type);
        if (withinExtendedBounds) {
            withinExtendedBounds = inRange;
        }
    }
    
    public boolean isWithinExtendedBounds() {
        return withinExtendedBounds;
    }

    public boolean isWithinBounds() {
        return withinBounds;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        // The setters do not recompute either bounds flag.
        this.longitude = longitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public CoordinateType getType() {
        return type;
    }
    
    public CoordinateType getKind() {
        return type;
    }

    /**
     * The flags are recomputed from the coordinates, so any inRange override is not carried into
     * the copy.
     */
    public GeoPosition copy() {
        return new GeoPosition(longitude, latitude, type);
    }

}
