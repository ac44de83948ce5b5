/*
 * Edits one coordinate of a Waypoint row as whole degrees, decimal minutes and a hemisphere
 * choice, all shown together in the cell's graphic. updateItem splits the stored value into the
 * three inputs with the hemisphere listener detached. Each input writes back through the same
 * steps: parse with its format, compare with the stored value at seven decimals, then put the
 * table into editing on this cell and commit. Leaving a text field, pressing Enter or Tab in it,
 * or picking another hemisphere commits, and Escape in a text field cancels. Space on the cell and
 * Tab inside the editor move focus between the inputs, deferred with Platform.runLater.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.format.DecimalCoordinateFormat;
import de.lorveria.viewer.common.format.DegreeMinuteFormat;
import de.lorveria.viewer.common.format.HemisphereFormat;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.model.Waypoint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

/**
 * T is the table's row type, but every handler casts the row item to Waypoint, so the rows must
 * hold Waypoint objects.
 */
public class CoordinateEditCell<T> extends TableCell<T, Double> {
    private TextField degreesField;
    private TextField minutesField;
    private ChoiceBox<String> hemisphereChoice;
    private Label minutesLabel;
    private Label degreesLabel;
    private HBox editorBox;
    /**
     * Formats only the minutes text, using the locale's symbols and the pattern read from the
     * resource bundle.
     */
    private DecimalFormat coordinateFormat;
    /**
     * Decides which hemisphere label pair is offered and whether handlers read getLat or getLon
     * from the row.
     */
    private boolean isLatitude;
    /**
     * Kept as a field so updateItem can detach it while it sets the hemisphere from the stored
     * value, which would otherwise commit that value back.
     */
    private ChangeListener selectionListener;

