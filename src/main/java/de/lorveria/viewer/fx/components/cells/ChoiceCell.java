/*
 * Table cell that edits a RouteType through a choice box listing every RouteType constant, with
 * the content right-aligned.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.geo.GeoConstants.RouteType;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.cell.ChoiceBoxTableCell;

public class ChoiceCell<T> extends ChoiceBoxTableCell<T, RouteType> {


	public ChoiceCell() {
		super(FXCollections.observableArrayList(RouteType.values()));
		setAlignment(Pos.CENTER_RIGHT);
	}
	

}
