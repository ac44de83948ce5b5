/*
 * A chart axis for epoch-millisecond times between a lower and an upper bound that are set only
 * through the two setters, since setRange ignores the chart's range. Positions map linearly
 * between the bounds. calculateTickValues places major ticks on 12-hour multiples of the epoch,
 * doubling the spacing until there are no more than 48 intervals. It stores the chosen hours per
 * tick, which getTickMarkLabel then uses to add the date to the first tick of each day in the
 * formatter's time zone. The time zone is copied from the source formatter at construction and
 * again in refreshTimeZone.
 */
package de.lorveria.viewer.fx.components.chart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.chart.ValueAxis;

/**
 * Korrekte Zeitachse.
 */
public class TimeAxis extends ValueAxis<Long> {
    /**
     * The setters store copies, so a caller changing its own Date later does not move the axis.
     */
    private Date lowerBound = new Date();
    private Date upperBound = new Date();
    private SimpleDateFormat sourceFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    /**
     * This is the minor tick spacing in milliseconds. calculateTickValues resets it to
     * baseTickUnit and doubles it together with the major spacing.
     */
    private long tickUnit = 0;
    private long baseTickUnit = 0;
    private int hoursPerTick;
    /**
     * getRawOffset leaves out daylight saving time, so the day boundary in the label test follows
     * standard time.
     */
    private int timeZoneOffset = 0;

    public TimeAxis(Locale pLocale, long pTickUnit, ResourceBundle pRessourceBundle, SimpleDateFormat pTimeFormater) {
        super();

        this.sourceFormat = pTimeFormater;
        this.tickUnit = pTickUnit;
        this.baseTickUnit = pTickUnit;
        this.hoursPerTick = 12;

        timeFormat = new SimpleDateFormat(pRessourceBundle.getString("others.axis.time.format"));
        timeFormat.setTimeZone(pTimeFormater.getTimeZone());
        this.dateFormat = new SimpleDateFormat(pRessourceBundle.getString("others.axis.date.format"));
        dateFormat.setTimeZone(pTimeFormater.getTimeZone());

        // Zeitzonen-Offset für die schöne Anzeige der Tage und Uhrzeiten.
        timeZoneOffset = pTimeFormater.getTimeZone().getRawOffset();
    }

    /**
     * Left empty, so the range the chart passes in is ignored; the bounds only change through
     * setLowerBound and setUpperBound.
     */
    @Override
    protected void setRange(Object range, boolean animate) {
    }

    @Override
    protected Object getRange() {
        return new Object[] { lowerBound.getTime(), upperBound.getTime() };
    }

    @Override
    public double getZeroPosition() {
        return 0;
    }

    @Override
    public double getDisplayPosition(Long value) {
        // Despite its name, this is the axis length in pixels along its side: the width for a
        // horizontal axis, the height for a vertical one.
        final double height = getSide().isHorizontal() ? getWidth() : getHeight();
        final double diff = upperBound.getTime() - lowerBound.getTime();
        double fr = 0d;
        // A zero or negative span maps every value to position 0 instead of dividing by zero.
        // Example: bounds 0 to 86,400,000 ms and width 600 give value 21,600,000 a fraction of
        // 0.25, so position 150.
        if (diff > 0) {
            fr = (value - lowerBound.getTime()) / diff;
        }
        return height * fr + getZeroPosition();
    }

    @Override
    public Long getValueForDisplay(double displayPosition) {
        final double length = getSide().isHorizontal() ? getWidth() : getHeight();
        final double diff = upperBound.getTime() - lowerBound.getTime();
        // This inverts getDisplayPosition: with the same bounds and width, position 150 gives 150
        // / 600 * 86,400,000 = 21,600,000.
        return (long) ((displayPosition - getZeroPosition()) / length * diff + lowerBound.getTime());
    }

    /**
     * Liegt die Zeit echt innerhalb der Achsengrenzen?
     */
    @Override
    public boolean isValueOnAxis(Long value) {
        // The comparison is strict, so a value exactly on either bound counts as not on the axis.
        return (value > lowerBound.getTime()) && (value < upperBound.getTime());
    }

    @Override
    public double toNumericValue(Long value) {
        return value.doubleValue();
    }

    @Override
    public Long toRealValue(double value) {
        // The cast truncates any fractional milliseconds toward zero.
        return new Long((long) value);
    }

