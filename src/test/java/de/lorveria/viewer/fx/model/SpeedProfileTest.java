/*
 * Checks WindWaveSpeedProfile lookups against the default profile's tables and against altered
 * copies of it. Each factor is a table entry divided by 100, with wind rows indexed by relative
 * direction and columns by Beaufort force. Between cells the expected value is the mean of the
 * four surrounding entries, and beyond the last column the last entry holds. Wind and wave factors
 * multiply, and a profile without a wave table applies wind only. The last test expects
 * ConsumptionModel to return the speed unchanged at time 0.
 */
package de.lorveria.viewer.fx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.GeoPosition;

import javafx.beans.property.SimpleDoubleProperty;

import org.junit.jupiter.api.Test;

class SpeedProfileTest {

    /**
     * Parses the JSON text; the JsonObject constructor is declared to throw, hence throws
     * Exception.
     */
    static WindWaveSpeedProfile profile(String json) throws Exception {
        return new WindWaveSpeedProfile(new JsonObject(json));
    }

    @Test
    void defaultProfileGivesTheTablesReductionForWindDirectionAndForce() throws Exception {
        WindWaveSpeedProfile p = profile(FxTestSupport.PROFILE);
        SimpleDoubleProperty wind = new SimpleDoubleProperty();
        // Row 90 at column Bft 6 holds 100, which gives a factor of 1.00.
        assertEquals(1.00, p.combinedSpeedDownFactor(90f, 6.0, null, null, wind, null), 1e-9);
        // The fifth argument receives the wind factor on its own.
        assertEquals(1.00, wind.get(), 1e-9);
        // Row 45 at column Bft 4 holds 79.
        assertEquals(0.79, p.combinedSpeedDownFactor(45f, 4.0, null, null, null, null), 1e-9);
        // between the rows 45/90 and the columns Bft 4/6: mean of 79, 83, 95, 100
        assertEquals(0.8925, p.combinedSpeedDownFactor(67.5f, 5.0, null, null, null, null), 1e-9);
        // port and starboard share the rows; past the last column the table holds flat
        assertEquals(0.79, p.combinedSpeedDownFactor(315f, 4.0, null, null, null, null), 1e-9);
        // Bft 12 lies past the last column (10), so row 45's last entry, 90, applies.
        assertEquals(0.90, p.combinedSpeedDownFactor(45f, 12.0, null, null, null, null), 1e-9);
        // Row 0 holds only zeros, so the factor is 0 at any force.
        assertEquals(0.0, p.combinedSpeedDownFactor(0f, 6.0, null, null, null, null), 1e-9);
        // Without a wind direction the result is null, even when a later argument is set.
        assertNull(p.combinedSpeedDownFactor(null, 6.0, null, 2f, null, null));
    }

    @Test
    void windAndWaveFactorsMultiply() throws Exception {
        // A two-by-two wave table with rows 0 and 180 and columns 1 and 3.
        String wave = "{\"name\": \"wave\",\"rows\":[0.0,180.0],\"data\":[[100.0,60.0],[100.0,80.0]],\"columns\":[1.0,3.0]}";
        // The regex matches from the wave child to the end of the text. The replacement appends ]}
        // to close the children array and the root object again.
        WindWaveSpeedProfile p = profile(FxTestSupport.PROFILE.replaceFirst("\\{\"name\": \"wave\".*\\]\\}\\]\\}$", wave + "]}"));
        SimpleDoubleProperty waveFactor = new SimpleDoubleProperty();
        // Only the wave arguments are given: row 180 at column 3 holds 80.
        assertEquals(0.8, p.combinedSpeedDownFactor(null, null, 180f, 3f, null, waveFactor), 1e-9);
        // The sixth argument receives the wave factor.
        assertEquals(0.8, waveFactor.get(), 1e-9);
        // wave half way in both directions: mean of 100, 60, 100, 80
        assertEquals(0.79 * 0.85, p.combinedSpeedDownFactor(45f, 4.0, 90f, 2f, null, null), 1e-9);
        // an imported profile with only a wind table leaves the waves out
        WindWaveSpeedProfile windOnly = profile(FxTestSupport.PROFILE.replaceFirst(",\\{\"name\": \"wave\".*\\]\\}\\]\\}$", "]}"));
        // Removing the leading comma together with the wave child keeps the children array valid,
        // and the result is the plain wind factor.
        assertEquals(0.79, windOnly.combinedSpeedDownFactor(45f, 4.0, 90f, 2f, null, null), 1e-9);
    }

    @Test
    void consumptionModelPassesSpeedThroughWithoutForecastSteps() throws Exception {
        ConsumptionModel model = new ConsumptionModel(profile(FxTestSupport.PROFILE));
        Double[] details = new Double[5];
        // A position, time 0 and 10.0 kn go in with a five-slot details array, and the same 10.0
        // kn comes back.
        assertEquals(10.0, model.evaluate(new GeoPosition(10, 54, GeoPosition.CoordinateType.LATLON), 0L, 0, 10.0, details));
        // Nothing is written into the first detail slot.
        assertNull(details[0]);
    }
}
