/*
 * Parses typed minutes into a coordinate, keeping the sign and whole degrees of the default value
 * and replacing its fraction with minutes divided by sixty. Out-of-range results and minutes of
 * sixty or more return null.
 */
package de.lorveria.viewer.common.format;

import java.util.Locale;
import java.util.ResourceBundle;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

public class DegreeMinuteFormat extends CoordinateFormat {

    public DegreeMinuteFormat(final String pattern, final Locale locale,
                              final ResourceBundle bundle, final boolean isLongitude) {
        super(pattern, locale, bundle, isLongitude);
    }

    @Override
    public Double parse(final String item) {
        try {
            // The input's sign is dropped, so "30" and "-30" both give 0.5 of a degree.
            final double minutes = Math.abs(numberFormat.parse(item.trim())
                    .doubleValue() / 60.0);

            double degree = 0;
            double prefix = 1;

            // keep sign and whole degrees of the current value
            if (defaultValue != null) {
                degree = Math.floor(Math.abs(defaultValue.doubleValue()));
                prefix = Math.signum(defaultValue.doubleValue()) < 0 ? -1
                        : 1;
            }

            // With a default of -12.9, degree is 12 and prefix is -1, so "30" gives -12.5.
            final double value = prefix
                    * roundToPrecision(degree + minutes);
            GeoPosition newPos;

            if (isLongitude) {

                newPos = new GeoPosition(0.0, value,
                        CoordinateType.LATLON);
            } else {
                newPos = new GeoPosition(value, 0.0,
                        CoordinateType.LATLON);
            }
            // Minutes must stay below one degree: "60" gives exactly 1.0 and is rejected.
            return newPos.isWithinBounds() && Math.abs(minutes) < 1 ? value
                    : null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
