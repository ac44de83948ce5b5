/*
 * Shows a read-only text report about a voyage or a point. Whether the object is a Voyage picks
 * the bundle keys for the title, header and help. The dialog content is loaded from InfoBox.fxml
 * with this instance as controller, and ReportGenerator's output is appended to the injected text
 * area.
 */
package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.report.ReportGenerator;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class InfoBox extends BaseDialog {


    /**
     * This field is filled by FXMLLoader during load and stays null until then.
     */
    @FXML
    private TextArea infoArea;

    public InfoBox(ResourceBundle bundle, URL stylesheets, WeatherFormatter weatherFormatter, Image icon,
                   Image helpIcon, Object object, JsonObject jsonObject, Stage primaryStage) {
        super(primaryStage, bundle, stylesheets, icon, helpIcon);

        // The only button is the button.done button, carrying OK_DONE.
        ButtonType done = new ButtonType(bundle.getString("button.done"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(done);
        // A Voyage selects keys such as dlg.infobox.title.route. Any other object, including null,
        // selects the .point keys.
        String appendix = ".point";
        if ((object instanceof Voyage)) {
            appendix = ".route";
        }
        setTitle(bundle.getString("dlg.infobox.title" + appendix));
        setHeaderText(bundle.getString("dlg.infobox.header" + appendix));
        setHelp(bundle.getString("dlg.infobox.help" + appendix));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        // The controller is set before load so that the loader injects infoArea into this
        // instance.
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("InfoBox.fxml"));
        try {
            GridPane pane = fxmlLoader.load();
            getDialogPane().setContent(pane);

            // The report is appended only after a successful load. Any exception from loading or
            // from the report is logged, and the dialog then shows without that content.
            infoArea.appendText(new ReportGenerator(bundle, weatherFormatter, object, jsonObject).getReport());

        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading info box: " +
                    e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }

    }

}
