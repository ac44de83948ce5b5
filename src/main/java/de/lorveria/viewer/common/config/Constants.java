/*
 * Collects fixed numeric limits and a date-time pattern shared across the viewer, all as
 * compile-time static constants.
 */
package de.lorveria.viewer.common.config;

public class Constants {
    public static final double MAX_WIND_KNOTS = 200;

    public static final int MAX_RECORDS = 100000;

    public static final int MAX_LAT_DISPLAY = 85;
    public static final int LINE_SPACING = 15;
    /**
     * Evaluates to 89, one less than POLE_LATITUDE.
     */
    public static final int LAT_LIMIT_CHART = 135 - 46;
    public static final int LON_LIMIT_CHART = 135;
    public static final int POLE_LATITUDE = 90;


    public static final double LAT_MIN = -80;
    public static final double LAT_MAX = 85;
    public static final double LON_MAX = 180;
    public static final double LON_MIN = -180D;

    /**
     * SimpleDateFormat-style pattern with millisecond precision and no time zone field.
     */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static final int MAX_RETRIES = 10;
    public static final int MAX_FILE_BYTES = 1_024_000;
}
