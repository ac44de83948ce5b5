/*
 * Declares an empty public class with no fields or methods.
 */
package de.lorveria.viewer.application.support;

public class Placeholder {
}
