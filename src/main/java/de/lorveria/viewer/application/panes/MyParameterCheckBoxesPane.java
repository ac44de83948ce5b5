/*
 * Builds the weather parameter check box grid from its FXML layout and tags each box with the
 * parameter codes it stands for. The FXML loader uses this object as its controller, so it fills
 * the inherited check box fields; only after that does the constructor attach an int array of
 * codes to each box as user data. It also adds each box, in a fixed order, to the inherited list
 * of parameter check boxes. If anything fails, the error is logged and the constructor still
 * returns.
 */
package de.lorveria.viewer.application.panes;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.fx.components.panes.ParameterCheckBoxesPane;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.event.EventTarget;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.GridPane;

/**
 * A {@link GridPane} which contains check boxes for several weather parameters.
 */
public class MyParameterCheckBoxesPane extends ParameterCheckBoxesPane {
    
    /**
     * Constructor of the pane.
     * 
     * @param bundle the current resource bundle
     * @param url the URL passed to the parent pane
     * @param eventTarget the event target passed to the parent pane
     */
    public MyParameterCheckBoxesPane(ResourceBundle bundle, URL url, EventTarget eventTarget) {
        super(bundle, url, eventTarget);
        
        // The loader gets the bundle so that resource keys in the FXML resolve to localized text.
        final FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setLocation(getClass().getResource("MyParameterCheckBoxesPane.fxml"));
        
        try {
            // The check box fields are only set once load() has run, so every setUserData call
            // below must come after it.
            pane = (GridPane)fxmlLoader.load();
            parameterCheckBoxes = new ArrayList<>();
            // Wind carries two codes, for the U and V components, so one box can stand for several
            // grid parameters; current is handled the same way further down.
            cbWind.setUserData(new int[] {GridLocation.PARAM_WIND_U, GridLocation.PARAM_WIND_V});
            parameterCheckBoxes.add(cbWind);
            cbGust.setUserData(new int[] {GridLocation.PARAM_WIND_GUST});
            parameterCheckBoxes.add(cbGust);
            cbPressure.setUserData(new int[] {GridLocation.PARAM_PRESSURE});
            parameterCheckBoxes.add(cbPressure);
            cbTemperature.setUserData(new int[] {GridLocation.PARAM_TEMPERATURE});
            parameterCheckBoxes.add(cbTemperature);
            cbWeather.setUserData(new int[] {GridLocation.PARAM_WEATHER_WW});
            parameterCheckBoxes.add(cbWeather);
            cbPrecipitation.setUserData(new int[] {GridLocation.PARAM_RAIN_RRR});
            parameterCheckBoxes.add(cbPrecipitation);
            cbCloudCover.setUserData(new int[] {GridLocation.PARAM_NE});
            parameterCheckBoxes.add(cbCloudCover);
            cbWaveHeight.setUserData(new int[] {GridLocation.PARAM_WAVE_HS_SSW});
            parameterCheckBoxes.add(cbWaveHeight);
            cbWavePeriod.setUserData(new int[] {GridLocation.PARAM_WAVE_MEAN_PERIOD});
            parameterCheckBoxes.add(cbWavePeriod);
            cbSwellDirection.setUserData(new int[] {GridLocation.PARAM_WAVE_DIR_SW});
            parameterCheckBoxes.add(cbSwellDirection);
            cbCurrent.setUserData(new int[] {GridLocation.PARAM_CURRENT_U, GridLocation.PARAM_CURRENT_V});
            parameterCheckBoxes.add(cbCurrent);
            // This box carries the literal code 100, not a GridLocation constant.
            cbApparendWind.setUserData(new int[] {100});
            parameterCheckBoxes.add(cbApparendWind);
            
        } catch (Exception e) {
            LogDispatcher.getInstance().log("Error loading parameter checkboxes pane: " + e.getMessage(), LogDispatcher.LogLevel.ERROR);
            e.printStackTrace();
        }
        
        
    }

    
}
