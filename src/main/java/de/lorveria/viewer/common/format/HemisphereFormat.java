/*
 * Parses a hemisphere label into a signed coordinate. The magnitude comes from the default value
 * and the sign from whether the text matches the localized south or west label. Out-of-bounds
 * results and failures return null.
 */
package de.lorveria.viewer.common.format;

import java.util.Locale;
import java.util.ResourceBundle;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;

public class HemisphereFormat extends CoordinateFormat {
    private String southLabel, westLabel;

    public HemisphereFormat(final Locale locale, final ResourceBundle bundle, final boolean isLongitude) {
        // A null pattern keeps the locale number format unchanged; the labels come from bundle
        // keys others.south and others.west.
        super(null, locale, bundle, isLongitude);

        southLabel = new String(bundle.getString("others.south"));
        westLabel = new String(bundle.getString("others.west"));
    }

    @Override
    public Double parse(final String item) {
        try {
            double value;
            if (item != null
                    && (item.equalsIgnoreCase(southLabel) || item
                    .equalsIgnoreCase(westLabel))) {
                // With a default of 12.5, text matching either label gives -12.5 and any other
                // text, including null, gives 12.5; a null default lands in the catch and returns
                // null.
                value = -Math.abs(defaultValue.doubleValue());
            } else {
                value = Math.abs(defaultValue.doubleValue());
            }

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
