/*
 * Shows a rotated weather image with a caption below it, built from an Object[] item. One VBox
 * holding one ImageView and one Label is built once and refilled on each update. Images come from
 * the weather3 classpath folder, scaled to fit 7 by 18 pixels with ratio kept and smoothing on,
 * and are cached per cell by resource name. When the item is null or cannot be read, the graphic
 * is removed and "---" is shown.
 */
package de.lorveria.viewer.fx.components.cells;

import java.util.HashMap;

import de.lorveria.viewer.common.log.LogDispatcher;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * Item layout: [0] image resource name (String), [1] label text (String), [2] rotation in degrees
 * (Float). S names the column's value type as the callers write it; the value is always an
 * Object[].
 */
public class WeatherImageCell<T, S> extends TableCell<T, Object[]> {

	private final static String EMPTY_TEXT = "";
	private HashMap<String, ImageView> iconCache = new HashMap<String,ImageView>(20);
	private HashMap<String, Image> imageCache = new HashMap<String,Image>(20);
	ImageView icon;
	Label label;
	VBox box;
	
	public WeatherImageCell() {
		this.icon = new ImageView();
		this.label = new Label(EMPTY_TEXT);
		this.box = new VBox();
		box.setAlignment(Pos.CENTER);
		box.getChildren().add(icon);
		box.getChildren().add(label);
		setGraphic(box);
		setAlignment(Pos.CENTER);
	}
	/**
	 * Like loadImage, but caches a whole ImageView per name instead of the Image.
	 */
	protected ImageView loadIcon(String resource) {

		ImageView iv = iconCache.get(resource);
		if (iv == null) {
			String fileName = "/de/lorveria/viewer/resources/images/weather3/" + resource;
			String imgFileName = this.getClass().getResource(fileName).toString();
			iv =  new ImageView(new Image(imgFileName, 7, 18, true, true));
			iconCache.put(resource, iv);
		}
		return iv;
	}
	
	protected Image loadImage(String resource) {

		Image i = imageCache.get(resource);
		if (i == null) {
			String fileName = "/de/lorveria/viewer/resources/images/weather3/" + resource;
			String imgFileName = this.getClass().getResource(fileName).toString();
			i =  new Image(imgFileName, 7, 18, true, true);
			imageCache.put(resource, i);
		}
		return i;
	}
	
	@Override
	public void updateItem(Object[] item, boolean empty)
	{
		super.updateItem(item, empty);
		if (item != null )
		{
			// A wrong element type, a short array or a missing resource throws here; it is logged
			// and falls through to the "---" branch.
			try {
				icon.setImage(loadImage((String) item[0]));
				icon.rotateProperty().set(((Float)item[2]).floatValue());
				label.setText((String) item[1]);
				// The box is put back only after an earlier update removed it, for example for a
				// null item.
				if (getGraphic() != box) {
					setGraphic(box);
					textProperty().set(EMPTY_TEXT);
				}
				return;
			} catch (Exception e) {
				LogDispatcher.getInstance().log("Error loading image '"+e.getMessage()+"'", LogDispatcher.LogLevel.ERROR);
			}
		}
		// no item, or it could not be shown
		if (getGraphic() != null) {
			setGraphic(null);
			textProperty().set("---");
		}
	}
	
}
