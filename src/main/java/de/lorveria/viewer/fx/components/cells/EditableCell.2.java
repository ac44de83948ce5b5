package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.format.TimestampFormat;
import de.lorveria.viewer.common.format.ValueFormat;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Waypoint;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Editierbare Zellen für die Tabelle.
 *
 * @param <T> Typ der Tabellenzeile.
 * @param <S> Typ des Zellwerts.
 */
public class EditableCell<T, S> extends TableCell<T, S> {
    /**
     * Formats the item for display and parses the editor text on commit. It is called for every
     * non-null item, so it must not be null.
     */
    private ValueFormat<S> converter = null;
    /** Der Editor. */
    protected TextField editor;

    /**
     * Must hold its final value before initEditor runs, because initEditor copies it into the
     * editor. The Pos constructor therefore assigns it first.
     */
    private Pos alignment = Pos.CENTER_RIGHT;

    private Function<Waypoint, Boolean> waypointEditableFilter = null;
    private Function<SpeedProfile, Boolean> speedProfileEditableFilter = null;
    private Function<ConsumptionProfile, Boolean> consumptionProfileEditableFilter = null;
    // Für Zusatzinfo.
    private AlertDlg alertDialog;
    // Eingabe abgewiesen?
    private boolean rejected = false;

    /**
     * @param pConverter Der Wandler.
     */
    public EditableCell(ValueFormat<S> pConverter) {
        converter = pConverter;
        initEditor();
    }

    /**
     * @param pConverter Der Wandler.
     * @param pEditablePredicate Was nicht editiert werden darf, muss disabled sein.
     */
    public EditableCell(ValueFormat<S> pConverter, Function<Waypoint, Boolean> pEditablePredicate) {
        converter = pConverter;
        waypointEditableFilter = pEditablePredicate;
        initEditor();
    }

    /**
     * @param pConverter Der Wandler.
     * @param pEditablePredicate Was nicht editiert werden darf, muss disabled sein.
     * @param pAlertDialog Für die Infos, dass die Eingabe nicht erlaubt ist.
     */
    public EditableCell(ValueFormat<S> pConverter, Function<Waypoint, Boolean> pEditablePredicate, AlertDlg pAlertDialog) {
        converter = pConverter;
        waypointEditableFilter = pEditablePredicate;
        alertDialog = pAlertDialog;
        initEditor();
    }

    /**
     * @param pConverter Der Wandler.
     * @param pAlignment Wie wird das Editierfeld ausgerichtet?
     */
    public EditableCell(ValueFormat<S> pConverter, Pos pAlignment) {
        converter = pConverter;
        alignment = pAlignment;
        initEditor();
    }

