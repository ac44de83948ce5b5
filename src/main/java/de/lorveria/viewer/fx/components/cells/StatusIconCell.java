/*
 * Shows a message level as a 24 by 24 icon followed by the level's text. A single ImageView is
 * reused: updateItem swaps its image by level and attaches it only when the cell has no graphic,
 * while empty rows drop both graphic and text.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.messages.Message2;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class StatusIconCell<T> extends TableCell<T, Message2.Level2> {
    private Image normalImage;
    private Image warningImage;
    private Image errorImage;
    ImageView iconView = new ImageView();

    public StatusIconCell(Image normalIcon, Image warningIcon, Image errorIcon) {
        this.normalImage = normalIcon;
        this.warningImage = warningIcon;
        this.errorImage = errorIcon;
        this.setAlignment(Pos.CENTER_LEFT);
        iconView.setFitWidth(24.0D);
        iconView.setFitHeight(24.0D);
        iconView.setImage(normalIcon);
        this.setGraphic(null);
        this.textProperty().set(null);
    }

    @Override
    public void updateItem(Message2.Level2 item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            // ERROR and WARNING have their own images; every other level shows the normal image.
            if (item == Message2.Level2.ERROR) {
                iconView.setImage(this.errorImage);
            } else if (item == Message2.Level2.WARNING) {
                iconView.setImage(this.warningImage);
            } else {
                iconView.setImage(this.normalImage);
            }

            if (this.getGraphic() == null) {
                this.setGraphic(iconView);
            }

            this.textProperty().set(item.toString());
        } else {
            this.setGraphic(null);
            this.textProperty().set(null);
        }

    }
}
