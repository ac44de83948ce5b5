/*
 * Posts a JSON request through postRequest, then reports the outcome in a dialog whose messages
 * depend on the kind of request. The kind is read back from the request's msgType after sending,
 * and for WOD requests also from its requestType. The request must therefore carry these as
 * Integers holding enum ordinals. Four kinds are told apart: catalog file delivery, single WOD
 * request, multi-point status and, as the fallback, WOD subscription. In most kinds the
 * multi-point setting decides whether 402 gets its own message. Only the code is returned, not the
 * reply body.
 */
package de.lorveria.viewer.request;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Send GUI generated requests to the data server and report failed requests
 * in error dialogs.
 * 
 */
public class RequestSender extends HttpRequestBase {
    /**
     * Passed unchanged to every dialog built in sendRequest.
     */
    private ResourceBundle bundle;
    private URL url;
    private Image image;

    /**
     * Sets the inherited stage so the base-class dialog helpers have an owner window.
     */
    public RequestSender(Stage stage, ResourceBundle bundle, URL url,
            Image image) {
        this.stage = stage;
        this.bundle = bundle;
        this.url = url;
        this.image = image;
    }

    /**
     * Send request to the server.
     * 
     * @param request
     *            json object containing prepared http request.
     * @return return code from http server.
     */
    public int sendRequest(JsonObject request) {
        // Without automatic msgType the request must already carry one, since sendRequest reads it
        // after sending.
        return this.sendRequest(request, false);
    }

    /**
     * Send request to the server and show an error dialog for failed return
     * codes.
     * 
     * @param request
     *            json object containing prepared http request.
     * @param withMsgType
     *            handle the msgType automatically.
     * @return return code from http server.
     */
    public int sendRequest(JsonObject request, boolean withMsgType) {
        // Filled by postRequest, but sendRequest never reads it afterwards.
        StringBuffer msgContent = new StringBuffer();
        if (withMsgType) {
            // the request is sent as wod request
            request.putValue("msgType",
                    Integer.valueOf(RequestDialog.Request_Msg_Type.WOD_REQUEST
                            .ordinal()));
        }
        int rc = this.postRequest(request, msgContent);
        // Overwriting msgType after the send steers the dispatch below into the catalog file
        // branch. A request sent this way is therefore reported with catalog.deliver messages, and
        // the request object is left holding CATALOG_FILE.
        if (withMsgType) {
            // the result is handled as catalog file request
            request.putValue("msgType",
                    Integer.valueOf(RequestDialog.Request_Msg_Type.CATALOG_FILE
                            .ordinal()));
        }

        // The cast needs an Integer under msgType. The value is compared with an ordinal, so it
        // depends on the order of the Request_Msg_Type constants.
        if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.CATALOG_FILE
                .ordinal()) {// this was a catalog file request
            String title = bundle
                    .getString("msg.request.catalog.deliver.title");
            String dlgTypeKey = "catalog.deliver";
            // Multi-point mode reports 402 with the generic unhandled dialog; only the other mode
            // has a catalog.deliver message for it.
            if (AppSettings.getInstance().isMultiPoint()) {
                switch (rc) {
                    case 201:
                    case 404:
                        // Keys are msg.request.catalog.deliver.<rc>, e.g. 404 reads
                        // msg.request.catalog.deliver.404.header.
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    // -2 reaches showErrorDialog here even though postRequest has already logged
                    // it.
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    // Any code not listed, including 200 and -1, is logged and shown only as its
                    // number.
                    default:
                        String msg = "Catalog file subscription failed, rc: "
                                + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            } else {
                switch (rc) {
                    case 201:
                    case 402:
                    case 404:
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    default:
                        String msg = "Catalog file subscription failed, rc: "
                                + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            }
        } else if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.WOD_REQUEST
                .ordinal()
                && ((Integer) request.getValue("requestType")) == RequestDialog.Request_Msg_WOD_Type.WOD_SINGLE
                        .ordinal()) {// this was a single wod request
            String title = bundle
                    .getString("msg.request.wod.single.deliver.title");
            String dlgTypeKey = "wod.single.deliver";
            // Same split as for catalogs: 402 is unhandled in multi-point mode, while 201 and 403
            // use msg.request.wod.single.deliver keys in both modes.
            if (AppSettings.getInstance().isMultiPoint()) {
                switch (rc) {
                    case 201:
                    case 403:
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    default:
                        String msg = "WOD one-time request failed, rc: " + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            } else {
                switch (rc) {
                    case 201:
                    case 402:
                    case 403:
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    default:
                        String msg = "WOD one-time request failed, rc: " + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            }
        } else if (((Integer) request.getValue("msgType")) == RequestDialog.Request_Msg_Type.MP_STATUS
                .ordinal()) {
            String title = bundle.getString("msg.request.state.title");
            String dlgTypeKey = "state";
            switch (rc) {
                // 201 and 202 read msg.request.state.<rc> keys, e.g. msg.request.state.202.txt.
                case 201:
                case 202:
                    showTypedErrorDialog(bundle, url, image, rc, dlgTypeKey,
                            title);
                    break;
                case -2:
                case 400:
                case 500:
                case 501:
                    this.showErrorDialog(bundle, url, image, rc, title);
                    break;
                default:
                    String msg = "State delivery failed, rc: " + rc;
                    LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                    AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                            bundle, url, image, title,
                            bundle.getString("msg.request.all.unhandled.header"),
                            "Return code: " + rc, stage);
                    dialog.showAndWait();
            }
        } else {// this was a wod subscription
            // Also reached for any msgType other than the three tested above, and for WOD requests
            // whose requestType is not WOD_SINGLE.
            String title = bundle
                    .getString("msg.request.wod.subscription.title");
            String dlgTypeKey = "wod.subscription";
            // Only 201 has a subscription message in multi-point mode; the other mode adds 402.
            if (AppSettings.getInstance().isMultiPoint()) {
                switch (rc) {
                    case 201:
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    default:
                        String msg = "WOD subscription failed, rc: " + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            } else {
                switch (rc) {
                    case 201:
                    case 402:
                        showTypedErrorDialog(bundle, url, image, rc,
                                dlgTypeKey, title);
                        break;
                    case -2:
                    case 400:
                    case 500:
                    case 501:
                        this.showErrorDialog(bundle, url, image, rc, title);
                        break;
                    default:
                        String msg = "WOD subscription failed, rc: " + rc;
                        LogDispatcher.getInstance().log(msg, LogDispatcher.LogLevel.ERROR);
                        AlertDlg dialog = new AlertDlg(Alert.AlertType.ERROR,
                                bundle, url, image,
                                title, bundle
                                        .getString("msg.request.all.unhandled.header"),
                                "Return code: " + rc, stage);
                        dialog.showAndWait();
                }
            }
        }

        // Returned only after any dialog is closed, since every dialog here is shown with
        // showAndWait.
        return rc;
    }
}