    public void setLowerBound(Date pLowerBound) {
        lowerBound = new Date(pLowerBound.getTime());
    }

    public void setUpperBound(Date pUpperBound) {
        upperBound = new Date(pUpperBound.getTime());
    }

    @Override
    protected List<Long> calculateMinorTickMarks() {
        List<Long> ticks = new ArrayList<Long>();

        long lower = lowerBound.getTime();
        long upper = upperBound.getTime();

        // tickUnit must be non-zero, or this division throws ArithmeticException. Example:
        // tickUnit 3,600,000 and lower 5,000,000 round down to 3,600,000, which is below lower, so
        // the first minor tick becomes 7,200,000.
        long tickOffset = (lower / tickUnit) * tickUnit;
        // Erster Tickwert muss im möglichen Wertebereich liegen.
        if (tickOffset < lower) {
            tickOffset += tickUnit;
        }

        // The loop includes upper, so a minor tick lying exactly on the upper bound is kept.
        for (int i = 0; i * tickUnit + tickOffset <= upper; i++) {
            ticks.add(Long.valueOf(i * tickUnit + tickOffset));
        }

        return ticks;
    }

    @Override
    protected String getTickMarkLabel(Long pTime) {
        Date tDate = new Date(pTime);
        // This computes the hour of day in the formatter's zone. Since major ticks are
        // hoursPerTick hours apart, one tick per day falls below hoursPerTick. Example: offset +1
        // h, hoursPerTick 12, and a tick at 00:00 UTC gives hour 1, so the date is shown; at 12:00
        // UTC the hour is 13, so only the time is shown. With 24 or more hours per tick, every
        // tick shows the date.
        if ((((pTime + timeZoneOffset) / 1000 / 3600) % 24) < hoursPerTick) {
            // Erster Tick des Tages: zusätzlich das Datum anzeigen.
            return timeFormat.format(tDate) + "\n" + dateFormat.format(tDate);
        }

        return timeFormat.format(tDate);
    }

    /**
     * The length and range arguments are not used; the ticks come from the stored bounds alone.
     */
    protected List<Long> calculateTickValues(double length, Object range) {
        // Erzeugte Liste. Hat die Ticks mit der Zeit.
        List<Long> ticks = new ArrayList<Long>();

        // Erste und letzte Zeit.
        long lower = lowerBound.getTime();
        long upper = upperBound.getTime();

        // Both values are reset on every call, so the doubling below does not build up across
        // layouts. getTickMarkLabel reads the hoursPerTick chosen here.
        hoursPerTick = 12;
        tickUnit = baseTickUnit;
        int tickUnitH = 1000 * 3600 * hoursPerTick;

        long tickOffset = (lower / tickUnitH) * tickUnitH;
        // Erster Tickwert muss im möglichen Wertebereich liegen.
        if (tickOffset < lower) {
            tickOffset += tickUnitH;
        }

        // Mehr als 48 Ticks ergeben keinen Sinn mehr, dann den Abstand verdoppeln.
        while (((upper - tickOffset) / tickUnitH) > 48) {
            tickUnitH *= 2;
            hoursPerTick *= 2;
            // The minor tick spacing is doubled together with the major one, keeping the two
            // spacings in the same ratio.
            tickUnit *= 2;
            tickOffset = (lower / tickUnitH) * tickUnitH;
            // Erster Tickwert muss im möglichen Wertebereich liegen.
            if (tickOffset < lower) {
                tickOffset += tickUnitH;
            }
        }

        // The bound is inclusive, so the last major tick is the last multiple at or below upper.
        // In the 30-day example that yields 31 ticks.
        for (int i = 0; i <= (upper - tickOffset) / tickUnitH; i++) {
            ticks.add(Long.valueOf(i * tickUnitH + tickOffset));
        }

        return ticks;
    }

    /**
     * Call this after the source formatter's time zone has changed. It copies the zone into both
     * label formats, updates the day offset and asks for a new layout so the labels are redrawn.
     */
    public void refreshTimeZone() {
        this.timeFormat.setTimeZone(sourceFormat.getTimeZone());
        this.dateFormat.setTimeZone(sourceFormat.getTimeZone());
        this.timeZoneOffset = sourceFormat.getTimeZone().getRawOffset();
        this.requestAxisLayout();
    }
}
