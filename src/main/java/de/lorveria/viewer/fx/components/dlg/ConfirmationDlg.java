/*
 * Builds a styled alert that asks whether to save or discard changes, optionally with a cancel
 * choice, owned by the given stage. Callers tell the choices apart by ButtonData. YES belongs to
 * the button.save button, NO to button.discard and CANCEL_CLOSE to button.cancel.
 */
package de.lorveria.viewer.fx.components.dlg;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ConfirmationDlg extends Alert {

    public ConfirmationDlg(AlertType alertType, ResourceBundle bundle, URL stylesheets, Image icon, String title, String headerText,
                           String contentText, Stage primaryStage) {
        // The short form keeps all three buttons.
        this(alertType, bundle, stylesheets, icon, title, headerText, contentText, primaryStage, false);
    }
    public ConfirmationDlg(AlertType alertType, ResourceBundle bundle, URL stylesheets, Image icon, String title, String headerText,
                           String contentText, Stage primaryStage, boolean onlyYesAndNo) {
        super(alertType);
        getDialogPane().getStylesheets().add(stylesheets.toExternalForm());
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(icon);
        setTitle(title);
        setHeaderText(headerText);
        // The body is a Label that replaces the alert's content text.
        getDialogPane().setContent(new Label(contentText));
        ButtonType saveButton = new ButtonType(bundle.getString("button.save"), ButtonBar.ButtonData.YES);
        ButtonType oKButton = new ButtonType(bundle.getString("button.discard"), ButtonBar.ButtonData.NO);
        ButtonType cancelButton = new ButtonType(bundle.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // With onlyYesAndNo set, the cancel button is not added, so no button carries
        // CANCEL_CLOSE.
        if (onlyYesAndNo) {
            getButtonTypes().setAll(saveButton, oKButton);
        } else {
            getButtonTypes().setAll(saveButton, oKButton, cancelButton);
        }
        System.out.println("confirmationdialog primaryStage=" + (primaryStage!=null?primaryStage.getTitle():"null"));
        System.out.println("confirmationdialog title=" + getTitle());
        // The owner must be set before showing, and a null primaryStage leaves the alert without
        // an owner.
        initOwner(primaryStage);
    }

}
