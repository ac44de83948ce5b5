/*
 * Formats Double values through the WeatherFormatter's formatLatitude, unboxing them so null
 * throws NullPointerException; parsing comes unchanged from DoubleFormat.
 */
package de.lorveria.viewer.common.format;

import java.util.Locale;
import de.lorveria.viewer.common.format2.WeatherFormatter;

public class SecondaryUnitFormat extends DoubleFormat {
    private WeatherFormatter converter;

    public SecondaryUnitFormat(final WeatherFormatter converter, final Locale locale) {
        super("", locale);

        this.converter = converter;
    }

    @Override
    public String format(final Double fieldValue) {
        return converter.formatLatitude(fieldValue.doubleValue());
    }
}
