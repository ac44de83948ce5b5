package de.lorveria.viewer.fx.components.panes;

import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

/**
 * Holds an ImageView reference only; setting it does not add it as a child.
 */
public class ImageAnchorPane extends AnchorPane {
	private ImageView imageView = null;

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
