/*
 * Builds a styled, modal message box with one localized confirm button, owned by the given window.
 * setMessage replaces the body text after construction.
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

public class AlertDlg extends Alert {

    public AlertDlg(AlertType alertType, ResourceBundle bundle, URL stylesheets, Image icon, String title, String headerText,
                    String contentText, Stage primaryStage) {
        super(alertType);
        getDialogPane().getStylesheets().add(stylesheets.toExternalForm());
        // The dialog pane's scene window is the alert's own stage, which exists as soon as super()
        // returns. Casting it to Stage lets the window icon be added.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(icon);
        setTitle(title);
        setHeaderText(headerText);
        // The content is a Label rather than the alert's content text, and setMessage swaps it the
        // same way.
        getDialogPane().setContent(new Label(contentText));
        ButtonType okay = new ButtonType(bundle.getString("button.ok"), ButtonBar.ButtonData.YES);
        // setAll drops the default buttons the alert type added, so only the button.ok button
        // remains.
        getButtonTypes().setAll(okay);
        System.out.println("alertdialog primaryStage=" + (primaryStage!=null?primaryStage.getTitle():"null"));
        System.out.println("alertdialog title=" + getTitle());
        // The owner has to be set before the alert is first shown. A null primaryStage leaves the
        // alert without an owner.
        stage.initOwner(primaryStage);
    }

    public void setMessage(String message) {
        getDialogPane().setContent(new Label(message));
    }

}