    /**
     * In editable cells the editor stays in place as the graphic. Changes go through the table's
     * edit cycle only when they are committed.
     */
    private void initEditor() {
        editor = new TextField();
        editor.setAlignment(alignment);

        addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent pEvent) {
                // Space moves focus into the editor. Resetting the text and selecting it waits
                // with runLater until the focus change has been handled, so typing then replaces
                // the whole value.
                if (pEvent.getCode().equals(KeyCode.SPACE)) {
                    // Text-Editor einbinden und Inhalte mitgeben. Diesen markieren.
                    editor.requestFocus();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            editor.setText(itemToText());
                            editor.selectAll();
                        }
                    });
                }
            }
        });

        focusedProperty().addListener((value, oldValue, focused) -> {
            if (focused) {
                if (!editor.isFocused())
                    requestFocus();
            }
        });

        editor.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // Abbrechen. Erst auf den ursprünglichen
                // Wert zurücksetzen, sonst wird nur der
                // Editor-Status beendet. Das wiederum würde
                // dann zum "commitEditColumnText" führen, wo
                // dann ein falscher Wert angenommen wuerde.
                getTableView().edit(getTableRow().getIndex(), getTableColumn());
                startEdit();
                editor.setText(itemToText());
                cancelEdit();
                requestFocus();
            }
        });
        editor.setOnAction(event -> {
            String text = editor.getText();
            // The row and column edit must be started before commitEdit, because a TableCell only
            // commits while it is editing. The typed text is saved first and written back after
            // startEdit, so exactly that text is committed.
            getTableView().edit(getTableRow().getIndex(), getTableColumn());
            startEdit();
            editor.setText(text);
            commitText();
            requestFocus();
        });
        // Skipped while the last input is rejected: the alert dialog takes focus, and that must
        // not commit the rejected text again. If formatting the current item throws, the text
        // counts as changed.
        editor.focusedProperty().addListener((value, oldValue, focused) -> {
            if (!focused && !rejected) {
                boolean changed = true;
                String text = editor.getText();
                try {
                    changed = !text.equals(converter.format(getItem()));
                } catch (Exception ex) {
                }
                if (changed) {
                    getTableView().edit(getTableRow().getIndex(), getTableColumn());
                    startEdit();
                    editor.setText(text);
                    commitText();
                    requestFocus();
                }
            }
        });
    }

    private void commitText() {
        rejected = false;
        try {
            String text = editor.getText().trim();
            // Blank text commits null, except in timestamp columns. Blank timestamps are parsed
            // and validated like any other input.
            if (text.length() == 0 && !(converter instanceof TimestampFormat)) {
                commitEdit(null);
            } else {
                try {
                    S item = converter.parse(text);
                    // A null result, or a timestamp of 0 or less, is rejected. The old text comes
                    // back and the edit is cancelled. For timestamps the validation message goes
                    // to the alert dialog, or to standard output if there is none.
                    if (item == null || (converter instanceof TimestampFormat && ((Long) item <= 0))) {
                        rejected = true;
                        if (converter instanceof TimestampFormat) {
                            // Problem validieren.
                            String issue = ((TimestampFormat) converter).validate(text);
                            if (alertDialog != null) {
                                alertDialog.setMessage(issue);
                                alertDialog.showAndWait();
                            } else
                                System.out.println(issue);
                        }
                        editor.setText(itemToText());
                        cancelEdit();
                        requestFocus();
                    } else
                        commitEdit(item);
                } catch (Exception parseException) {
                    // A parse exception is only printed. The edit is neither committed nor
                    // cancelled, and the typed text stays.
                    parseException.printStackTrace();
                }
            }
        } catch (Exception ex) {
            System.out.println("could not convert " + editor.getText() + "");
        }
    }

    @Override
    protected void updateItem(S pItem, boolean pEmpty) {
        super.updateItem(pItem, pEmpty);
        // The editor fills the cell minus the graphic-text gap on both sides, e.g. a 120 px cell
        // with a 4 px gap gives 112 px.
        editor.setMinWidth(getWidth() - getGraphicTextGap() * 2);

        // Recomputed for every item because cells are reused for different rows.
        updateEditable();

        if (pEmpty) {
            setGraphic(null);
            setText(null);
        } else {
            // Cells that cannot be edited show plain text instead of the editor.
            if (!isEditable()) {
                setGraphic(null);
                setText(itemToText());
            } else {
                editor.setText(itemToText());
                editor.setEditable(isEditable());
                setGraphic(editor);
                setText(null);
            }
        }
    }

    /**
     * Editierbarkeit aktualisieren.
     */
    protected void updateEditable() {
        // Default.
        setEditable(getTableColumn().isEditable());

        // The column's editable flag is the default. A filter matching the row item's type
        // replaces it, and can also enable a cell in a column that is not editable.
        if (getTableRow() != null) {
            Object tItem = getTableRow().getItem();
            if ((waypointEditableFilter != null) && (tItem != null) && (tItem instanceof Waypoint)) {
                // Wir sind in einem Wegpunkt -> Dürfte man diesen Wert ändern?
                setEditable((tItem != null) && waypointEditableFilter.apply((Waypoint) tItem));
            }
            if ((speedProfileEditableFilter != null) && (tItem != null) && (tItem instanceof SpeedProfile)) {
                // Wir sind in einem Geschwindigkeitsprofil -> Dürfte man diesen Wert ändern?
                setEditable((tItem != null) && speedProfileEditableFilter.apply((SpeedProfile) tItem));
            }
            if ((consumptionProfileEditableFilter != null) && (tItem != null) && (tItem instanceof ConsumptionProfile)) {
                // Wir sind in einem Verbrauchsprofil -> Dürfte man diesen Wert ändern?
                setEditable((tItem != null) && consumptionProfileEditableFilter.apply((ConsumptionProfile) tItem));
            }
        }
    }

    /**
     * A null item gives empty text, so the converter is only called with non-null items.
     */
    protected String itemToText() {
        S item = getItem();
        return item == null ? "" : converter.format(item);
    }
}
