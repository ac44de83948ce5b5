/*
 * Extends a route waypoint with a timestamp, speed, course, fuel figures and leg data, and reads
 * weather values for that timestamp from the point arrays of its coordinate. Every weather getter
 * goes through getValue, which picks the point array stored under the current timestamp and then
 * one parameter by index, so changing the timestamp changes every reading. Formatted getters pass
 * the raw value to the static WeatherFormatter, so setPresentation must run before any of them is
 * called. Apparent wind comes from adding the true wind vector and the vessel's motion vector.
 * JSON reading and writing carry the timestamp and fuel values only for reported waypoints.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.ArrayLayer;
import de.lorveria.viewer.common.values.FloatList;
import de.lorveria.viewer.common.values.GridLocation;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FeaturedWaypoint extends Waypoint {

    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_HFO = "hfo";
    public static final String KEY_MGO = "mgo";

    /**
     * JavaFX property so bound views can follow the speed type; it starts out holding null.
     */
    private ObjectProperty<SpeedType> speedTypeProperty = new SimpleObjectProperty<>();

    private Long timestamp = null;
    private Double speed = null;
    /**
     * getWx reads index 1 of this array and getCx reads index 4; null means neither value is
     * known.
     */
    private Double[] speedDetails = null;
    private Double course = null;

    /**
     * Set by the copy constructor; the other constructors leave it null unless setOrigin is
     * called.
     */
    private Waypoint origin = null;

    private Double hfo = null;
    private Double mgo = null;

    private LegInfo legInfo = null;

    /**
     * Stays -1 until setIdx is called.
     */
    private Integer idx = -1;

    private Double distanceToMe;

    /**
     * One formatter shared by all instances, since the field is static; every formatted getter,
     * getAws and getAwdSide dereference it.
     */
    private static WeatherFormatter presentation;

    /** Computed option */
    public FeaturedWaypoint(final WaypointType type,
                            final String name,
                            final GeoPosition coord,
                            final GeoConstants.RouteType legType,
                            final Long timestamp) {
        // The coordinate is rebuilt as an ArrayLayer from longitude, latitude and type, because
        // getValue casts it to ArrayLayer to reach the point arrays. Idle time is passed as null.
        super(name, new ArrayLayer(coord.getLongitude(), coord.getLatitude(), coord.getType()), null, legType);
        this.timestamp = timestamp;
        this.wpType = type;
    }

    /** Computed option with idle */
    public FeaturedWaypoint(final WaypointType type,
                            final String name,
                            final GeoPosition coord,
                            final GeoConstants.RouteType legType,
                            final Double idle,
                            final Long timestamp) {
        super(name, new ArrayLayer(coord.getLongitude(), coord.getLatitude(), coord.getType()), idle, legType);
        this.timestamp = timestamp;
        this.wpType = type;
    }

    /** Computed copy option */
    public FeaturedWaypoint(final WaypointType type,
                            final Waypoint origin,
                            final long timestamp) {
        // The timestamp is a primitive long here, so a copied waypoint always has a timestamp,
        // unlike the other constructors, which take a Long.
        this(type, origin.getName(), origin.getCoordinate(), origin.getLegType(), origin.getIdleTime(), timestamp);
        this.origin = origin;
    }

    /** From JSON; reported if a timestamp is stored */
    public FeaturedWaypoint(final JsonObject json) {
        super(json);
        // A stored timestamp is what marks a waypoint as reported. Without one, wpType is not
        // touched here and hfo and mgo are not read even if they are present.
        if(json.getValue(KEY_TIMESTAMP) != null) {
            this.wpType = WaypointType.REPORTED;
            // The value is expected to be a Double; any other type throws ClassCastException.
            // longValue drops any fraction.
            this.timestamp = ((Double) json.getValue(KEY_TIMESTAMP)).longValue();
            if(json.getValue(KEY_HFO) != null) {
                this.hfo = (Double) json.getValue(KEY_HFO);
            }
            if(json.getValue(KEY_MGO) != null) {
                this.mgo = (Double) json.getValue(KEY_MGO);
            }
        }
    }

    /** Serialization */
    @Override
    public JsonObject asJSONObject() {
        final JsonObject json = super.asJSONObject();
        // Mirrors the JSON constructor: only reported waypoints write a timestamp, and the reader
        // treats that timestamp as the mark of a reported point.
        if(wpType == WaypointType.REPORTED) {
            // Stored as a Double to match the read side. The timestamp is unboxed here, so a
            // reported waypoint needs a non-null timestamp.
            json.putValue(KEY_TIMESTAMP, new Double(timestamp));

            if(hfo != null) {
                json.putValue(KEY_HFO, hfo);
            }
            if(mgo != null) {
                json.putValue(KEY_MGO, mgo);
            }
        }
        return json;
    }

    /**
     * These three setters (hfo, mgo, timestamp) call changed() from the superclass. The other
     * setters in this class do not.
     */
    public void setHfo(Double hfo) {
        this.hfo = hfo;
        changed();
    }

    public void setMgo(Double mgo) {
        this.mgo = mgo;
        changed();
    }

    /**
     * A new timestamp switches which point array getValue reads, so all weather getters follow it.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        changed();
    }


    public Double getHfo() {
        return hfo;
    }

    public Double getMgo() {
        return mgo;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public ObjectProperty<SpeedType> getSpeedTypeProperty() {
        return speedTypeProperty;
    }

    public Waypoint getOrigin() {
        return origin;
    }

    public void setOrigin(Waypoint origin) {
        this.origin = origin;
    }

    public void setType(WaypointType type) {
        this.wpType = type;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Double getSpeed() {
        return speed;
    }

    /**
     * Null when no speed details are set. The array must have at least two entries.
     */
    public Double getWx() {
        return speedDetails != null ? speedDetails[1] : null;
    }

    /**
     * Chart value is maxSpeed plus the wx offset; for example, maxSpeed 14 and wx -1.5 give 12.5.
     * Without details it falls back to the plain speed.
     */
    public Double getWxForCharts(double maxSpeed) {
        final Double wx = getWx();
        return wx != null ? maxSpeed + wx : getSpeed();
    }

    public Double getCx() {
        return speedDetails != null ? speedDetails[4] : null;
    }

    /**
     * Same offset scheme as getWxForCharts, but without details the result is maxSpeed itself
     * rather than the speed.
     */
    public Double getCxForCharts(double maxSpeed) {
        final Double cx = getCx();
        return cx != null ? maxSpeed + cx : maxSpeed;
    }

    public void setSpeedDetails(Double[] speedDetails) {
        this.speedDetails = speedDetails;
    }

    public Double[] getSpeedDetails() {
        return speedDetails;
    }

    public Double getDistanceToMe() {
        return distanceToMe;
    }

    public void setDistanceToMe(double distanceToMe) {
        this.distanceToMe = distanceToMe;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public Double getCourse() {
        return course;
    }

    /**
     * Expects course to be set. A negative course is shifted into the positive range by adding
     * 360, so -30 gives 330; other values pass through unchanged.
     */
    public Double getCoursePositive() {
        if (course < 0) {
            return 360d + course;
        }
        return course;
    }

    public void setCourse(Double course) {
        this.course = course;
    }

    public Float getTWDRaw() {
        return getValue(GridLocation.PARAM_WIND_DIRECTION);
    }

    public String getTWDShort() {
        // Looks up the direction name of the opposite of the stored wind direction.
        return presentation.getOppositeDirectionName(getValue(GridLocation.PARAM_WIND_DIRECTION));
    }

    public Float getAwd() {
        final Float tws = getTWSRaw();
        final Float twd = getTWDRaw();

        // All four inputs are needed; if any is missing the result is null.
        if(tws != null && twd != null && speed != null && course != null) {
            // calc AWD
            // actualy we have to revert the course and go from north
            // so at this point we have to add +180 DEG to the course
            // in order to get the awind direction
            float opposite = course.floatValue() + 180f;
            if(opposite > 360f) {
                opposite = opposite - 360f;
            }

            // Sums the true wind vector and the reversed motion vector. Element 1 of the result is
            // used as a direction here, and element 0 as a speed in getAws.
            Float[] speedDirection = WindMath.addWindVectors(tws, twd, speed.floatValue(), opposite);
            // we need to go 180 degree more
            float awd = speedDirection[1] + 180f - (course.floatValue());
            if(awd > 360f) {
                awd = awd - 360f;
            }
            if(awd < 0f) {
                awd = 360f + awd;
            }
            return awd;
        }
        return null;
    }

    public String getAwdSide() {
        final Float awd = getAwd();
        if(awd != null) {
            // Null when getAwd cannot compute a value.
            return presentation.formatSignedDirection(awd);
        }
        return null;
    }


    public Float getTWSRaw() {
        return getValue(GridLocation.PARAM_WIND_SPEED);
    }

    public Float getAws() {
        final Float tws = getTWSRaw();
        final Float twd = getTWDRaw();

        // Uses the same vector sum as getAwd. It takes the magnitude, and unlike getAwd, returns
        // it converted by the formatter rather than raw.
        if(tws != null && twd != null && speed != null && course != null) {
            // calc AWS
            // actualy we have to revert the course and go from north
            // so at this point we have to add +180 DEG to the course
            // in order to get the awind direction
            float opposite = course.floatValue() + 180f;
            if(opposite > 360f) {
                opposite = opposite - 360f;
            }
            Float[] speedDirection = WindMath.addWindVectors(tws, twd, speed.floatValue(), opposite);

            float aws = speedDirection[0];

            // lets convert
            return presentation.convertSpeed(aws);
        }
        return null;
    }

    public Float getGustRaw() {
        return getValue(GridLocation.PARAM_WIND_GUST);
    }

    public Float getCurrentSpeedRaw() {
        return getValue(GridLocation.PARAM_CURRENT_SPEED);
    }

    public String getCurrentSpeedWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_CURRENT_SPEED, true, getValue(GridLocation.PARAM_CURRENT_SPEED));
    }

    public Float getCurrentDirectionRaw() {
        return getValue(GridLocation.PARAM_CURRENT_DIRECTION);
    }

    public String getCurrentDirectionShort() {
        return presentation.getCompassName(getValue(GridLocation.PARAM_CURRENT_DIRECTION));
    }


    /**
     * Returns null when the coordinate holds no point array under the current timestamp. The cast
     * requires the coordinate to be an ArrayLayer, which the computed constructors build.
     */
    public Float getValue(int type) {
        Float result = null;
        ArrayLayer coordinate = (ArrayLayer) this.coordinate;
        if (coordinate.getPointArrays().containsKey(timestamp)) {
            result = coordinate.getPointArrays().get(timestamp).get(type);
        }
        return result;
    }

    public String getTWS() {
        return presentation.formatParameterValue(GridLocation.PARAM_WIND_SPEED, false, getValue(GridLocation.PARAM_WIND_SPEED));
    }

    public String getTWSWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_WIND_SPEED, true, getValue(GridLocation.PARAM_WIND_SPEED));
    }

    public String[] getTWSInKtsAndBft() {
        return presentation.formatSpeedPair(getValue(GridLocation.PARAM_WIND_SPEED), false);
    }

    public String[] getTWSInKtsAndBftWithUnit() {
        return presentation.formatSpeedPair(getValue(GridLocation.PARAM_WIND_SPEED), true);
    }

    public String[] getGustInKtsAndBft() {
        return presentation.formatSpeedPair(getValue(GridLocation.PARAM_WIND_GUST), false);
    }

    /**
     * Returns the wind icon file chosen by speed, the formatted opposite direction and the raw
     * direction. Returns null if either speed or direction is missing.
     */
    public Object[] getTWDWithFileName() {
        final Float twd = getValue(GridLocation.PARAM_WIND_DIRECTION);
        final Float tws = getValue(GridLocation.PARAM_WIND_SPEED);
        if(tws != null && twd != null) {
            String fileName = WeatherFormatter.getWindIconFile(tws);
            return new Object[]{ fileName, presentation.formatParameterValue(GridLocation.PARAM_WIND_DIRECTION, false, presentation.getOppositeDirection(twd)), twd.floatValue() };
        }
        return null;
    }

    public String getGust() {
       return presentation.formatParameterValue(GridLocation.PARAM_WIND_GUST, false, getValue(GridLocation.PARAM_WIND_GUST));
    }

    public String getCloudCover() {
        return presentation.formatParameterValue(GridLocation.PARAM_NE, false, getValue(GridLocation.PARAM_NE));
    }

    public String getPrecipitation() {
        return presentation.formatParameterValue(GridLocation.PARAM_RAIN_RRR, false, getValue(GridLocation.PARAM_RAIN_RRR));
    }

    public Float getTmpRaw() {
        return getValue(GridLocation.PARAM_TEMPERATURE);
    }

    public String getTmpWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_TEMPERATURE, true, getValue(GridLocation.PARAM_TEMPERATURE));
    }

    public Float getPressureRaw() {
        return getValue(GridLocation.PARAM_PRESSURE);
    }

    public String getPressureWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_PRESSURE, true, getValue(GridLocation.PARAM_PRESSURE));
    }

    public Float getWavePeriodRaw() {
        return getValue(GridLocation.PARAM_WAVE_MEAN_PERIOD);
    }

    public Float getWaveHeightRaw() {
        return getValue(GridLocation.PARAM_WAVE_HS_SSW);
    }

    public String getWaveHeightWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_WAVE_HS_SSW, true, getValue(GridLocation.PARAM_WAVE_HS_SSW));
    }

    public String getCombinedWaves() {
        return presentation.formatWaveSummary(getValue(GridLocation.PARAM_WAVE_HS_SSW), getValue(GridLocation.PARAM_WAVE_MEAN_DIR), getValue(GridLocation.PARAM_WAVE_MEAN_PERIOD), true);
    }

    public Float getSwellHeightRaw() {
        return getValue(GridLocation.PARAM_WAVE_HS_W);
    }

    public Float getSwellDirectionRaw() {
        return getValue(GridLocation.PARAM_WAVE_DIR_SW);
    }

    public String getCombinedSwell() {
        return presentation.formatWaveSummary(getValue(GridLocation.PARAM_WAVE_HS_W), getValue(GridLocation.PARAM_WAVE_DIR_SW), getValue(GridLocation.PARAM_WAVE_PERIOD_W), true);
    }

    public Float getWindseaHeightRaw() {
        return getValue(GridLocation.PARAM_WAVE_HS_SEA);
    }

    public String getCombinedWindsea() {
        return presentation.formatWaveSummary(getValue(GridLocation.PARAM_WAVE_HS_SEA), getValue(GridLocation.PARAM_WAVE_DIR_SEA), getValue(GridLocation.PARAM_WAVE_PERIOD_SEA), true);
    }

    public Float getSstRaw() {
        return getValue(GridLocation.PARAM_SEA_SURFACE_TEMP);
    }

    public String getSstWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_SEA_SURFACE_TEMP, true, getValue(GridLocation.PARAM_SEA_SURFACE_TEMP));
    }

    public Float getVisibilityRaw() {
        return getValue(GridLocation.PARAM_VISIBILITY);
    }

    public String getVisibilityWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_VISIBILITY, true, getValue(GridLocation.PARAM_VISIBILITY));
    }

    public Float getIceConcRaw() {
        return getValue(GridLocation.PARAM_SEA_ICE_COVER);
    }

    public String getIceWithUnit() {
        return presentation.formatParameterValue(GridLocation.PARAM_SEA_ICE_COVER, true, getValue(GridLocation.PARAM_SEA_ICE_COVER));
    }


    public String getWeatherFileName() {
        // Combines present weather and cloud cover into one code. If the formatter yields no code,
        // no icon name is returned.
        Integer code = WeatherFormatter.getWeatherCode(getValue(GridLocation.PARAM_WEATHER_WW), getValue(GridLocation.PARAM_NE));
        if(code != null) {
            return WeatherFormatter.getWeatherIconName(code);
        }
        return null;
    }

    /**
     * The same icon name fills both slots, the icon and the text.
     */
    public String[] getWeatherFileNameAndTxt() {
        String name = getWeatherFileName();
        return new String[] { name, name};
    }

    public GridLocation getData() {
        // The cast requires the coordinate to be a GridLocation; an object of another class throws
        // ClassCastException.
        return (GridLocation) coordinate;
    }

    /**
     * Replaces the formatter for every instance at once.
     */
    public static void setPresentation(WeatherFormatter presentation) {
        FeaturedWaypoint.presentation = presentation;
    }

    public static WeatherFormatter getPresentation() {
        return presentation;
    }

    public LegInfo getLegInfo() {
        return legInfo;
    }

    public void setLegInfo(LegInfo legInfo) {
        this.legInfo = legInfo;
    }

    /**
     * Builds a new LegInfo from the given points and ratio, replacing any earlier one.
     */
    public void setLegInfo(ArrayList<GeoPosition> pointsOnLeg, double ecaRatio) {
        this.legInfo = new LegInfo(pointsOnLeg, ecaRatio);
    }

    public enum SpeedType {
        BASE,
        AVG_FROM_REPORTED_WPS,
        SPEED_IMPACT
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the waypoint that created it.
     */
    public class LegInfo {

        /**
         * Both initial values are overwritten by the constructor.
         */
        private ArrayList<GeoPosition> legPoints = new ArrayList<>(2);
        private Double ecaRatio = new Double(0d);

        public LegInfo(ArrayList<GeoPosition> legPoints, double ecaRatio) {
            // Keeps the caller's list itself, so later changes to that list show up here.
            this.legPoints = legPoints;
            this.ecaRatio = ecaRatio;
        }

        public ArrayList<GeoPosition> getLegPoints() {
            return legPoints;
        }

        public double getEcaRatio() {
            return ecaRatio;
        }

        public void setEcaRatio(double ecaRatio) {
            this.ecaRatio = ecaRatio;
        }
    }

}
