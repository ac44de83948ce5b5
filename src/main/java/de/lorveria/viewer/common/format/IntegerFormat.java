/*
 * Converts Integer values to plain decimal text, null becoming empty; parsing throws
 * NumberFormatException on non-numeric text.
 */
package de.lorveria.viewer.common.format;

public class IntegerFormat extends ValueFormat<Integer> {

    public String format(final Integer fieldValue) {
        if (fieldValue == null) {
            return "";
        }

        return Integer.toString(fieldValue);
    }

    public Integer parse(final String item) {
        return new Integer(item);
    }
}