    /**
     * decimalFormat parses the degrees field, degreeMinuteFormat the minutes field and
     * hemisphereFormat the chosen label; alert is shown when degree or minute text cannot be
     * parsed. The bundle must hold every key read below, or getString throws
     * MissingResourceException.
     */
    public CoordinateEditCell(DecimalCoordinateFormat decimalFormat, DegreeMinuteFormat degreeMinuteFormat, HemisphereFormat hemisphereFormat, boolean latitude, ResourceBundle resourceBundle, Locale locale, AlertDlg alert) {
        this.isLatitude = latitude;
        // Casting to DecimalFormat lets applyPattern replace the locale's pattern while the
        // locale's decimal symbols stay in place.
        this.coordinateFormat = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        this.coordinateFormat.applyPattern(resourceBundle.getString("others.minutes.pattern"));
        this.degreesLabel = new Label(resourceBundle.getString("others.degree"));
        this.degreesLabel.setMinWidth(10);
        this.degreesLabel.setAlignment(Pos.CENTER);
        this.minutesLabel = new Label(resourceBundle.getString("others.minutes"));
        this.minutesLabel.setMinWidth(10);
        this.minutesLabel.setAlignment(Pos.CENTER);
        this.hemisphereChoice = new ChoiceBox();
        String north = new String(resourceBundle.getString("others.north"));
        String south = new String(resourceBundle.getString("others.south"));
        String west = new String(resourceBundle.getString("others.west"));
        String east = new String(resourceBundle.getString("others.east"));
        ArrayList<String> hemispheres = new ArrayList();
        // Positions matter: updateItem picks index 0 or 1 by sign, so latitude gets north first
        // and south second, longitude west first and east second.
        if (latitude) {
            hemispheres.add(north);
            hemispheres.add(south);
        } else {
            hemispheres.add(west);
            hemispheres.add(east);
        }

        ObservableList hemisphereList = FXCollections.observableArrayList(hemispheres);
        this.hemisphereChoice.setItems(hemisphereList);
        // The listener is attached only after this first selection, so this selection commits
        // nothing.
        this.hemisphereChoice.getSelectionModel().select(0);
        this.selectionListener = new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                Double sign;
                if (latitude) {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLat();
                } else {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLon();
                }

                // A null selection commits nothing. Otherwise the format turns the label into a
                // coordinate, with the stored coordinate as its default value, and a commit
                // follows only when the result differs from the cell's item after rounding to
                // seven decimals.
                if (newValue != null) {
                    hemisphereFormat.setDefaultValue(sign);
                    Double value = hemisphereFormat.parse((String)newValue);
                    if (CoordinateEditCell.this.roundCoordinate(value) != CoordinateEditCell.this.roundCoordinate(CoordinateEditCell.this.getItem())) {
                        // commitEdit acts only while the cell is editing, so edit first puts the
                        // table into editing on this row and column; requestFocus then returns
                        // focus to the cell.
                        CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                        CoordinateEditCell.this.commitEdit(value);
                        CoordinateEditCell.this.requestFocus();
                    }
                }

            }
        };
        this.hemisphereChoice.getSelectionModel().selectedItemProperty().addListener(this.selectionListener);
        this.degreesField = new TextField();
        this.degreesField.setAlignment(Pos.CENTER_RIGHT);
        this.degreesField.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                Double sign;
                if (latitude) {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLat();
                } else {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLon();
                }

                decimalFormat.setDefaultValue(sign);
                Double parsed = decimalFormat.parse(CoordinateEditCell.this.degreesField.getText());
                // A null parse result marks text the format cannot read; a value equal at seven
                // decimals commits nothing.
                if (parsed != null) {
                    if (CoordinateEditCell.this.roundCoordinate(parsed) != CoordinateEditCell.this.roundCoordinate(CoordinateEditCell.this.getItem())) {
                        CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                        CoordinateEditCell.this.commitEdit(parsed);
                        CoordinateEditCell.this.requestFocus();
                    } else if (event.getSource() == CoordinateEditCell.this.degreesField) {
                        CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                        CoordinateEditCell.this.cancelEdit();
                        CoordinateEditCell.this.requestFocus();
                    }
                } else {
                    // Any exception from showing the alert is ignored so the reset still runs;
                    // updateItem with the stored coordinate rewrites all three inputs and drops
                    // the unreadable text.
                    try {
                        alert.showAndWait();
                    } catch (Exception exc) {
                    }

                    CoordinateEditCell.this.updateItem(sign, false);
                }

            }
        });
        this.minutesField = new TextField();
        this.minutesField.setAlignment(Pos.CENTER_RIGHT);
        this.minutesField.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                Double sign;
                if (latitude) {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLat();
                } else {
                    sign = ((Waypoint)CoordinateEditCell.this.getTableRow().getItem()).getLon();
                }

                // Mirrors the degrees handler: parse, compare at seven decimals, then commit,
                // cancel on an unchanged Enter, or alert and reset on a null result.
                degreeMinuteFormat.setDefaultValue(sign);
                Double value = degreeMinuteFormat.parse(CoordinateEditCell.this.minutesField.getText());
                if (value != null) {
                    if (CoordinateEditCell.this.roundCoordinate(value) != CoordinateEditCell.this.roundCoordinate(CoordinateEditCell.this.getItem())) {
                        CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                        CoordinateEditCell.this.commitEdit(value);
                        CoordinateEditCell.this.requestFocus();
                    } else if (event.getSource() == CoordinateEditCell.this.minutesField) {
                        CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                        CoordinateEditCell.this.cancelEdit();
                        CoordinateEditCell.this.requestFocus();
                    }
                } else {
                    try {
                        alert.showAndWait();
                    } catch (Exception exc) {
                    }

                    CoordinateEditCell.this.updateItem(sign, false);
                }

            }
        });
        // The inputs sit in the order degrees, minutes, hemisphere, and the Tab handlers below
        // cycle focus in that order.
        this.editorBox = new HBox();
        this.editorBox.getChildren().add(this.degreesField);
        this.editorBox.getChildren().add(this.degreesLabel);
        this.editorBox.getChildren().add(this.minutesField);
        this.editorBox.getChildren().add(this.minutesLabel);
        this.editorBox.getChildren().add(this.hemisphereChoice);
        this.editorBox.setAlignment(Pos.CENTER);
        this.setGraphic(this.editorBox);
        this.setAlignment(Pos.CENTER);
        // Space on the focused cell itself is consumed and moves focus into the degrees field;
        // runLater defers the focus change until this key event has finished.
        this.setOnKeyPressed(new EventHandler() {
            public void handle(Event event) {
                if (((KeyEvent)event).getCode() == KeyCode.SPACE) {
                    if (CoordinateEditCell.this.isFocused()) {
                        event.consume();
                        Platform.runLater(new Runnable() {
                            public void run() {
                                CoordinateEditCell.this.degreesField.requestFocus();
                            }
                        });
                    }
                }

            }
        });
        // Tab is consumed and focus is moved by hand: forward wraps from the hemisphere choice to
        // degrees, Shift+Tab goes back to minutes.
        this.hemisphereChoice.setOnKeyPressed(new EventHandler() {
            public void handle(Event event) {
                final KeyEvent keyEvent = (KeyEvent)event;
                if (keyEvent.getCode() == KeyCode.TAB) {
                    event.consume();
                    Platform.runLater(new Runnable() {
                        public void run() {
                            if (keyEvent.isShiftDown()) {
                                CoordinateEditCell.this.minutesField.requestFocus();
                            } else {
                                CoordinateEditCell.this.degreesField.requestFocus();
                            }
                        }
                    });
                }

            }
        });
        // Losing focus runs the same action handler, so clicking elsewhere commits or resets the
        // degrees text as Enter does, but never cancels editing.
        this.degreesField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean focused) -> {
            if(!focused) {
                degreesField.getOnAction().handle(new ActionEvent());
            }
        });
        this.degreesField.setOnKeyPressed(new EventHandler() {
            public void handle(Event event) {
                final KeyEvent keyEvent = (KeyEvent)event;
                if (keyEvent.getCode() == KeyCode.TAB) {
                    event.consume();
                    // The action runs before focus moves, so the value is committed first; the
                    // deferred focus change then fires the focus-lost listener, which runs the
                    // handler again on the same text.
                    CoordinateEditCell.this.degreesField.getOnAction().handle(new ActionEvent());
                    Platform.runLater(new Runnable() {
                        public void run() {
                            if (keyEvent.isShiftDown()) {
                                CoordinateEditCell.this.hemisphereChoice.requestFocus();
                            } else {
                                CoordinateEditCell.this.minutesField.requestFocus();
                            }
                        }
                    });
                } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    // Escape puts the cell into editing and cancels it straight away, leaving the
                    // edit state, and focus returns to the cell.
                    CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                    CoordinateEditCell.this.cancelEdit();
                    CoordinateEditCell.this.requestFocus();
                }

            }
        });
        this.minutesField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean focused) -> {
            if(!focused) {
                minutesField.getOnAction().handle(new ActionEvent());
            }
        });
        this.minutesField.setOnKeyPressed(new EventHandler() {
            public void handle(Event event) {
                final KeyEvent keyEvent = (KeyEvent)event;
                // From minutes, Tab goes forward to the hemisphere choice and Shift+Tab back to
                // degrees, with the value committed before focus moves.
                if (keyEvent.getCode() == KeyCode.TAB) {
                    event.consume();
                    CoordinateEditCell.this.minutesField.getOnAction().handle(new ActionEvent());
                    Platform.runLater(new Runnable() {
                        public void run() {
                            if (keyEvent.isShiftDown()) {
                                CoordinateEditCell.this.degreesField.requestFocus();
                            } else {
                                CoordinateEditCell.this.hemisphereChoice.requestFocus();
                            }
                        }
                    });
                } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    CoordinateEditCell.this.getTableView().edit(CoordinateEditCell.this.getTableRow().getIndex(), CoordinateEditCell.this.getTableColumn());
                    CoordinateEditCell.this.cancelEdit();
                    CoordinateEditCell.this.requestFocus();
                }

            }
        });
        // When the cell gains focus while none of its three inputs holds it, focus is requested
        // for the cell once more.
        this.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean focused) -> {
            if(focused) {
                if(!degreesField.isFocused() && !minutesField.isFocused() && !hemisphereChoice.isFocused()) {
                    requestFocus();
                }
            }
        });
    }

    /**
     * An empty row shows neither text nor editor, a row with a null value shows the text ---, and
     * only a non-null value gets the editor as its graphic.
     */
    @Override
    public void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        HBox contentBox = null;
        if (!empty) {
            if (item != null) {
                // The value is rounded first, and degrees come from its absolute value, so the
                // sign is carried by the hemisphere choice alone.
                double sign = this.roundCoordinate(item);
                int degrees = (int)Math.floor(Math.abs(sign));
                // Minutes are kept to tenths: the fraction times 600, rounded, then divided by 10.
                // Example: -12.5083 gives 12 degrees; 0.5083 * 600 = 304.98, which rounds to 305,
                // giving 30.5 minutes. They are capped at 59.9, as the degree and minute fields are
                // parsed back onto the stored whole degrees: 10.99999 shows 10 degrees 59.9 minutes.
                double minutes = (double)Math.min(599, (int)Math.abs(Math.round((sign - Math.signum(sign) * (double)degrees) * 600.0))) / 10.0D;
                this.degreesField.setText((new Integer(degrees)).toString());
                this.minutesField.setText(this.coordinateFormat.format(minutes));
                // The listener is detached while the hemisphere is set from the value, so this
                // selection commits nothing, and it is reattached right after.
                this.hemisphereChoice.getSelectionModel().selectedItemProperty().removeListener(this.selectionListener);
                // Only values above zero pick north or east; zero and negative values pick south
                // or west, so 0.0 in a latitude column shows the south label.
                if (item > 0.0D) {
                    if (this.isLatitude) {
                        this.hemisphereChoice.getSelectionModel().select(0);
                    } else {
                        this.hemisphereChoice.getSelectionModel().select(1);
                    }
                } else if (this.isLatitude) {
                    this.hemisphereChoice.getSelectionModel().select(1);
                } else {
                    this.hemisphereChoice.getSelectionModel().select(0);
                }

                this.hemisphereChoice.getSelectionModel().selectedItemProperty().addListener(this.selectionListener);
                contentBox = this.editorBox;
                this.textProperty().set(null);
            } else {
                this.textProperty().set("---");
            }
        } else {
            this.textProperty().set(null);
        }

        // The graphic is replaced only when it changes; contentBox stays null for empty rows and
        // null values, which removes the editor.
        if (this.getGraphic() != contentBox) {
            this.setGraphic(contentBox);
        }

    }

    /**
     * Rounds the coordinate value to seven decimal places.
     */
    protected double roundCoordinate(double value) {
        // 12.345678949 scales to 123456789.49, rounds to 123456789 and comes back as 12.3456789;
        // the handlers compare through this, so differences below half of the seventh decimal
        // count as no change.
        return (double)Math.round(value * 10000000.0D) / 10000000.0D;
    }
}
