/*
 * Declares one hook that maps a reply's bytes to new bytes.
 */
package de.lorveria.viewer.request;

public interface PayloadTransform {
    byte[] transform(byte[] response);
}
