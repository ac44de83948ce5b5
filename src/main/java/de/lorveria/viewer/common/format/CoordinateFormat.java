/*
 * Base for locale-aware coordinate parsers, holding a plain locale number format and a flag
 * telling subclasses whether the value is a longitude.
 */
package de.lorveria.viewer.common.format;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class CoordinateFormat extends DoubleFormat {
    protected NumberFormat numberFormat;
    protected boolean isLongitude;

    public CoordinateFormat(final String pattern, final Locale locale,
                            final ResourceBundle bundle, final boolean isLongitude) {
        super(pattern, locale);
        numberFormat = NumberFormat.getInstance(locale);

        this.isLongitude = isLongitude;
    }

    /**
     * Multiplies by 10e6, which is ten million, so seven decimals survive: 1.23456789 becomes
     * 1.2345679.
     */
    protected double roundToPrecision(double val) {
        return (double) Math.round(val * 10e6) / 10e6;
    }
}
