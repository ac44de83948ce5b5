package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.application.panes.VoyageSettingsPane;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Voyage;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * This dialog displays finish results of a route
 */
public class VoyageFinishDlg extends BaseDialog {
    @FXML
    GridPane grid;

    private VoyageSettingsPane voyagePane;

    /**
     * Create the voyage finish dialog
     * 
     * @param bundle Root resource bundle
     * @param dateFormatter Date formatter for the date display
     * @param url Style sheet used
     * @param stage Parent stage
     * @param dialogIcon Dialog icon
     * @param headerGraphic Header image
     * @param speedProfiles Speed profiles to use for calculation
     * @param consumptionProfiles Consumption profiles to use for calculation
     * @param voyageToCalulate A voyage with initial values
     */
    public VoyageFinishDlg(ResourceBundle bundle, SimpleDateFormat dateFormatter, URL url, Stage stage,
            Image dialogIcon, Image headerGraphic, ObservableList<SpeedProfile> speedProfiles,
            ObservableList<ConsumptionProfile> consumptionProfiles, Voyage voyageToCalulate) {
        super(stage, bundle, url, dialogIcon, headerGraphic);
        final ButtonType buttonTypeOk = new ButtonType(bundle.getString("button.ok"), ButtonBar.ButtonData.OK_DONE);
        final ButtonType buttonTypeCancel = new ButtonType(bundle.getString("button.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(buttonTypeOk, buttonTypeCancel);
        setTitle(bundle.getString("dlg.voyage.finish.title"));
        setHeaderText(bundle.getString("dlg.voyage.finish.header"));
        setHelp(bundle.getString("dlg.voyage.finish.help"));
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(this.getClass().getResource("VoyageFinishDlg.fxml"));

        try {
            VBox pane = fxmlLoader.load();
            getDialogPane().setContent(pane);
            // Embed the voyage settings pane in the dialog grid
            voyagePane = new VoyageSettingsPane(bundle, dateFormatter, url, stage, dialogIcon, headerGraphic,
                    speedProfiles, consumptionProfiles, voyageToCalulate, true);
            // The pane is added only after the FXML load has injected grid.
            grid.getChildren().add(voyagePane.getPane());
        } catch (Exception ex) {
            LogDispatcher.getInstance().log("Error loading voyage finish dialog: " + ex.getMessage(),
                    LogDispatcher.LogLevel.ERROR);
        }
    }

    @Override
    public boolean resultIsOk(Optional<ButtonType> result) {
        // Only OK_DONE counts as accepted; Cancel gives false. Expects a present result, since
        // get() throws on an empty Optional.
        return result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE;
    }

    /**
     * Update the voyage data from the edit fields
     */
    public void updateVoyageData() {
        // The guard covers a failed load, where no pane exists.
        if (voyagePane != null) {
            // Copies the edit field contents into the voyage held by the pane.
            voyagePane.updateVoyageData();
        }
    }

    /**
     * Set the voyage instance to use in the pane. The values displayed are kept, so
     * updateVoyageData writes them into this voyage.
     * 
     * @param voyage
     */
    public void setVoyage(Voyage voyage) {
        voyagePane.setVoyage(voyage);
    }
}
