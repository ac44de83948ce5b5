/*
 * Operations every map layer offers: clearing, moving, activation, visibility, refreshing and a
 * name.
 */
package de.lorveria.viewer.overlay;

public interface LayerItem {

	void clear();

	void moveTo(double i, double h, boolean animate);

	boolean isActive();

	void setActive(boolean isActive);

	boolean isVisible();

	void refresh();

	String getLayerName();
}
