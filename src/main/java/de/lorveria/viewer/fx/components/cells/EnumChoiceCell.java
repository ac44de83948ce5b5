/*
 * Shows a RouteType column as a choice box of every RouteType value and commits the user's pick
 * straight to the row. updateItem loads the stored value into the box with the selection listener
 * detached, so only picks made by the user commit. The listener puts the table into editing on
 * this cell before calling commitEdit, which acts only while the cell is editing.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.geo.GeoConstants;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

public class EnumChoiceCell<T> extends TableCell<T, GeoConstants.RouteType> {
    private ChoiceBox<GeoConstants.RouteType> choiceBox;
    private HBox box;
    private ChangeListener selectionListener;

    public EnumChoiceCell() {
        // values() lists the constants in declaration order, which becomes the order of the
        // choices.
        ObservableList routeTypes = FXCollections.observableArrayList(GeoConstants.RouteType.values());
        this.choiceBox = new ChoiceBox(routeTypes);
        this.setOnKeyPressed(new EventHandler() {
            public void handle(Event event) {
                if (((KeyEvent)event).getCode() == KeyCode.SPACE) {
                    event.consume();
                    // Space on the cell is consumed and re-fired at the choice box as a new
                    // KEY_PRESSED event for the same key.
                    Event.fireEvent(EnumChoiceCell.this.choiceBox, new KeyEvent(event.getSource(), EnumChoiceCell.this.choiceBox, KeyEvent.KEY_PRESSED, (String)null, (String)null, KeyCode.SPACE, false, false, false, false));
                }

            }
        });
        this.selectionListener = new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                EnumChoiceCell.this.getTableView().edit(EnumChoiceCell.this.getTableRow().getIndex(), EnumChoiceCell.this.getTableColumn());
                EnumChoiceCell.this.commitEdit((GeoConstants.RouteType) newValue);
                EnumChoiceCell.this.requestFocus();
            }
        };
        this.choiceBox.getSelectionModel().selectedItemProperty().addListener(this.selectionListener);
        this.box = new HBox();
        this.box.getChildren().add(this.choiceBox);
        this.box.setAlignment(Pos.CENTER);
        this.setGraphic(this.box);
        this.setAlignment(Pos.CENTER);
        // On gaining focus the cell requests focus once more.
        this.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean focused) -> {
            if(focused) {
                requestFocus();
            }
        });
    }

    @Override
    public void updateItem(GeoConstants.RouteType item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            // Detached around select so loading the stored value does not commit it back to the
            // row; empty rows drop the choice box instead.
            this.choiceBox.getSelectionModel().selectedItemProperty().removeListener(this.selectionListener);
            this.choiceBox.getSelectionModel().select(item);
            this.choiceBox.getSelectionModel().selectedItemProperty().addListener(this.selectionListener);
            this.setGraphic(this.box);
            this.textProperty().set((String)null);
        } else {
            this.setGraphic(null);
            this.textProperty().set((String)null);
        }

    }
}
