/*
 * Checks that the coordinate formats parse partial input against the current default value,
 * replacing one part and keeping the rest, and that they refuse out-of-range or non-numeric input.
 */
package de.lorveria.viewer.common.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class CoordinateFormatTest {

    @Test
    void degreesReplaceWholePartAndKeepFractionAndSign() {
        // true marks the latitude column, as the waypoint table passes it
        DecimalCoordinateFormat f = new DecimalCoordinateFormat("0.000", Locale.ENGLISH, null, true);
        assertEquals("54.123", f.format(54.1234567));
        f.setDefaultValue(-12.5);
        // With default -12.5, typing 30 replaces the whole degrees and keeps the .5 fraction and
        // the negative sign, giving -30.5.
        assertEquals(-30.5, f.parse("30"));
        // 95 lies outside the latitude range, while the longitude format built below accepts it.
        assertNull(f.parse("95"));
        assertNull(f.parse("abc"));
        DecimalCoordinateFormat lon = new DecimalCoordinateFormat("0.000", Locale.ENGLISH, null, false);
        assertEquals(95.0, lon.parse("95"));
    }

    @Test
    void minutesReplaceFractionOfCurrentValue() {
        DegreeMinuteFormat f = new DegreeMinuteFormat("00", Locale.ENGLISH, null, true);
        f.setDefaultValue(-12.25);
        // With default -12.25, 30 minutes replaces the fractional quarter degree, giving -12.5; 61
        // minutes is out of range.
        assertEquals(-12.5, f.parse("30"));
        assertNull(f.parse("61"));
    }
}
