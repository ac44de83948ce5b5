/*
 * Contract for a dialog that saves all its data, is shown with showAndWait, and reports whether
 * everything was saved.
 */
package de.lorveria.viewer.fx.components.dlg;

import java.util.Optional;

import javafx.scene.control.ButtonType;

public interface SaveDialog
{
    public void saveAllData();

    public abstract Optional<ButtonType> showAndWait();

    /**
     * @return the allSaved
     */
    public boolean allSaved();
}
