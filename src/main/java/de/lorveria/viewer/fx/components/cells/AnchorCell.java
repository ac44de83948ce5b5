package de.lorveria.viewer.fx.components.cells;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows an anchor icon for true. False, null and empty rows show no graphic. S names the column's
 * value type as the callers write it; the value is always a Boolean.
 */
public class AnchorCell<T, S> extends TableCell<T, Boolean>{
    private ImageView anchorView;

    public AnchorCell() {
        Image icon = new Image(this.getClass().getResource("/de/lorveria/viewer/resources/images/gui/Anker klein.png").toString());
        anchorView = new ImageView(icon);
        anchorView.setFitWidth(16d);
        anchorView.setFitHeight(24d);
        setAlignment(Pos.CENTER);
    }

    @Override
    public void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if(!empty && item != null && item) {
            if(anchorView != this.getGraphic()) {
                this.setGraphic(anchorView);
            }
            // Text is cleared only when the icon is shown.
            this.textProperty().set("");
        } else {
            this.setGraphic(null);
        }
    }

}
