package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.json.JsonObject;

import java.util.Optional;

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

    public abstract Optional<Object> showAndWait();
}
