/*
 * Formats like its parent, except that -1, as well as null, is shown as empty.
 */
package de.lorveria.viewer.common.format;

public class OptionalIntegerFormat extends IntegerFormat {

    public String format(final Integer fieldValue) {
        if (fieldValue == null || fieldValue == -1) {
            return "";
        }

        return Integer.toString(fieldValue);
    }
}
