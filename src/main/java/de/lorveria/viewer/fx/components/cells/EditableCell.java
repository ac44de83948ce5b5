package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.format.ValueFormat;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;
import de.lorveria.viewer.fx.model.Waypoint;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;

/**
 * Edits values as text through a ValueFormat. Optional filters for each row type decide whether
 * the cell is editable.
 */
public class EditableCell<T, S> extends TableCell<T, S>
{

    private ValueFormat<S> converter = null;

    protected TextField editor;
    private Pos alignment = Pos.CENTER_RIGHT;
    private Function<Waypoint, Boolean> waypointFilter = null;
    private Function<SpeedProfile, Boolean> speedFilter = null;
    private Function<ConsumptionProfile, Boolean> consumptionFilter = null;
    

    
    public EditableCell(ValueFormat<S> converter)
    {
        this.converter = converter;
        setAlignment(alignment);
    }
    
    
    public EditableCell(ValueFormat<S> converter, Function<Waypoint, Boolean> predicate)
    {
        this.converter = converter;
        setAlignment(alignment);
        waypointFilter = predicate;
    }
    
    
    public EditableCell(ValueFormat<S> converter, Pos alignment)
    {
        this.converter = converter;
        this.alignment = alignment;
        setAlignment(alignment);
    }
    
    
    public EditableCell(ValueFormat<S> converter, Pos alignment, Function<SpeedProfile, Boolean> predicateS, Function<ConsumptionProfile, Boolean> predicateC)
    {
        this.converter = converter;
        this.alignment = alignment;
        setAlignment(alignment);
        speedFilter = predicateS;
        consumptionFilter = predicateC;
    }
    

    public void startEdit()
    {
        // Editing starts only on an editable, non-empty cell. The editor is rebuilt each time from
        // the current item.
        if (isEditable() && !isEmpty())
        {
            super.startEdit();
            createEditor();
            setText(null);
            setGraphic(editor);
            // Selecting all lets typing replace the whole value.
            editor.selectAll();
        }
    }
    

    public void cancelEdit()
    {
        super.cancelEdit();
        // Restores the formatted text and removes the editor.
        setText(textFromItem());
        setGraphic(null);
    }


    // Hook for subclasses, called on every item update.
    protected void onRefresh() { 
    }


    // Lets the row's item decide through the matching filter whether this cell is editable.
    protected void applyEditability() {
        Object o = null;
        if ( getTableRow() != null ) {
            TableRow<T> tr = getTableRow();
            o = (Object)tr.getItem();
            
            // Each filter applies only when the row item has its type. If none matches,
            // editability stays unchanged.
            if ( this.waypointFilter != null && o!= null && o instanceof Waypoint ) {
                this.setEditable ( o != null && this.waypointFilter.apply( (Waypoint)o ).booleanValue() );
            }
            
            if ( this.speedFilter != null && o!= null && o instanceof SpeedProfile ) {
                this.setEditable ( o != null && this.speedFilter.apply( (SpeedProfile)o ).booleanValue() );
            }
            
            if ( this.consumptionFilter != null && o!= null && o instanceof ConsumptionProfile ) {
                this.setEditable ( o != null && this.consumptionFilter.apply( (ConsumptionProfile)o ).booleanValue() );
            }
        }
    }
    
    
    @Override
    public void updateItem(S item, boolean empty)
    {
        super.updateItem(item, empty);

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
            // While editing, an update refreshes the editor text, and the editor stays as the
            // graphic.
            if (isEditing())
            {
                if (editor != null)
                {
                    editor.setText(textFromItem());
                } 
                setText(null);
                node = editor;
            } 
            else
            {
                setText(textFromItem());
            }

        }
        // The graphic is set only when it differs.
        if (getGraphic() != node)
        {
            setGraphic(node);
        }
    }


    private void createEditor()
    {
        editor = new TextField(textFromItem());
        // Cell width minus twice the graphic gap, e.g. width 100 and gap 4 give a minimum width of
        // 92.
        editor.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        editor.setOnAction((ActionEvent evt) -> {
            try
            {
                // Blank or whitespace-only input commits null.
                if (editor.getText().trim().length() == 0)
                {
                    commitEdit(null);
                } 
                else
                {
                    // Input is trimmed before parsing. A parse failure leaves the cell editing and
                    // only prints to stdout.
                    commitEdit(converter.parse(editor.getText().trim()));
                }
            }
            catch (Exception e)
            {
                System.out.println("could not convert "+ editor.getText() +"");
            }
        });


        editor.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
            // Losing focus commits the same way as pressing Enter.
            if (false == newV)
            {
                editor.getOnAction().handle(new ActionEvent());
            }
        });
    }


    protected String textFromItem()
    {
        S item = getItem();

        // A null item shows as an empty string without calling the converter.
        return (item == null) ? "" : converter.format(item);
    }


}
