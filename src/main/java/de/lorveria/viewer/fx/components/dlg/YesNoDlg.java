/*
 * Alert of the given type that offers only localized yes and no buttons, whose button data YES and
 * NO let callers tell the answer apart. It adds the base style sheet and the window icon, and
 * shows the body as a plain label in place of the alert's usual content. It prints its owner and
 * title to standard output and is owned by the primary stage.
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

public class YesNoDlg extends Alert
{
    public YesNoDlg(final AlertType type, final ResourceBundle bundle, final URL baseURL, final Image icon,
            final String title, final String header, final String body, final Stage primaryStage)
    {
        super(type);
        getDialogPane().getStylesheets().add(baseURL.toExternalForm());
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(icon);
        setTitle(title);
        setHeaderText(header);
        getDialogPane().setContent(new Label(body));
        final ButtonType yes = new ButtonType(bundle.getString("button.yes"), ButtonBar.ButtonData.YES);
        final ButtonType no = new ButtonType(bundle.getString("button.no"), ButtonBar.ButtonData.NO);
        getButtonTypes().setAll(yes, no);
        System.out.println("yesnodialog primaryStage=" + (primaryStage != null ? primaryStage.getTitle() : "null"));
        System.out.println("yesnodialog title=" + getTitle());
        initOwner(primaryStage);
    }

}
