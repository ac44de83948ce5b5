/*
 * Shows a two-element String array as two stacked, centered labels inside a table cell, and shows
 * the text --- with no graphic when the item is null.
 */
package de.lorveria.viewer.fx.components.cells;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.VBox;

public class CompositeCell<T> extends TableCell<T, String[]> {

	protected Label firstLabel;
	protected Label secondLabel;
	protected VBox container;

	public CompositeCell() {
		this.firstLabel = new Label("");
		this.secondLabel = new Label("");
		this.container = new VBox();
		this.container.getChildren().add(firstLabel);
		this.container.getChildren().add(secondLabel);
		this.container.setAlignment(Pos.CENTER);
		this.setGraphic(this.container);
		this.setAlignment(Pos.CENTER);
	}

	@Override
	public void updateItem(String[] item, boolean empty) {
		super.updateItem(item, empty);
		// Only a null item switches to the placeholder text; the empty flag is not consulted, and
		// a non-null array needs at least two elements, with any further elements ignored.
		if (item != null) {
			firstLabel.setText(item[0]);
			secondLabel.setText(item[1]);
			// The null branch detaches the container, so it has to be put back before the labels
			// can show again.
			if (this.container != this.getGraphic()) {
				this.setGraphic(this.container);
			}
			textProperty().set(null);
			onItemUpdated();
		} else {
			setGraphic(null);
			textProperty().set("---");
		}
	}

	/**
	 * Hook for subclasses, called after the labels were updated.
	 */
	protected void onItemUpdated() {
	}

}
