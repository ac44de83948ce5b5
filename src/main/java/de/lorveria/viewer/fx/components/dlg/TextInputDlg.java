/*
 * Text input dialog prefilled with the old text, with the given title, header and field label,
 * owned by the primary stage; it also prints the owner's title and its own title to standard
 * output.
 */
package de.lorveria.viewer.fx.components.dlg;

import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

public class TextInputDlg extends TextInputDialog
{
    public TextInputDlg(final String title, final String header, final String name, final String oldText,
            final Stage primaryStage)
    {
        super(oldText);
        setTitle(title);
        setHeaderText(header);
        setContentText(name);
        System.out.println("TextInputDlg primaryStage=" + (primaryStage != null ? primaryStage.getTitle() : "null"));
        System.out.println("TextInputDlg title=" + getTitle());
        initOwner(primaryStage);
    }
}
