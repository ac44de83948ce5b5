/*
 * Parses typed whole degrees into a full coordinate, keeping the sign and fractional part of the
 * default value. A GeoPosition on the matching axis checks the range, and null signals rejection.
 */
package de.lorveria.viewer.common.format;

import java.util.Locale;
import java.util.ResourceBundle;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

public class DecimalCoordinateFormat extends CoordinateFormat {

    public DecimalCoordinateFormat(final String pattern, final Locale locale,
                                   final ResourceBundle bundle, final boolean isLongitude) {
        super(pattern, locale, bundle, isLongitude);
    }

    @Override
    public Double parse(final String item) {
        try {
            // Only the magnitude of the whole-degree part of the input counts; "15.9" and "-15"
            // both give 15.
            final Double degree = Math.floor(Math.abs(numberFormat
                    .parse(item.trim()).doubleValue()));

            double minutes = 0;
            double prefix = 1.0;

            // keep sign and fractional part of the current value
            if (defaultValue != null) {
                prefix = Math.signum(defaultValue.doubleValue()) < 0 ? -1
                        : 1;
                // For a default of -12.75, prefix is -1 and minutes is 12.75 - 12 = 0.75; typing
                // "15" then yields -1 * 15.75 = -15.75.
                minutes = prefix * defaultValue
                        - Math.floor(Math.abs(defaultValue.doubleValue()));
            }

            final double value = prefix
                    * roundToPrecision(degree.doubleValue() + minutes);
            GeoPosition newPos;

            if (isLongitude) {
                newPos = new GeoPosition(0.0, value,
                        CoordinateType.LATLON);
            } else {
                newPos = new GeoPosition(value, 0.0,
                        CoordinateType.LATLON);
            }

            return newPos.isWithinBounds() ? value : null;
        } catch (final Exception e) {
            return null;
        }
    }
}
