/*
 * Edits one component of a shared GeoPosition property, either latitude or longitude as chosen by
 * a constructor flag, using a whole-degree field, a minutes field and a hemisphere choice box.
 * Each editor turns its own input into a full signed decimal value by combining it with the parts
 * of the current property value it does not edit. It then checks the range with
 * GeoPosition.isWithinBounds and writes a new GeoPosition into the property. On failure it shows
 * the matching error dialog and rewrites the fields from the property. A listener on the property
 * refreshes all three controls whenever anything changes it, including this control's own writes.
 */
package de.lorveria.viewer.fx.components.control;

import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.GeoPosition.CoordinateType;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class CoordinatesField extends HBox {
    private TextField         degreeField;
    private TextField         minuteField;
    private ChoiceBox<String> direction;
    private Label             minuteSign;
    private Label             degreeSign;
    private DecimalFormat     df;
    private boolean           latitude;
    private ChangeListener    directionChangeListener;
    private ObjectProperty<GeoPosition>      coordinates;
    private ResourceBundle    bundle;
    /**
     * Both dialogs are built, but each instance only ever shows the one that matches latitude.
     */
    private AlertDlg dlgLat;
    private AlertDlg dlgLon;
    private NumberFormat nf;
    private String north;
    private String south;
    private String west;
    private String east;

    public CoordinatesField(final ResourceBundle bundle,
                            final URL confURL,
                            final Image icon,
                            final boolean latitude,
                            final ObjectProperty<GeoPosition> coords,
                            final Stage appStage) {
        super();
        this.bundle = bundle;
        this.latitude = latitude;
        this.coordinates = coords;
        this.dlgLat =
            new AlertDlg(Alert.AlertType.ERROR,
                bundle,
                confURL,
                icon,
                bundle.getString("table.wp.alert.latitude.title"),
                bundle.getString("table.wp.alert.latitude.header"),
                bundle.getString("table.wp.alert.latitude.content"),
                appStage);
        this.dlgLon =
            new AlertDlg(Alert.AlertType.ERROR,
                bundle,
                confURL,
                icon,
                bundle.getString("table.wp.alert.longitude.title"),
                bundle.getString("table.wp.alert.longitude.header"),
                bundle.getString("table.wp.alert.longitude.content"),
                appStage);
        this.nf = NumberFormat.getNumberInstance(bundle.getLocale());
        // nf and df refer to the same object, so the minutes pattern applied here also governs the
        // parsing in fromDegree and fromMinute. The cast needs the locale's number instance to be
        // a DecimalFormat.
        this.df = (DecimalFormat) nf;
        df.applyPattern(bundle.getString("others.minutes.pattern"));

        degreeSign = new Label(bundle.getString("others.degree"));
        degreeSign.setMinWidth(10);
        degreeSign.setAlignment(Pos.CENTER);

        minuteSign = new Label(bundle.getString("others.minutes"));
        minuteSign.setMinWidth(10);
        minuteSign.setAlignment(Pos.CENTER);

        direction = new ChoiceBox<String>();
        north = new String(bundle.getString("others.north"));
        south = new String(bundle.getString("others.south"));
        west = new String(bundle.getString("others.west"));
        east = new String(bundle.getString("others.east"));
        ArrayList<String> choices = new ArrayList<String>();
        // A latitude field offers north/south, and a longitude field offers west/east.
        if (latitude) {
            choices.add(north);
            choices.add(south);
        } else {
            choices.add(west);
            choices.add(east);
        }
        ObservableList<String> items = FXCollections.observableArrayList(choices);
        direction.setItems(items);

        // This is attached before updateFields makes the first selection, so that selection
        // already passes through ChangedDirection and writes the same value back into the
        // property.
        directionChangeListener = new ChangedDirection();
        // Bind changed value listener to ChoiceBox value
        direction.getSelectionModel().selectedItemProperty().addListener(directionChangeListener);

        degreeField = new TextField();
        degreeField.setAlignment(Pos.CENTER_RIGHT);
        degreeField.setPrefWidth(50);
        degreeField.setOnAction(new EditedDegree());
        // Focus loss commits the field exactly as Enter would.
        setLoseFocusListener(degreeField);

        minuteField = new TextField();
        minuteField.setAlignment(Pos.CENTER_RIGHT);
        minuteField.setPrefWidth(50);
        minuteField.setOnAction(new EditedMinute());
        setLoseFocusListener(minuteField);

        // Runs before the property listener below exists, so the first fill does not recurse
        // through it.
        updateFields();

        getChildren().add(degreeField);
        getChildren().add(degreeSign);
        getChildren().add(minuteField);
        getChildren().add(minuteSign);
        getChildren().add(direction);
        setAlignment(Pos.CENTER);

        // update if model is changed by other components
        this.coordinates.addListener((observable, oldValue, newValue) -> updateFields());
    }

    private void setLoseFocusListener(TextField field) {
        field.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Replays the field's onAction handler, so it needs setOnAction to be called
                // before the field can lose focus, as the constructor does.
                field.getOnAction().handle(new ActionEvent());
            }
        });
    }

    /**
     * A value of zero selects north or east. Selecting a different direction fires
     * ChangedDirection, which keeps the magnitude, so the sign chosen here is written back
     * unchanged.
     */
    private void updateFields() {
        double cVal = 0.0d;
        if (latitude) {
            if (coordinates.get().getLatitude() >= 0.0d) {
                direction.getSelectionModel().select(north);
            } else {
                direction.getSelectionModel().select(south);
            }
            cVal = coordinates.get().getLatitude();
        } else {
            if (coordinates.get().getLongitude() >= 0.0d) {
                direction.getSelectionModel().select(east);
            } else {
                direction.getSelectionModel().select(west);
            }
            cVal = coordinates.get().getLongitude();
        }

        int degree = (int) Math.floor(Math.abs(cVal));
        // Minutes are rounded to tenths. For example, -12.345 gives degree 12, then -0.345 times
        // 600 is -207, whose absolute value 207 divided by 10 is 20.7, so the fields show 12 and
        // 20.7.
        double minutes = (int) Math.abs(Math.round((cVal - Math.signum(cVal) * degree) * 60 * 10)) / 10.0;
        degreeField.setText(new Integer(degree).toString());
        minuteField.setText(df.format(minutes));
    }

    /**
     * Replaces only the whole degrees and keeps the current fraction and hemisphere, because the
     * typed sign is dropped by abs. For example, with a current value of -12.5 and the text 15,
     * the fraction is 0.5 and the result is -15.5. Any exception, such as a parse failure, ends in
     * the alert and a null result.
     */
    private Double fromDegree(final String text) {
        try {

            // degree only
            double deg = Math.floor(Math.abs(nf.parse(text).doubleValue()));

            double min = 0;
            double cVal = 0.0d;
            if (latitude) {
                cVal = coordinates.get().getLatitude();
            } else {
                cVal = coordinates.get().getLongitude();
            }
            // A value of zero counts as positive, so it stays in the north/east hemisphere.
            double sign = Math.signum(cVal) < 0.0d ? -1 : 1;
            min = sign * cVal - Math.floor(Math.abs(cVal));
            cVal = sign * (deg + min);

            // GeoPosition takes longitude first, then latitude, so the candidate goes into the
            // slot this field edits and the other is zero for the bounds check only.
            final GeoPosition model;
            if (latitude) {
                model = new GeoPosition(0, cVal, CoordinateType.LATLON);
            } else {
                model = new GeoPosition(cVal, 0, CoordinateType.LATLON);
            }
            if (model.isWithinBounds()) {
                return cVal;
            }
        } catch (Exception e) {
            // nothing to do
        }
        showAlert();
        return null;
    }

    /**
     * Keeps the whole degrees and the sign, and replaces the fraction with the typed minutes
     * divided by 60. For example, 30 on 12.x gives 12.5, and 90 gives 13.5, so 60 or more spills
     * into the degrees and is limited only by the bounds check.
     */
    private Double fromMinute(final String text) {
        try {
            // minutes only
            double min = Math.abs(nf.parse(text).doubleValue() / 60.0d);

            double deg = 0;
            double cVal = 0.0d;
            if (latitude) {
                cVal = coordinates.get().getLatitude();
            } else {
                cVal = coordinates.get().getLongitude();
            }
            deg = Math.floor(Math.abs(cVal));
            double sign = Math.signum(cVal) < 0.0d ? -1 : 1;
            cVal = sign * (deg + min);

            final GeoPosition model;
            if (latitude) {
                model = new GeoPosition(0, cVal, CoordinateType.LATLON);
            } else {
                model = new GeoPosition(cVal, 0, CoordinateType.LATLON);
            }
            if (model.isWithinBounds()) {
                return cVal;
            }
        } catch (Exception e) {
            // nothing to do.
        }
        showAlert();
        return null;
    }

    /**
     * Keeps the magnitude and sets only the sign. South or west, matched ignoring case, makes it
     * negative, and any other text makes it positive.
     */
    private Double fromDirection(final String text) {
        try {
            final String south = new String(bundle.getString("others.south"));
            final String west = new String(bundle.getString("others.west"));

            double val = 0.0d;
            if (latitude) {
                val = coordinates.get().getLatitude();
            } else {
                val = coordinates.get().getLongitude();
            }
            if (text != null && (text.equalsIgnoreCase(south) || text.equalsIgnoreCase(west))) {
                val = -Math.abs(val);
            } else {
                val = Math.abs(val);
            }

            final GeoPosition model;
            if (latitude) {
                model = new GeoPosition(0, val, CoordinateType.LATLON);
            } else {
                model = new GeoPosition(val, 0, CoordinateType.LATLON);
            }
            if (model.isWithinBounds()) {
                return val;
            }

        } catch (Exception e) {
            // nothing to do
        }
        showAlert();
        return null;
    }

    /**
     * showAndWait blocks until the dialog is closed, and the calling handler then restores the
     * fields.
     */
    private void showAlert() {
        if (latitude) {
            dlgLat.showAndWait();
        } else {
            dlgLon.showAndWait();

        }
    }

    /**
     * Builds a new GeoPosition that changes only this component and keeps the other component and
     * the kind. Setting it notifies every listener of the property, including this control's
     * updateFields.
     */
    private void setCoordinates(final Double value) {
        if (latitude) {
            coordinates.set(new GeoPosition(coordinates.get().getLongitude(), value, coordinates.get().getKind()));
        } else {
            coordinates.set(new GeoPosition(value, coordinates.get().getLatitude(), coordinates.get().getKind()));
        }
    }

    public final class EditedMinute implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent t) {

            // minutes only
            final Double value = fromMinute(minuteField.getText());
            // On a null result the fields are refilled from the property, which discards the
            // rejected text.
            if (value != null) {
                setCoordinates(value);
            } else {
                updateFields();
            }

        }

    }

    private final class EditedDegree implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent t) {
            final Double value = fromDegree(degreeField.getText());
            if (value != null) {
                setCoordinates(value);
            } else {
                updateFields();
            }
        }
    }

    private final class ChangedDirection implements ChangeListener {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            // A null value arrives when the selection is cleared and is ignored.
            if (newValue != null) {
                final Double value = fromDirection((String) newValue);
                if (value != null) {
                    setCoordinates(value);
                } else {
                    updateFields();
                }
            }
        }
    }
}
