/*
 * Controller for an FXML grid of parameter check boxes. FXMLLoader injects the annotated boxes,
 * and each box's action handler is onAction, which passes the event on to the target given to the
 * constructor. disableParameter matches a parameter id against the int arrays stored as user data
 * on the boxes in parameterCheckBoxes. The hide methods and the tooltip setter adjust single
 * controls after loading.
 */
package de.lorveria.viewer.fx.components.panes;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

public class ParameterCheckBoxesPane {
	
    @FXML
    protected CheckBox cbWind;

    @FXML
    protected CheckBox cbGust;

    @FXML
    protected CheckBox cbPressure;

    @FXML
    protected CheckBox cbTemperature;
    
    @FXML
    protected CheckBox cbWeather;

    @FXML
    protected CheckBox cb500hPa;

    @FXML
    protected CheckBox cbPrecipitation;

    @FXML
    protected CheckBox cbVisibility;
    
    @FXML
    protected CheckBox cbCloudCover;
    
    @FXML
    protected CheckBox cbWaveHeight;

    @FXML
    protected CheckBox cbWaveDirection;

    @FXML
    protected CheckBox cbWavePeriod;

    @FXML
    protected CheckBox cbWindseaHeight;

    @FXML
    protected CheckBox cbWindSeaDirection;

    @FXML
    protected CheckBox cbWindseaPeriod;

    @FXML
    protected CheckBox cbSwellHeight;

    @FXML
    protected CheckBox cbSwellDirection;
    
    @FXML
    protected CheckBox cbSwellPeriod;

    @FXML
    protected CheckBox cbCurrent;
    
    @FXML
    protected CheckBox cbSST;
    
    @FXML
    protected CheckBox cbIceConcentration;
    
    @FXML
    protected CheckBox cbApparendWind;
    
    @FXML
    private Label labelOthers;

    /**
     * Used for localized text, such as the weather tooltip in setWODTooltips.
     */
    protected ResourceBundle bundle;
    protected URL stylesheets;
    protected GridPane pane;
    protected ArrayList<CheckBox> parameterCheckBoxes;
    
    /**
     * Receives every action event from the check boxes. It may be null, and then events stop here.
     */
    protected EventTarget eventTarget;

    public ParameterCheckBoxesPane( ResourceBundle bundle, URL stylesheets, EventTarget eventTarget) {
    	this.bundle = bundle;
    	this.stylesheets = stylesheets;
    	this.eventTarget = eventTarget;
    }
	
	public ArrayList<CheckBox> getParameterCheckBoxes() {
		return parameterCheckBoxes;
	}

    @FXML
    void onAction(ActionEvent event) {
    	if(eventTarget != null) {
    		// Re-fires the same event object at the target, so listeners there see the original
    		// event as it arrives.
    		Event.fireEvent(eventTarget, event);
    	}
    }

    public GridPane getPane() {
    	return pane;
    }
    
    /**
     * Each box's user data must be an int[] of the parameter ids it stands for. A box is unchecked
     * and disabled when any of its ids matches. For example, a box holding {3, 7} is disabled by
     * 7. Nothing here enables a box again.
     */
    public void disableParameter(int parameterId) {
    	for (CheckBox cb : this.parameterCheckBoxes) {
    		int[] ids = (int[])cb.getUserData();
    		for(int id : ids) {
    			if(id == parameterId) {
    				cb.setSelected(false);
    				cb.setDisable(true);
    			}
    		}
    	}
    }

	public void hideOthers() {
		// The label may be absent from a given FXML layout. Without the check, that layout would
		// throw.
		if(labelOthers == null)
			return;
		// The node stays managed, so the GridPane still keeps its cell space.
		labelOthers.setVisible(false);
	}

	public void hideApparentWind() {
		// Same guard as hideOthers, for layouts without this box.
		if(cbApparendWind == null)
			return;
		cbApparendWind.setVisible(false);
	}

	/**
	 * Sets the WOD tooltip on the weather check box
	 */
	public void setWODTooltips() {
		// getString throws MissingResourceException if the bundle lacks this key.
		cbWeather.setTooltip(new Tooltip(bundle.getString("tooltip.parameter.weather.wod")));
	}
}
