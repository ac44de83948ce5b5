/*
 * Base for overlays bound to a numeric index, with an optional timestamp and the shared data
 * registry; visibility is decided from the index alone.
 */
package de.lorveria.viewer.overlay;

import java.util.Locale;

import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.geo.Region2;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.map.MapView;

import javafx.scene.layout.AnchorPane;

public abstract class IndexedOverlay extends BaseOverlay {

	protected int index;
	protected DataRegistry settings = DataRegistry.getInstance();
	/**
	 * Boxed Long, so it stays null until setTimestamp is called.
	 */
	protected Long timestamp;
	
	public IndexedOverlay(MapView mapView, AnchorPane mapStack, Region2 region, Locale locale, int index,
			WeatherFormatter formatter, String[] style) {
		super(mapView, mapStack, region, locale, formatter, style);
		this.index = index;
		// visible is set to false after the base constructor runs, but isVisible below does not
		// read it.
		this.visible = false;
	}
	
	public void setTimestamp(Long t) {
		this.timestamp = t;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Visible exactly when GridLocation does not report the index as interpolable.
	 */
	@Override
	public boolean isVisible() 
	{
		return !GridLocation.isInterpolable( this.index);
	}
}
