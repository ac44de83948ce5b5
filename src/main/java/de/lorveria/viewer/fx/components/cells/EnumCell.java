/*
 * Shows a message Category as left-aligned text through its label, and clears the text for empty
 * rows.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.messages.Message2.Category;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

public class EnumCell<T> extends TableCell<T,Category>
{

	public EnumCell() {
		setAlignment(Pos.CENTER_LEFT);
	}
	@Override
	public void updateItem(Category item, boolean empty)
	{
		super.updateItem(item, empty);

		if (!empty)
		{
			// A non-empty row needs a non-null item here.
			textProperty().set(item.toString());
		}
		else
		{
			textProperty().set(null);
		}
	}

}
