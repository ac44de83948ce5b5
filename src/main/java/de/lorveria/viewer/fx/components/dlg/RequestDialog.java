package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.json.JsonObject;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Dialog that builds a JSON request and says through which channel it is sent.
 */
public interface RequestDialog
{
    public enum RequestVia
    {
        INTERNET, SKYPM, EMAIL, FILE
    };

    public RequestVia getVia();

    public enum Request_Msg_WOD_Type
    {
        WOD_SINGLE, WOD_ONCE_A_DAY, WOD_TWICE_A_DAY, WOD_TWO_DAYS;
    }

    public enum Request_Msg_Type
    {
        MP_STATUS, LICENSE_REQUEST, WOD_REQUEST, CATALOG, CATALOG_FILE
    }

    public JsonObject getRequest();

    /**
     * Loads the dialog's content before it is shown. Dialogs that build their content in the
     * constructor keep this default, which does nothing.
     */
    public default void load(Stage stage, File path, String hpSeparator, RequestVia via, String defaultEmail) throws Exception
    {
    }

    public abstract Optional<ButtonType> showAndWait();
}
