/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package de.lorveria.viewer.application.patch;

public class Patch {
}
