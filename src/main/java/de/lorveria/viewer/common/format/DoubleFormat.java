/*
 * Formats and parses Double values with a locale number format, optionally narrowed by a pattern.
 * A default value serves as the parse fallback and, in subclasses, as the current value being
 * edited.
 */
package de.lorveria.viewer.common.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DoubleFormat extends ValueFormat<Double> {
    private DecimalFormat decimalFormat;
    protected Double defaultValue;

    /**
     * With a null precision, the locale's number format is used unchanged; subclasses with a null
     * pattern override parsing.
     */
    public DoubleFormat(final String precision, final Locale locale) {
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        if (precision != null) {
            decimalFormat.applyPattern(precision);
        }
    }

    public void setDefaultValue(final Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String format(final Double fieldValue) {
        return decimalFormat.format(fieldValue);
    }

    public Double parse(final String item) {
        try {
            return decimalFormat.parse(item).doubleValue();
        } catch (final ParseException e) {
            // Unparseable text yields the default value, which is null unless setDefaultValue was
            // called.
            return defaultValue;
        }
    }
}
