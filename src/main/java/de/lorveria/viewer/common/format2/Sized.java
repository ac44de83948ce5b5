/*
 * Contract for anything that reports a width and height.
 */
package de.lorveria.viewer.common.format2;

public interface Sized {
    public double getWidth();
    public double getHeight();
}
