/*
 * Defines the two-way conversion between a typed field value and its text.
 */
package de.lorveria.viewer.common.format;

public abstract class ValueFormat<T> {

    public abstract String format(T fieldValue);

    public abstract T parse(String item);
}
