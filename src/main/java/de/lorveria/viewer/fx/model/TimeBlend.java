/*
 * Blends one grid parameter between two forecast times of the shared DataRegistry for a single
 * position. The factories pick a start time and an end time around the requested time. The
 * constructor turns the distance to each into two weights that sum to one and loads the values at
 * both times. valueAt then mixes the two values according to the parameter's interpolation type.
 * createForValue steps past times that lack the parameter, while create uses the time at the index
 * and the one after it as they are.
 */
package de.lorveria.viewer.fx.model;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;

import java.util.Vector;

public class TimeBlend {

    private double weightStart;
    private double weightEnd;
    private ValueLoader startBlend;
    private ValueLoader endBlend;

    /**
     * Caps each search: the loop checks while the count is at most maxSteps, so at most four times
     * are examined in each direction.
     */
    public final static int maxSteps = 3;

    public static TimeBlend createForValue(final Long time, final GeoPosition pos, final int gribParam) {
        TimeBlend blend = null;
        final DataRegistry registry = DataRegistry.getInstance();
        final Vector<Long> times = registry.getTimes();

        if (times != null && times.size() > 0) {

            boolean foundStart = false;
            boolean foundEnd = false;


            // The start search begins at the indexOfTime result and walks backward; the end search
            // begins at nextIndex and walks forward.
            Integer startIdx = registry.indexOfTime(time);
            Integer endIdx = registry.nextIndex(time);

            int countStr = 0;
            // A null index ends the search early, leaving the side not found.
            while (startIdx != null && !foundStart && countStr <= maxSteps) {
                if (registry.hasValueAt(times.get(startIdx), gribParam)) {
                    foundStart = true;
                } else {
                    startIdx = registry.previousIndex(times.get(startIdx));
                    countStr++;
                }
            }

            // The end is searched only after a start was found. Both are needed, otherwise the
            // factory returns null.
            if (foundStart) {
                int countEnd = 0;
                while (endIdx != null && !foundEnd && countEnd <= maxSteps) {
                    if (registry.hasValueAt(times.get(endIdx), gribParam)) {
                        foundEnd = true;
                    } else {
                        endIdx = registry.nextIndex(times.get(endIdx));
                        countEnd++;
                    }
                }
            }

            if (foundStart && foundEnd) {
                final Long timeStart = times.get(startIdx);
                final Long timeEnd = times.get(endIdx);
                final GribSource startGrib = registry.findItemAt(timeStart, pos);
                final GribSource endGrib = registry.findItemAt(timeEnd, pos);
                blend = new TimeBlend(time, pos, startGrib, endGrib, timeStart, timeEnd);
            }
        }

        return blend;
    }

    /**
     * Returns null when indexOfTime gives null. No check is made that the parameter exists at
     * either time.
     */
    public static TimeBlend create(final Long time, final GeoPosition pos) {
        TimeBlend blend = null;
        final DataRegistry registry = DataRegistry.getInstance();
        final Vector<Long> times = registry.getTimes();
        if (times != null && times.size() > 0) {
            final Integer idx = registry.indexOfTime(time);
            if (idx != null) {
                final Long timeStart = times.get(idx);
                final Long timeEnd = times.get(idx + 1);

                final GribSource startGrib = registry.findItemAt(timeStart, pos);
                final GribSource endGrib = registry.findItemAt(timeEnd, pos);

                blend = new TimeBlend(time, pos, startGrib, endGrib, timeStart, timeEnd);
            }
        }
        return blend;
    }

    public TimeBlend(final Long time,
                     final GeoPosition pos,
                     final GribSource startGrib,
                     final GribSource endGrid,
                     final Long startTime,
                     final Long endTime) {


        // calc weight
        if (startTime.longValue() != endTime.longValue()) {
            // start weight ranges 1 to 0
            this.weightStart = 1d - ((time - startTime) / (double) (endTime - startTime));
            this.weightEnd = 1d - this.weightStart;
        } else {
            // equal
            this.weightStart = 1d;
            this.weightEnd = 0d;
        }

        // Each loader reads the values of its own grid source at its own time for the position.
        this.startBlend = new ValueLoader(pos);
        this.startBlend.load(this.startBlend.getLocation(), false, startGrib, startTime);

        this.endBlend = new ValueLoader(pos);
        this.endBlend.load(this.endBlend.getLocation(), false, endGrid, endTime);

    }

    /**
     * When the time matches one side exactly, that side's value is returned unblended, and if it
     * is missing the result is null. Otherwise both values and a known interpolation type are
     * required, or null is returned.
     */
    public Float valueAt(final FeaturedWaypoint wp, final int param) {
        final Float start = WindMath.magnitudeAt(startBlend.getValues(), param);
        final Float end = WindMath.magnitudeAt(endBlend.getValues(), param);

        if (weightEnd == 1d) {
            if (end != null) {
                return end;
            }
        } else if (weightStart == 1d) {
            if (start != null) {
                return start;
            }
        } else {
            final GridLocation.InterpolationType iType = GridLocation.getInterpolationType(param);
            if (start != null && end != null && iType != null) {
                if (iType == GridLocation.InterpolationType.LINEAR_AVERAGE) {
                    return linearAverage(start, end);
                } else if (iType == GridLocation.InterpolationType.LINEAR_AVERAGE_ROUNDED) {
                    final Float value = linearAverage(start, end);
                    if (value != null) {
                        // Rounds the blended value to a whole number, for example 12.6 becomes 13.
                        return (float) Math.round(value);
                    }
                } else if (iType == GridLocation.InterpolationType.LINEAR_AVERAGE_OF_DIRECTION) {
                    return directionAverage(start, end);
                } else if (iType == GridLocation.InterpolationType.NEAREST_VALUE) {
                    return nearestValue(start, end);
                }
            }
        }
        return null;
    }

    /**
     * Picks the value with the larger weight; at a tie (0.5 each) the end wins.
     */
    private float nearestValue(Float start, Float end) {
        return weightStart > weightEnd ? start : end;
    }

    /**
     * Blends the weighted direction vectors and converts the angle of their sum back to compass
     * degrees. This way directions on both sides of north, such as 350 and 10 at equal weight,
     * blend toward north instead of toward 180.
     */
    private float directionAverage(Float start, Float end) {
        // weighted mean of the direction unit vectors
        if(1 != 0) {
            double radStart = WindMath.degreesToMathRadians(start);
            double radEnd = WindMath.degreesToMathRadians(end);

            double x = (weightStart * Math.cos(radStart)) + (weightEnd * Math.cos(radEnd));
            double y = (weightStart * Math.sin(radStart)) + (weightEnd * Math.sin(radEnd));
            return (float) WindMath.mathAngleToCompassDegrees(x,y);
        } else {
            double value = (weightStart * start) + (weightEnd * end);
            if (value > 360d) {
                value = value - 360d;
            } else if (value < -360d) {
                value = value + 360d;
            }
            return (float) value;
        }
    }

    /**
     * Example: start 10, end 16, weights 0.667 and 0.333 give about 12.
     */
    private float linearAverage(Float start, Float end) {
        return (float) ((weightStart * start) + (weightEnd * end));
    }

}
