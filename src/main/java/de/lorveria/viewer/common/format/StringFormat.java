/*
 * Passes strings through unchanged when parsing and formats null as empty; as a raw ValueFormat,
 * format casts its argument, so non-String values throw ClassCastException.
 */
package de.lorveria.viewer.common.format;

public class StringFormat extends ValueFormat {
    public String emptyIfNull(final String item) {

        return item != null ? item : "";
    }

    public String identity(final String item) {
        return item;
    }

    @Override
    public Object parse(final String item) {
        return identity(item);
    }

    @Override
    public String format(final Object fieldValue) {
        return emptyIfNull((String) fieldValue);
    }
}
