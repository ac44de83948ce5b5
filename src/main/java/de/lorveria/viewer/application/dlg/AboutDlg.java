/*
 * Builds an about dialog from AboutDlg.fxml that shows runtime and application version, the log
 * file, the product id and the details of the current license. It also holds a license table, GRIB
 * and WOD settings trees, and a channel choice for sending customer data. The constructor loads
 * the layout with itself as controller and fills the fields. It then subscribes to the header and
 * license properties, so the header text, the license fields and the optional tabs follow later
 * changes. setLicenseDetails stores the shown license, which getRequest later reads to add
 * customer and license ids. getVia and getRequest together supply the send action, which goes
 * through ViewerController.
 */
package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.application.license.LicenseTableDlg;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;
import de.lorveria.viewer.fx.tree.GribSettingsTree;
import de.lorveria.viewer.fx.tree.WodSettingsTree;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Shows about information
 */
public class AboutDlg extends BaseDialog implements RequestDialog {

    @FXML
    private Label jreLabel;
    @FXML
    private Label validUntilLabel;
    @FXML
    private TextField jreVersion;
    @FXML
    private TextField validFrom;
    @FXML
    private TextField validUntil;
    @FXML
    private TextField versionNr;
    @FXML
    private TextField mode;
    @FXML
    private TextField maxSubscriptions;
    @FXML
    private TextField maxRequests;
    @FXML
    private TextField maxFileSize;
    @FXML
    private TextField productId;
    @FXML
    private TextField logFile;
    @FXML
    private TextField customerId;
    @FXML
    private TextField customerName;
    @FXML
    private ComboBox<BaseDialog.RequestEnum> comboVia;
    @FXML
    private TableView<License> tableLicenses;
    @FXML
    private TreeView gribSettingsTreeView;
    @FXML
    private TreeView wodSettingsTreeView;
    @FXML
    private Tab tabGRIBSettings;
    @FXML
    private Tab tabWODSettings;
    @FXML
    private Tab tabOthers;

    /**
     * Last license passed to setLicenseDetails, possibly null; getRequest adds ids only when it
     * and its customer id are set.
     */
    private License license;
    /**
     * Supplies the last used request channel to the constructor and performs the send in
     * sendCustomerData.
     */
    private ViewerController controllerUtil;

