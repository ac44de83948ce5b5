/*
 * Collects a name, a password and a send channel for a license request. The constructor loads
 * RequestLicenseDlg.fxml with itself as controller. Only when a product id is given does it show
 * that id and offer INTERNET, EMAIL and FILE, preselecting the first. Without one it logs, shows
 * an error alert and leaves the dialog invalid. Callers check isValid, then read getVia and
 * getRequest; getRequest returns null after an alert when a field is empty.
 */
package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Retrieves a license request
 */
public class RequestLicenseDlg extends BaseDialog implements RequestDialog {

    @FXML
    private TextField productId;
    @FXML
    private TextField name;
    @FXML
    private PasswordField passw;
    @FXML
    private ComboBox<RequestEnum> comboVia;

    /**
     * Set to true only after the product id and the channel list were filled without an exception.
     */
    private boolean valid = false;

    public RequestLicenseDlg(ResourceBundle bundle, URL baseUrl, SimpleDateFormat formatter, String productId, File configFile, String email,
                      License license, Image logo, Image icon, Image headerImage, Stage stage) {
        super(stage, bundle, baseUrl, logo, icon, headerImage, null);

        ButtonType ok = new ButtonType(bundle.getString("button.submit"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(bundle.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(ok, cancel);

        setTitle(bundle.getString("dlg.license.request.title"));

        setHeaderText(bundle.getString("dlg.license.request.header"));
        setHelpAndShop(bundle.getString("dlg.license.request.help"));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        URL location = getClass().getResource("RequestLicenseDlg.fxml");
        fxmlLoader.setLocation(location);

        try {
            VBox panel = fxmlLoader.load();
            getDialogPane().setContent(panel);

            if (productId != null) {
                this.productId.textProperty().setValue(productId);
                RequestEnum it1 = new RequestEnum(RequestVia.INTERNET.ordinal(),
                        bundle.getString("dlg.license.request.cb.requestVia.internet"));
                RequestEnum it4 = new RequestEnum(RequestVia.EMAIL.ordinal(),
                        bundle.getString("dlg.license.request.cb.requestVia.email"));
                RequestEnum it5 = new RequestEnum(RequestVia.FILE.ordinal(),
                        bundle.getString("dlg.license.request.cb.requestVia.file"));

                ArrayList<RequestEnum> data = new ArrayList<>();
                data.add(it1);
                data.add(it4);
                data.add(it5);

                ObservableList<RequestEnum> options = FXCollections.observableArrayList(data);
                comboVia.setItems(options);
                // INTERNET, the first entry, is the default channel.
                comboVia.getSelectionModel().select(0);
                valid = true;
            } else {
                LogDispatcher.getInstance().log("No product id in request license dialog", LogDispatcher.LogLevel.ERROR);
                // showAndWait blocks until the alert is closed, so it is dismissed before the
                // constructor returns.
                new AlertDlg(Alert.AlertType.ERROR, bundle, baseUrl, logo,
                        bundle.getString("dlg.license.request.alert.title"),
                        bundle.getString("dlg.license.request.alert.header"),
                        bundle.getString("dlg.license.request.alert.txt"), this.stage).showAndWait();
            }
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading request license dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Looks for the last saved license request and parses it as JSON; a missing file is skipped,
     * and read or parse errors are logged as warnings.
     */
    private void applyLastRequest(File configFile, String email) {
        String ws = bundle.getString("request.file.suffix");
        // The path is the plain concatenation of configFile's path, email, the request file name,
        // a dot and the suffix, with no separator inserted between them.
        File file = new File(configFile + email + bundle.getString("request.license.filename") + "." + ws);
        if (file.exists()) {
            try {
                FileStorage cs = new FileStorage();
                String str = cs.readFile(file.getPath(), "reading last license request");
                JsonObject jo = new JsonObject(str);
            } catch (Exception e) {
                LogDispatcher.getInstance().log("Reading last license request: " + e.getMessage(), LogDispatcher.LogLevel.WARNING);
            }
        }
    }

    /**
     * Same ordinal mapping as in AboutDlg: the selected entry's index is matched against each
     * RequestVia ordinal, giving null if none matches; an item must be selected.
     */
    @Override
    public RequestVia getVia() {
        RequestEnum re = comboVia.getSelectionModel().getSelectedItem();
        int idx = re.getIdx();
        for (RequestVia via : RequestVia.values()) {
            if (idx == via.ordinal()) {
                return via;
            }
        }
        return null;
    }

    @Override
    public JsonObject getRequest() {
        // The non-short-circuit & runs both checks, so the password is still checked when the name
        // is already empty.
        boolean ok = checkInput(name, CheckMode.NOT_EMPTY)
                & checkInput(passw, CheckMode.NOT_EMPTY);

        // With both fields filled, the request carries the name and password as entered, the
        // LICENSE_REQUEST ordinal as msgType and the product data from AppSettings; product is
        // always the SEAMAN_PRO ordinal, whatever the current product.
        if (ok) {
            JsonObject jo = new JsonObject();

            jo.putValue("name", name.getText());
            jo.putValue("pw", passw.getText());
            jo.putValue("msgType", new Integer(Request_Msg_Type.LICENSE_REQUEST.ordinal()));
            jo.putValue("productClass", AppSettings.getInstance().getProductKind());
            jo.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
            jo.putValue("productVersion", AppSettings.getInstance().getVersion());
            jo.putValue("product", AppSettings.ProductType.SEAMAN_PRO.ordinal());

            return jo;
        } else {
            // Invalid input shows the alert, waits for it to close and falls through to return
            // null, so callers must test for null before sending.
            new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon,
                    bundle.getString("dlg.license.request.alert2.title"),
                    bundle.getString("dlg.license.request.alert2.header"),
                    bundle.getString("dlg.license.request.alert2.txt"), stage)
                    .showAndWait();
        }
        return null;
    }

    /**
     * False when no product id was given or loading failed before the channel list was set.
     */
    public boolean isValid() {
        return valid;
    }
}
