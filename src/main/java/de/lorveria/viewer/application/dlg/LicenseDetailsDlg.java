/*
 * Shows the main values of one license in a dialog with a single OK button. The constructor loads
 * LicenseDetailsDlg.fxml with itself as controller and then fills the product id, the customer
 * data, the three limits and the product type. setWarning can add a warning text afterwards.
 */
package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Shows an synopsis of the main license parameters
 */
public class LicenseDetailsDlg extends BaseDialog {

    @FXML
    private TextField validFrom;
    @FXML
    private TextField validUntil;
    @FXML
    private TextField mode;
    @FXML
    private TextField maxSubscriptions;
    @FXML
    private TextField maxRequests;
    @FXML
    private TextField productId;
    @FXML
    private TextField maxFileSize;
    @FXML
    private TextField warning;
    @FXML
    private TextField customerId;
    @FXML
    private TextField customerName;

    /**
     * The license must be non-null: its product id is read first, and an exception there is only
     * logged by the catch, leaving the fields empty.
     */
    public LicenseDetailsDlg(ResourceBundle bundle, URL baseUrl, SimpleDateFormat formatter, License license, Image logo,
                      Image icon, Stage stage) {
        super(stage, bundle, baseUrl, logo, icon);

        ButtonType ok = new ButtonType(bundle.getString("button.ok"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(ok);

        setTitle(bundle.getString("dlg.license.details.title"));
        setHeaderText(bundle.getString("dlg.license.details.title"));
        setHelp(bundle.getString("dlg.license.details.help"));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        URL location = getClass().getResource("LicenseDetailsDlg.fxml");
        fxmlLoader.setLocation(location);

        try {
            VBox panel = fxmlLoader.load();
            getDialogPane().setContent(panel);

            productId.textProperty().setValue(license.getProductId());
            // Customer id and name may be missing and then show as empty text, while the limits
            // and the product type are dereferenced directly.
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
            // The mode shows the enum constant's own name, not a localized text.
            mode.textProperty().setValue(license.getProductType().toString());

        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading license details dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Works only after a successful load; if loading failed, the warning field was never injected
     * and is null.
     */
    public void setWarning(String warn) {
        warning.setText(warn);
    }
}
