package de.lorveria.viewer.fx.components.dlg;

import java.util.Optional;

/**
 * Dialog that can save all pending data and report whether everything is saved.
 */
public interface SaveDialog
{
    public void saveAllData();

    public abstract Optional<Object> showAndWait();

    /**
     * @return the allSaved
     */
    public boolean allSaved();
}
