/*
 * Formats Float values with a locale pattern and parses them back using Java's own float syntax.
 */
package de.lorveria.viewer.common.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FloatFormat extends ValueFormat<Float> {
    private DecimalFormat decimalFormat;

    public FloatFormat(final String precision, final Locale locale,
                       final String field) {
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        decimalFormat.applyPattern(precision);
    }

    @Override
    public String format(final Float fieldValue) {
        return decimalFormat.format(fieldValue);
    }

    @Override
    public Float parse(final String item) {
        // Parsing ignores the locale, so text such as "1,5" throws NumberFormatException instead
        // of returning null.
        return new Float(item);
    }
}
