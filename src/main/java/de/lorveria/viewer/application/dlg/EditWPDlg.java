/*
 * Lets the user edit a waypoint's name, coordinates and idle time in a dialog with OK and cancel
 * buttons. The constructor loads EditWPDlg.fxml, copies the waypoint position into a property
 * shared by a latitude and a longitude coordinate field, and adds a period spinner for the idle
 * time. After the dialog closes, resultIsOk tells whether OK was pressed. getWP then validates the
 * spinner and builds a new waypoint from the edited values; the waypoint passed in is only read.
 */
package de.lorveria.viewer.application.dlg;

import de.lorveria.viewer.common.geo.GeoConstants;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.components.control.CoordinatesField;
import de.lorveria.viewer.fx.components.control.PeriodSpinner;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class EditWPDlg extends BaseDialog {
    @FXML
    GridPane grid;
    @FXML
    TextField name;

    private CoordinatesField latField;
    private CoordinatesField lonField;

    /**
     * Position edited by both coordinate fields; getWP reads the final value from it.
     */
    private SimpleObjectProperty<GeoPosition> cProperty;

    /**
     * Locale number format with the bundle's hours pattern, used by getWP to check the spinner
     * text.
     */
    private DecimalFormat df;
    private PeriodSpinner periodSpinner;

    /**
     * Creates a new edit waypoint dialog
     *
     * @param bundle Language information
     * @param baseUrl   For loading fxml
     * @param logo  Logo
     * @param icon  Icon
     * @param wp Waypoint to edit
     * @param voyage Current voyage
     * @param header Text of header field
     * @param stage  Our main stage
     */
    public EditWPDlg(ResourceBundle bundle, URL baseUrl, Image logo, Image icon, Waypoint wp, Voyage voyage, String header, Stage stage,boolean editable) {
        super(stage, bundle, baseUrl, logo, icon);

        ButtonType ok = new ButtonType(bundle.getString("button.ok"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(bundle.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(ok, cancel);

        setTitle(bundle.getString("dlg.waypoint.edit.title"));
        // A null header falls back to the default header text from the bundle.
        if (header == null)
            setHeaderText(bundle.getString("dlg.waypoint.edit.header"));
        else
            setHeaderText(header);
        setHelp(bundle.getString("dlg.waypoint.edit.help"));

        df = (DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale());
        df.applyPattern(bundle.getString("others.hours.pattern"));

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        URL location = getClass().getResource("EditWPDlg.fxml");
        fxmlLoader.setLocation(location);

        try {
            VBox panel = fxmlLoader.load();
            getDialogPane().setContent(panel);

            name.setText(wp.getName());

            // Creates coordinate Fields
            cProperty = new SimpleObjectProperty<>();
            cProperty.set(new GeoPosition(wp.getCoordinate().getLongitude(), wp.getCoordinate().getLatitude(),
                    wp.getCoordinate().getKind()));
            // The boolean selects the axis, true for the latitude field and false for longitude;
            // both write to the same property.
            latField = new CoordinatesField(bundle, baseUrl, logo, true, cProperty, stage);
            lonField = new CoordinatesField(bundle, baseUrl, logo, false, cProperty, stage);

            latField.setAlignment(Pos.CENTER_LEFT);
            lonField.setAlignment(Pos.CENTER_LEFT);

            // Arguments are column, row, column span and row span: latitude in row 1 and longitude
            // in row 2 span two columns, the spinner in row 3 spans one.
            grid.add(latField, 1, 1, 2, 1);
            grid.add(lonField, 1, 2, 2, 1);

            // Creates a period spinner field
            periodSpinner = new PeriodSpinner();
            periodSpinner.setEditable(true);
            periodSpinner.setPrefWidth(75);
            grid.add(periodSpinner, 1, 3, 1, 1);

            // A missing idle time starts the spinner at zero.
            if (wp.getIdleTime() != null) {
                periodSpinner.set(wp.getIdleTime());
            } else {
                periodSpinner.set(0.0);
            }

        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading waypoint dialog: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
        }
    }

    /**
     * Expects a present button; Optional.get throws NoSuchElementException when it is empty.
     */
    @Override
    public boolean resultIsOk(Optional<ButtonType> obj) {
        return obj.get().getButtonData() == ButtonBar.ButtonData.OK_DONE;
    }

    /**
     * Checks the spinner value as a double using df. On success it returns a new waypoint built
     * from the shared position, with the entered name, leg type GC and an idle time of at least
     * zero: -1.5 or null becomes 0.0, and 2.0 stays 2.0. On failure it shows an error alert, waits
     * for it to close and returns null, so callers must handle null.
     */
    public Waypoint getWP() {

        Boolean ok = checkInput(periodSpinner, CheckMode.IS_DOUBLE, null, null, df);

        if (ok) {
            Waypoint wp = new Waypoint(cProperty.get());
            wp.setName(name.getText());
            wp.setLegType(GeoConstants.RouteType.GC);
            Double d = periodSpinner.getValue();
            if (d != null && d > 0.0) {
                wp.setIdleTime(d);
            } else {
                wp.setIdleTime(0.0);
            }
            return wp;
        } else {
            new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon, "Waypoint Error",
                    "Error in waypoint data", "Please correct waypoint data.", stage).showAndWait();
        }
        return null;
    }
}
