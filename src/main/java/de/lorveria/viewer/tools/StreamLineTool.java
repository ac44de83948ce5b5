/*
 * Builds a utility window from the StreamLineTool.fxml layout and wires its controls to properties
 * passed in by the caller. The constructor loads the layout, fills the controls from the current
 * property values, then links each control back to its property so that later user changes flow
 * out. The parameter property is shared with the radio button handlers, which write wind or
 * current codes into it.
 */
package de.lorveria.viewer.tools;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.overlay.StreamlineOverlay.StreamlineMode;
import de.lorveria.viewer.fx.components.tools.BaseTool;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;

public class StreamLineTool extends BaseTool{
	
	
	/**
	 * Shared with the caller; written only by setWind and setCurrent after construction.
	 */
	private SimpleIntegerProperty parameterProperty;
	/**
	 * Slider for length of streamlines
	 */
	@FXML
    public Slider sliderLength;
	@FXML
	public Slider sliderTimeStep;
	  
	
    
	/**
	 * Definition of linetype for Streamline overlay
	 */
	@FXML
    private ChoiceBox<StreamlineMode> choiceLineType;	
    /**
     * Selects wind as streamline parameter
     */
    @FXML     
    private RadioButton rbWind;
    /**
     * Selects currents as streamline parameter
     */
    @FXML     
    private RadioButton rbCurrent;
    
    @FXML
    private CheckBox cbVisible;
    
    /**
     * creates a new streamline tool
     * @param messages    
     * @param streamlineMode 
     */
	public StreamLineTool(ResourceBundle messages, URL cpURL, Image iwind,Image icurrent, 
            DoubleProperty streamlineWidth,DoubleProperty streamlineLength,SimpleIntegerProperty paramter, SimpleBooleanProperty visible,
            ObjectProperty<StreamlineMode> streamlineMode) {
		super(StageStyle.UTILITY);
		parameterProperty = paramter;
		setTitle("Streamline Tool");    
        FXMLLoader loader = new FXMLLoader();     
        loader.setResources(messages);
        // The @FXML fields are injected into this object during load, so they stay null until the
        // load call below returns.
        loader.setController(this);
        loader.setLocation(this.getClass().getResource("StreamLineTool.fxml"));
        try {	        	
            GridPane gridPane = (GridPane)loader.load();

            // Items must be added before selecting, because select only picks a value that is
            // present in the list.
            this.choiceLineType.getItems().addAll(StreamlineMode.values());
            // set the StreamlineMode if a property is provided
            choiceLineType.getSelectionModel().select(streamlineMode.get());
            
            
            // parameter 24 is wind, 26 is currents
            if (parameterProperty.get() == GridLocation.PARAM_WIND_SPEED) {
            	rbWind.setSelected(true);
            } else if (parameterProperty.get() == GridLocation.PARAM_CURRENT_SPEED) {
            	rbCurrent.setSelected(true);
            	}
            cbVisible.setSelected(visible.get());
            // One-way link: checkbox changes reach the visible property, but later changes to the
            // property do not update the checkbox.
            cbVisible.selectedProperty().addListener(
					(ObservableValue<? extends Boolean> ov, Boolean old_val,
							Boolean new_val) -> {
						visible.set(new_val);
					});
            
            
            // After these binds the caller can no longer set these properties directly; a bound
            // JavaFX property throws on set.
            streamlineMode.bind(choiceLineType.getSelectionModel().selectedItemProperty());
            streamlineWidth.bind(sliderTimeStep.valueProperty());
            streamlineLength.bind(sliderLength.valueProperty());
            createScene(cpURL, gridPane);
        } catch (Exception ex) {
            LogDispatcher.getInstance().log("Error loading load route dialog: " + ex.getMessage(), LogLevel.ERROR);
        }



	}
	
	/**
	 * Invoked from the layout's action handler by method name.
	 */
	@FXML
    void setWind(ActionEvent event) {
		parameterProperty.set(GridLocation.PARAM_WIND_SPEED);
    }
	@FXML
    void setCurrent(ActionEvent event) {
		parameterProperty.set(GridLocation.PARAM_CURRENT_SPEED);
    }
}
