/*
 * Formats Double values by delegating to the WeatherFormatter's formatLongitude and keeps
 * DoubleFormat's parsing. The value is unboxed, so null input throws NullPointerException.
 */
package de.lorveria.viewer.common.format;

import java.util.Locale;
import de.lorveria.viewer.common.format2.WeatherFormatter;

public class PrimaryUnitFormat extends DoubleFormat {
    private WeatherFormatter converter;

    public PrimaryUnitFormat(final WeatherFormatter converter, final Locale locale) {
        super("", locale);

        this.converter = converter;
    }

    @Override
    public String format(final Double fieldValue
                             ) {
        return converter.formatLongitude(fieldValue.doubleValue());
    }
}
