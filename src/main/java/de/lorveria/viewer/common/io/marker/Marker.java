/*
 * Declares an empty class with no fields or methods.
 */
package de.lorveria.viewer.common.io.marker;

public class Marker {
}
