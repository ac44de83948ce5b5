/*
 * Represents one row of the parameter table and connects its grid and area display states to the
 * map. The constructor asks the map which layers exist for the parameter and creates a state only
 * for those; a null state means no checkbox. gridChanged and areasChanged push toggles to the map,
 * with pressure drawn as iso lines rather than a grid. Switching on an area overlay switches off
 * the areas of every other row in the shared list. updateAvailable reconciles visibility with
 * whether the data registry holds the parameter.
 */
package de.lorveria.viewer.application.parametertable;

import de.lorveria.viewer.map.MapView2;
import de.lorveria.viewer.application.ApplicationController;
import de.lorveria.viewer.application.MapLegendScales;
import de.lorveria.viewer.common.data.DataRegistry;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.components.parametertable.AbstractTableParameter;
import de.lorveria.viewer.components.parametertable.ParameterDisplayState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class TableParameter extends AbstractTableParameter {
    /**
     * The same list object the controller owns, so areasChanged sees every row, including this
     * one.
     */
    private ArrayList<AbstractTableParameter> parameterTableList;
    private final ApplicationController applicationController;
    private MapView2 map;
    private Locale locale;
    private ResourceBundle bundle;


    public TableParameter(ParameterController parent, ApplicationController applicationController, ArrayList<AbstractTableParameter> parameterTableList, ResourceBundle bundle, Locale locale, MapView2 map, String name, Integer parameterID, String hintID) {
        super(name, parameterID, hintID);
        this.applicationController = applicationController;
        this.parameterTableList = parameterTableList;
        this.map = map;
        this.locale = locale;
        this.bundle = bundle;


        // The map's answer is only checked for null; its value does not seed the new state.
        // Pressure reads the iso-line state instead, matching how gridChanged routes pressure.
        Boolean gridState = map.getGridState(parameterId);
        if (GridLocation.PARAM_PRESSURE == parameterId) {
            gridState = map.getLinesState(GridLocation.PARAM_PRESSURE);
        }
        if (gridState != null) {
            SimpleBooleanProperty gridDisabledProperty = new SimpleBooleanProperty(false);
            // The listener is registered before the property is wrapped, so later changes made
            // through the state object reach it.
            gridDisabledProperty.addListener(new GridVisibleChangeListener());
            gridStateProperty = new SimpleObjectProperty(new ParameterDisplayState(new SimpleBooleanProperty(false), gridDisabledProperty, new SimpleBooleanProperty(true)));
        } else {
            gridStateProperty = null;
        }
        // No row gets a separate lines state; pressure iso lines are toggled through the grid
        // column instead.
        linesStateProperty = null;

        if (map.getIsoAreaState(parameterId) != null) {
            SimpleBooleanProperty areaDisabledProperty = new SimpleBooleanProperty(false);
            areaDisabledProperty.addListener(new AreasVisibleChangeListener());
            areasStateProperty = new SimpleObjectProperty(new ParameterDisplayState(new SimpleBooleanProperty(false), areaDisabledProperty, new SimpleBooleanProperty(true)));
        } else {
            areasStateProperty = null;
        }

    }


    @Override
    public void gridChanged(Boolean t1) {
        map.invalidateWeatherData();
        if (GridLocation.PARAM_PRESSURE == parameterId) {
            map.setIsoLinesVisibility(t1, parameterId);
        } else {
            map.setGridVisibility(t1, parameterId);
        }
        map.revalidateWeatherData();
    }

    @Override
    public void areasChanged(Boolean t1) {
        map.invalidateWeatherData();

        // Only switching on clears the other rows, so at most one area overlay stays on; switching
        // off leaves them untouched. Both visible and setting are cleared so that updateAvailable
        // does not bring the other overlays back.
        for(AbstractTableParameter parameter: parameterTableList){
            if(parameter.parameterId != this.parameterId){
                if(parameter.areasStateProperty != null && t1){
                    parameter.areasStateProperty.getValue().visible.set(false);
                    parameter.areasStateProperty.getValue().setting.set(false);
                }
            }
        }

        Integer parameter = parameterId;
        map.setIsoAreaVisibility(t1, parameter);
        // The colour bar follows the same flag, using a fresh MapLegendScales built from this
        // row's bundle and locale.
        applicationController.showColorBar(parameter, t1, new MapLegendScales(bundle, locale), "area-legend",
                applicationController.colorBar);
        map.revalidateWeatherData();
    }

    @Override
    public void linesChanged(Boolean t1) {
    }

    @Override
    public void updateAvailable() {
        // A single availability flag, taken from whether the registry has an index for this id,
        // feeds both the grid and area states.
        boolean available = DataRegistry.getInstance()
                .hasIndex(parameterId);
        if (gridStateProperty != null) {
            gridStateProperty.get().available.set(available);
            if(!gridStateProperty.get().available.getValue() && gridStateProperty.get().visible.getValue()){
                this.gridStateProperty.get().visible.set(false);
            }
            // Example: the user enables the grid, so setting and visible are both true. When the
            // data disappears, visible drops to false while setting stays true. When the data
            // returns, this branch sets visible back to true. With setting false, the layer stays
            // hidden.
            if(gridStateProperty.get().available.getValue() && gridStateProperty.get().setting.getValue() && !gridStateProperty.get().visible.getValue()){
                this.gridStateProperty.get().visible.set(true);
            }
        }
        if (areasStateProperty != null) {
            areasStateProperty.get().available.set(available);
            if(!areasStateProperty.get().available.getValue() && areasStateProperty.get().visible.getValue()){
                this.areasStateProperty.get().visible.set(false);
            }
            if(areasStateProperty.get().available.getValue() && areasStateProperty.get().setting.getValue() && !areasStateProperty.get().visible.getValue()){
                this.areasStateProperty.get().visible.set(true);
            }
        }
    }
}
