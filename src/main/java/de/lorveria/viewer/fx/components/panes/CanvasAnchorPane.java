/*
 * AnchorPane that holds one Canvas reference through a getter and setter; the reference starts as
 * null and is not added to the pane's children here.
 */
package de.lorveria.viewer.fx.components.panes;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.AnchorPane;

public class CanvasAnchorPane extends AnchorPane {
	private Canvas canvas = null;

	public Canvas getCanvas() {
		return canvas;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}	
}
