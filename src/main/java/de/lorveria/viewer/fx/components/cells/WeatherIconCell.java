/*
 * Shows a weather icon as the cell's graphic, loaded by resource name from the weather3 image
 * folder on the classpath, and shows "---" without a graphic when the item is null.
 */
package de.lorveria.viewer.fx.components.cells;

import java.util.HashMap;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class WeatherIconCell<T> extends TableCell<T, String> {

	/**
	 * Per-cell cache by resource name, so repeated updates reuse one ImageView node.
	 */
	private HashMap<String, ImageView> iconCache = new HashMap<String,ImageView>(20);
	
	public WeatherIconCell() {
		setAlignment(Pos.CENTER);
	}
	
	protected ImageView loadIcon(String resource) {

		ImageView iv = iconCache.get(resource);
		if (iv == null) {
			String fileName = "/de/lorveria/viewer/resources/images/weather3/" + resource;
			// getResource returns null for a missing file, and toString then throws.
			String imgFileName = this.getClass().getResource(fileName).toString();
			iv =  new ImageView(new Image(imgFileName));
			iconCache.put(resource, iv);
		}
		return iv;
	}
	
	@Override
	public void updateItem(String item, boolean empty)
	{
		super.updateItem(item, empty);
		if (item != null )
		{
			ImageView iv = loadIcon(item); 
			if (iv != getGraphic()) {
				setGraphic(iv);
			}
			textProperty().set("");
		}
		else
		{
			setGraphic(null);
			textProperty().set("---");
		}
	}
	
}
