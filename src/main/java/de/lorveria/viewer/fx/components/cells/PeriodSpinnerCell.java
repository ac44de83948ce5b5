/*
 * Edits a Double column with an editable PeriodSpinner and commits each value change to the row.
 * The spinner's mode is shared through a static field: when any cell's spinner changes mode the
 * new mode is stored, and each later updateItem in any PeriodSpinnerCell sets that mode on its own
 * spinner before loading the value.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.components.control.PeriodSpinner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

public class PeriodSpinnerCell<T> extends TableCell<T, Double> {
    private PeriodSpinner spinner;
    /**
     * Static, so one mode is shared by all instances of this class; it stays null until some
     * spinner changes mode.
     */
    private static PeriodSpinner.Mode selectedMode;
    private HBox box;
    private ChangeListener valueListener;

    public PeriodSpinnerCell() {
        this.spinner = new PeriodSpinner();
        this.spinner.setEditable(true);
        this.spinner.setPrefWidth(75.0D);
        this.valueListener = new ChangeListener() {
            public void changed(ObservableValue value, Object oldValue, Object newValue) {
                PeriodSpinnerCell.this.getTableView().edit(PeriodSpinnerCell.this.getTableRow().getIndex(), PeriodSpinnerCell.this.getTableColumn());
                PeriodSpinnerCell.this.commitEdit((Double)newValue);
                PeriodSpinnerCell.this.requestFocus();
            }
        };
        this.spinner.valueProperty().addListener(this.valueListener);
        this.box = new HBox();
        this.box.getChildren().add(this.spinner);
        this.box.setAlignment(Pos.CENTER);
        this.setGraphic(this.box);
        this.setAlignment(Pos.CENTER);
        this.spinner.modeProperty().addListener((value, oldMode, newMode) -> {
            PeriodSpinnerCell.selectedMode = newMode;
        });
    }

    @Override
    public void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            // The value listener is off while mode and value are set, so loading a row commits
            // nothing; the mode listener stays attached and stores the same mode again.
            this.spinner.valueProperty().removeListener(this.valueListener);
            if (selectedMode != null) {
                this.spinner.modeProperty().set(selectedMode);
                this.spinner.modeProperty().getValue().select(this.spinner);
            }

            this.spinner.set(item);
            this.spinner.valueProperty().addListener(this.valueListener);
            this.setGraphic(this.box);
            this.textProperty().set((String)null);
        } else {
            this.setGraphic(null);
            this.textProperty().set((String)null);
        }

    }
}
