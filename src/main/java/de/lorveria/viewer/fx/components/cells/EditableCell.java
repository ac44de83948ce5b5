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
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Edits values as text through a ValueFormat. Optional filters for each row type decide whether
 * the cell is editable.
 *
 * @param <T> Typ der Tabellenzeile.
 * @param <S> Typ des Zellwerts.
 */
public class EditableCell<T, S> extends TableCell<T, S>
{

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
    private Function<Waypoint, Boolean> waypointFilter = null;
    private Function<SpeedProfile, Boolean> speedFilter = null;
    private Function<ConsumptionProfile, Boolean> consumptionFilter = null;
    // Für Zusatzinfo.
    private AlertDlg alertDialog;
    // Eingabe abgewiesen?
    private boolean rejected = false;
    

    
    public EditableCell(ValueFormat<S> converter)
    {
        this.converter = converter;
        setAlignment(alignment);
        initEditor();
    }
    
    
    public EditableCell(ValueFormat<S> converter, Function<Waypoint, Boolean> predicate)
    {
        this.converter = converter;
        setAlignment(alignment);
        waypointFilter = predicate;
        initEditor();
    }
    
    
    /**
     * @param pConverter Der Wandler.
     * @param pEditablePredicate Was nicht editiert werden darf, muss disabled sein.
     * @param pAlertDialog Für die Infos, dass die Eingabe nicht erlaubt ist.
     */
    public EditableCell(ValueFormat<S> pConverter, Function<Waypoint, Boolean> pEditablePredicate, AlertDlg pAlertDialog) {
        converter = pConverter;
        setAlignment(alignment);
        waypointFilter = pEditablePredicate;
        alertDialog = pAlertDialog;
        initEditor();
    }
    
    
    public EditableCell(ValueFormat<S> converter, Pos alignment)
    {
        this.converter = converter;
        this.alignment = alignment;
        setAlignment(alignment);
        initEditor();
    }
    
    
    public EditableCell(ValueFormat<S> converter, Pos alignment, Function<SpeedProfile, Boolean> predicateS, Function<ConsumptionProfile, Boolean> predicateC)
    {
        this.converter = converter;
        this.alignment = alignment;
        setAlignment(alignment);
        speedFilter = predicateS;
        consumptionFilter = predicateC;
        initEditor();
    }
    

    public void startEdit()
    {
        // Editing starts only on an editable, non-empty cell. The editor stays the same one and
        // is shown as the graphic.
        if (isEditable() && !isEmpty())
        {
            super.startEdit();
            setText(null);
            setGraphic(editor);
            // Selecting all lets typing replace the whole value.
            editor.selectAll();
        }
    }
    

    public void cancelEdit()
    {
        super.cancelEdit();
        // Restores the formatted text; the editor stays as the graphic.
        editor.setText(textFromItem());
    }


    // Hook for subclasses, called on every item update.
    protected void onRefresh() { 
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
                            editor.setText(textFromItem());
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
                editor.setText(textFromItem());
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
            if (focused)
                rejected = false;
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
                        editor.setText(textFromItem());
                        cancelEdit();
                        requestFocus();
                    } else
                        commitEdit(item);
                } catch (Exception parseException) {
                    // A parse exception is printed, the old text comes back and the edit is
                    // cancelled.
                    parseException.printStackTrace();
                    editor.setText(textFromItem());
                    cancelEdit();
                    requestFocus();
                }
            }
        } catch (Exception ex) {
            System.out.println("could not convert " + editor.getText() + "");
        }
    }


    // Lets the row's item decide through the matching filter whether this cell is editable.
    protected void applyEditability() {
        // Default.
        setEditable(getTableColumn().isEditable());

        Object o = null;
        if ( getTableRow() != null ) {
            TableRow<T> tr = getTableRow();
            o = (Object)tr.getItem();
            
            // The column's editable flag is the default. Each filter applies only when the row
            // item has its type, replaces that default, and can also enable a cell in a column
            // that is not editable.
            if ( this.waypointFilter != null && o!= null && o instanceof Waypoint ) {
                // Wir sind in einem Wegpunkt -> Dürfte man diesen Wert ändern?
                this.setEditable ( o != null && this.waypointFilter.apply( (Waypoint)o ).booleanValue() );
            }
            
            if ( this.speedFilter != null && o!= null && o instanceof SpeedProfile ) {
                // Wir sind in einem Geschwindigkeitsprofil -> Dürfte man diesen Wert ändern?
                this.setEditable ( o != null && this.speedFilter.apply( (SpeedProfile)o ).booleanValue() );
            }
            
            if ( this.consumptionFilter != null && o!= null && o instanceof ConsumptionProfile ) {
                // Wir sind in einem Verbrauchsprofil -> Dürfte man diesen Wert ändern?
                this.setEditable ( o != null && this.consumptionFilter.apply( (ConsumptionProfile)o ).booleanValue() );
            }
        }
    }
    
    
    @Override
    public void updateItem(S item, boolean empty)
    {
        super.updateItem(item, empty);
        // The editor fills the cell minus the graphic-text gap on both sides, e.g. a 120 px cell
        // with a 4 px gap gives 112 px.
        editor.setMinWidth(getWidth() - getGraphicTextGap() * 2);

        // Runs on every update because cells are reused for different rows.
        applyEditability();
        
        onRefresh();
        
        TextField node = null;
        if (empty)
        {

            setText(null);
        }
        else
        {
            // Cells that cannot be edited show plain text instead of the editor.
            if (!isEditable())
            {
                setText(textFromItem());
            } 
            else
            {
                editor.setText(textFromItem());
                editor.setEditable(isEditable());
                setText(null);
                node = editor;
            }

        }
        // The graphic is set only when it differs.
        if (getGraphic() != node)
        {
            setGraphic(node);
        }
    }


    protected String textFromItem()
    {
        S item = getItem();

        // A null item shows as an empty string without calling the converter.
        return (item == null) ? "" : converter.format(item);
    }


}