    public AboutDlg(ResourceBundle bundle, URL baseUrl, String currentLogFile, String productId, StringProperty headerProperty,
             SimpleDateFormat formatter, ObjectProperty<License> licenseProperty,
             ObservableList<License> licenses, JsonObject gribSettings, JsonObject wodSettings, Image logo, Image icon,
             Stage stage, ViewerController controllerUtil) {
        super(stage, bundle, baseUrl, logo, icon);

        this.controllerUtil = controllerUtil;

        // A single done button is the only way the dialog's button bar closes it; there is no
        // cancel button.
        ButtonType bt = new ButtonType(bundle.getString("button.done"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(bt);

        setTitle(bundle.getString("dlg.about.title"));
        setHelp(bundle.getString("dlg.about.help"));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        // With this instance as controller, load() injects the @FXML fields above; they stay null
        // until then, so every widget access must follow the load call.
        fxmlLoader.setController(this);
        URL location = getClass().getResource("AboutDlg.fxml");
        fxmlLoader.setLocation(location);

        try {
            TabPane pane = fxmlLoader.load();
            getDialogPane().setContent(pane);

            // The runtime's name and versions come from the system properties, since its package
            // carries no manifest data since Java 9.
            jreLabel.textProperty().setValue(System.getProperty("java.runtime.name") + ":");
            jreVersion.textProperty().setValue(System.getProperty("java.specification.version") + " (" + System.getProperty("java.runtime.version") + ")");
            if (currentLogFile != null) {
                logFile.textProperty().setValue(currentLogFile);
            }
            // A null product id blanks the field and, further down, also skips wiring the license
            // table.
            if (productId != null) {
                this.productId.textProperty().setValue(productId);
            } else {
                this.productId.textProperty().setValue("");
            }
            // The header text is the localized title, a space and the property value; the listener
            // rebuilds it on every change of that property.
            setHeader(headerProperty);
            headerProperty.addListener((o, ov, nv) -> setHeader(headerProperty));
            setLicenseDetails(bundle, formatter, licenseProperty.get());

            // On each license change the fields are refilled and the optional tabs re-evaluated;
            // setTabPanes decides from the product setting in AppSettings, not from the license
            // itself.
            licenseProperty.addListener((o, ov, nv) -> {
                setLicenseDetails(bundle, formatter, nv);
                setTabPanes(pane);
            });

            versionNr.textProperty().setValue(AppSettings.getInstance().getVersion());

            if (productId != null) {
                new LicenseTableDlg(bundle, baseUrl, logo, icon, tableLicenses, licenses, licenseProperty,
                        productId, formatter, stage);
            }

            new GribSettingsTree(bundle, formatter, gribSettingsTreeView, gribSettings);
            new WodSettingsTree(bundle, formatter, wodSettingsTreeView, wodSettings);

            // Each entry stores the ordinal of its RequestVia constant, which getVia maps back;
            // only EMAIL and FILE are offered in this dialog.
            RequestEnum it4 = new RequestEnum(RequestVia.EMAIL.ordinal(),
                    bundle.getString("dlg.license.request.cb.requestVia.email"));
            RequestEnum it5 = new RequestEnum(RequestVia.FILE.ordinal(),
                    bundle.getString("dlg.license.request.cb.requestVia.file"));

            ArrayList<RequestEnum> data = new ArrayList<>();
            data.add(it4);
            data.add(it5);

            ObservableList<RequestEnum> options = FXCollections.observableArrayList(data);
            comboVia.setItems(options);
            // Restores the channel used last. If that channel is not one of the two offered, the
            // first entry is selected.
            comboVia.getSelectionModel().select(0);
            RequestVia lastVia = controllerUtil.getLastRequestVia();
            if (lastVia != null) {
                for (RequestEnum entry : data) {
                    if (entry.getIdx() == lastVia.ordinal()) {
                        comboVia.getSelectionModel().select(entry);
                        break;
                    }
                }
            } else {
                comboVia.getSelectionModel().select(0);
            }
            // All three optional tabs are first taken out of the loaded pane and then re-added by
            // setTabPanes only for SP_WW; since add appends, they end up after the remaining tabs
            // in the order GRIB, WOD, others.
            pane.getTabs().remove(tabGRIBSettings);
            pane.getTabs().remove(tabWODSettings);
            pane.getTabs().remove(tabOthers);
            setTabPanes(pane);
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading about dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Shows the three optional tabs only when the product is SP_WW and removes them otherwise. The
     * contains checks keep repeated license changes from adding a tab twice, and removing an
     * absent tab changes nothing, so the method can run any number of times.
     */
    private void setTabPanes(TabPane pane) {
        if (AppSettings.getInstance().getProduct() == AppSettings.ProductType.SP_WW) {
            if (!pane.getTabs().contains(tabGRIBSettings)) {
                pane.getTabs().add(tabGRIBSettings);
            }
            if (!pane.getTabs().contains(tabWODSettings)) {
                pane.getTabs().add(tabWODSettings);
            }
            if (!pane.getTabs().contains(tabOthers)) {
                pane.getTabs().add(tabOthers);
            }
        } else {
            pane.getTabs().remove(tabGRIBSettings);
            pane.getTabs().remove(tabWODSettings);
            pane.getTabs().remove(tabOthers);
        }
    }

    /**
     * Reads the property's current value on each call; a null value is appended as the text null
     * by string concatenation.
     */
    private void setHeader(StringProperty headerProperty) {
        setHeaderText(bundle.getString("dlg.about.title") + " " + headerProperty.get());
    }

    /**
     * Fills the license fields from l and remembers it for getRequest. With no license the text
     * fields are blanked, the three limits come from AppSettings values and the mode shows the
     * localized SP_DEMO name. Otherwise a missing creation time, customer id or name becomes an
     * empty string, while the three limits and the product type are dereferenced directly and so
     * must be set.
     */
    private void setLicenseDetails(ResourceBundle bundle, SimpleDateFormat formatter, License l) {
        license = l;
        if (license == null) {
            validFrom.textProperty().setValue("");
            validUntil.textProperty().setValue("");
            customerId.textProperty().setValue("");
            customerName.textProperty().setValue("");
            maxSubscriptions.textProperty().setValue(new Integer(AppSettings.getInstance().getPollInterval().intValue()).toString());
            maxRequests.textProperty().setValue(new Integer(AppSettings.getInstance().getCount().intValue()).toString());
            maxFileSize.textProperty().setValue(new Integer(AppSettings.getInstance().getMaxRetries().intValue()).toString());
            // The mode text is looked up under the key prefix plus the enum constant's name, e.g.
            // application.mode.name.SP_DEMO.
            mode.textProperty().setValue(bundle.getString("application.mode.name." + AppSettings.ProductType.SP_DEMO.toString()));
        } else {
            if (license.getCreationTime() != null) {
                validFrom.textProperty().setValue(formatter.format(license.getCreationTime()));
            } else {
                validFrom.textProperty().setValue("");
            }
            if (license.getCustomerId() != null) {
                customerId.textProperty().setValue(license.getCustomerId().toString());
            } else {
                customerId.textProperty().setValue("");
            }
            if (license.getCustomerName() != null) {
                customerName.textProperty().setValue(license.getCustomerName());
            } else {
                customerName.textProperty().setValue("");
            }
            maxSubscriptions.textProperty().setValue(license.getMaxSubscriptionsNumber().toString());
            maxRequests.textProperty().setValue(license.getMaxRequestsNumber().toString());
            maxFileSize.textProperty().setValue(license.getMaxWODFileSize().toString());
            mode.textProperty().setValue(bundle.getString("application.mode.name." + license.getProductType().toString()));
        }
        // Nothing here makes these visible again, so once hidden they stay hidden for the rest of
        // this dialog's life.
        if (!AppSettings.getInstance().isMultiPoint()) {
            validUntil.setVisible(false);
            validUntilLabel.setVisible(false);
        }
    }

    /**
     * Handler referenced from the FXML layout. It sends the selected channel and a freshly built
     * status request through the controller, passing this dialog's stage.
     */
    @FXML
    private void sendCustomerData() {
        JsonObject request = getRequest();
        String version = AppSettings.getInstance().getVersion();
        controllerUtil.sendRequest(getVia(), getRequest(), null, "customerInfo", "customer info", stage);
    }

    /**
     * Maps the selected entry back to its RequestVia by comparing ordinals; an entry built from
     * EMAIL.ordinal() returns EMAIL, and null comes back if no constant matches. An item must be
     * selected, which the constructor ensures.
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

    /**
     * Builds a status message whose msgType is the MP_STATUS ordinal, with sender text, product
     * kind, variant ordinal and version. Customer and license ids are added as doubles only when a
     * license with a customer id is shown; the license id is then read without its own null check.
     */
    @Override
    public JsonObject getRequest() {

        JsonObject jo = new JsonObject();
        jo.putValue("msgType", new Integer(Request_Msg_Type.MP_STATUS.ordinal()));
        jo.putValue("sender", bundle.getString("others.sender.about.customer"));
        jo.putValue("productClass", AppSettings.getInstance().getProductKind());
        jo.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
        jo.putValue("productVersion", AppSettings.getInstance().getVersion());
        if (license != null && license.getCustomerId() != null) {
            jo.putValue("customerId", license.getCustomerId().doubleValue());
            jo.putValue("licenseId", license.getId().doubleValue());
        }
        return jo;
    }
}
