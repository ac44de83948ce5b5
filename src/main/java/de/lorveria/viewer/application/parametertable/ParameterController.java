/*
 * Builds the fixed set of weather-parameter rows for a JavaFX table and wires their display states
 * to checkbox columns. The constructor fills the list once. initParameterTable then copies it into
 * the table, and updateParameterTable and setDefaultParameters later walk the same list to refresh
 * availability or restore default visibility. Every row holds a reference to that same list, which
 * TableParameter uses to switch off the other area overlays. Each checkbox cell edits a row's
 * display state in two ways: a bidirectional binding on visible, and an action handler that
 * records setting.
 */
package de.lorveria.viewer.application.parametertable;

import de.lorveria.viewer.map.MapView2;
import de.lorveria.viewer.application.ApplicationController;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.components.parametertable.AbstractTableParameter;
import de.lorveria.viewer.components.parametertable.ParameterDisplayState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

public class ParameterController {
    /**
     * Shared by reference with every TableParameter it contains. Calling buildParameterTableList
     * again replaces the list, while rows already copied into a table keep pointing at the old
     * one.
     */
    private ArrayList<AbstractTableParameter> parameterTableList;
    private Locale locale;
    private MapView2 map;
    private ResourceBundle bundle;
    private ApplicationController applicationController;
    /**
     * Kept alongside their list entries so these two rows can be reached directly; they are
     * assigned inside buildParameterTableList.
     */
    TableParameter parameterGust;
    TableParameter parameterTemperature;
    TableParameter parameterVisibility;

    public ParameterController(ApplicationController applicationController, Locale locale, MapView2 map, ResourceBundle bundle) {
        this.locale = locale;
        this.map = map;
        this.bundle = bundle;

        this.applicationController = applicationController;
        // Must run before initParameterTable or size, which read the list without a null check.
        buildParameterTableList();
    }

    public void buildParameterTableList() {
        parameterTableList = new ArrayList<>();
        // Each row receives the list while it is still being filled. Rows only iterate it later,
        // in areasChanged, so by then it is complete. The order of adds here is the row order
        // shown in the table. A missing bundle key makes getString throw MissingResourceException,
        // so the controller is never built.
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.34_105_10"), GridLocation.PARAM_WIND_SPEED, "parameter_34_105_10"));
        parameterTableList.add(parameterGust = new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.32_105_10"), GridLocation.PARAM_WIND_GUST, "parameter_32_105_10"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.100_102_0"), GridLocation.PARAM_WAVE_HS_SSW, "parameter_100_102_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.101_102_0"), GridLocation.PARAM_WAVE_DIR_SW, "parameter_101_102_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.103_102_0"), GridLocation.PARAM_WAVE_MEAN_PERIOD, "parameter_103_102_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.49_102_0"), GridLocation.PARAM_CURRENT_SPEED, "parameter_49_102_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.2_102_0"), GridLocation.PARAM_PRESSURE, "parameter_2_102_0"));
        parameterTableList.add(parameterTemperature = new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.11_105_2"), GridLocation.PARAM_TEMPERATURE, "parameter_11_105_2"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.61_105_0"), GridLocation.PARAM_RAIN_RRR, "parameter_61_105_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.202_200_0"), GridLocation.PARAM_WEATHER_WW, "parameter_202_200_0"));
        parameterTableList.add(new TableParameter(this, applicationController, parameterTableList, bundle, locale, map, bundle.getString("parameter.name.71_200_0"), GridLocation.PARAM_NE, "parameter_71_200_10"));
    }

    public void updateParameterTable() {
        if (parameterTableList != null) {
            for (AbstractTableParameter parameter : parameterTableList) {
                parameter.updateAvailable();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void initParameterTable(TableView table) {
        // Copies the current rows into a fresh observable list, so rows added to
        // parameterTableList afterwards will not appear in the table.
        final ObservableList<AbstractTableParameter> data = FXCollections.observableArrayList();
        for (AbstractTableParameter parameter : parameterTableList) {
            data.add(parameter);
        }
        table.setItems(data);
        table.setEditable(true);
        TableColumn parameterColumn = new TableColumn(bundle.getString("parametertable.parameter"));
        parameterColumn.setMinWidth(150);
        // PropertyValueFactory looks up "name" by reflection on each row. If no matching accessor
        // exists, the cell value is null and the column stays empty.
        parameterColumn.setCellValueFactory(new PropertyValueFactory("name"));
        parameterColumn.setSortable(false);


        // One factory serves both checkbox columns, and each call makes a new cell. The table
        // reuses cells across rows, which is why the cell must rebind in updateItem.
        Callback<TableColumn<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>>, TableCell<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>>> cellFactory =
                new Callback<TableColumn<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>>, TableCell<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>>>() {
                    @Override
                    public TableCell<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>> call(TableColumn<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>> p) {
                        return new ParameterStatePropertyCheckBoxTableCell();
                    }
                };

        TableColumn gridColumn = new TableColumn(bundle.getString("parametertable.grid"));
        gridColumn.setMinWidth(25);
        gridColumn.setMaxWidth(50);
        gridColumn.setEditable(true);
        // Each cell's item is the row's SimpleObjectProperty holding a ParameterDisplayState, or
        // null when the row has no grid layer.
        gridColumn.setCellValueFactory(new PropertyValueFactory("gridStateProperty"));
        gridColumn.setCellFactory(cellFactory);
        gridColumn.setSortable(false);

        TableColumn areaColumn = new TableColumn(bundle.getString("parametertable.areas"));
        areaColumn.setMinWidth(25);
        areaColumn.setMaxWidth(50);
        areaColumn.setEditable(true);
        areaColumn.setCellValueFactory(new PropertyValueFactory("areasStateProperty"));
        areaColumn.setCellFactory(cellFactory);
        areaColumn.setSortable(false);

        // Columns appear as name, areas, grid, whatever order they were built in.
        table.getColumns()
                .addAll(parameterColumn, areaColumn, gridColumn);
    }

    public int size() {
        return parameterTableList.size();
    }

    public ArrayList<AbstractTableParameter> getParameterTableList() {
        return parameterTableList;
    }

    public void setDefaultParameters() {
        // All default changes run between invalidateWeatherData and revalidateWeatherData, the
        // same bracket that gridChanged and areasChanged use.
        map.invalidateWeatherData();
        for (AbstractTableParameter parameter : parameterTableList) {
            // Every grid layer is on by default, but only parameter 8 shows areas. Area overlays
            // are exclusive (see TableParameter.areasChanged). setting follows, so that the
            // defaults come back with the data (TableParameter.updateAvailable) and are saved.
            if (parameter.gridStateProperty != null) {
                parameter.gridStateProperty.get().setting.set(true);
                parameter.gridStateProperty.get().visible.set(true);
            }
            // This branch reads areasStateProperty directly, so it relies on the wave-height row
            // having an area layer.
            if (GridLocation.PARAM_WAVE_HS_SSW == parameter.parameterId) {
                parameter.areasStateProperty.get().setting.set(true);
                parameter.areasStateProperty.get().visible.set(true);
            } else if (parameter.areasStateProperty != null) {
                parameter.areasStateProperty.get().setting.set(false);
                parameter.areasStateProperty.get().visible.set(false);
            }
        }
        map.revalidateWeatherData();
    }

    public class ParameterStatePropertyCheckBoxTableCell extends TableCell<AbstractTableParameter, SimpleObjectProperty<ParameterDisplayState>> {
        /**
         * A single checkbox per cell, reused for whichever row the cell currently shows.
         */
        final CheckBox cb = new CheckBox();
        /**
         * The visible property the checkbox is bound to right now, remembered so the binding can
         * be removed when the cell moves to another row.
         */
        private Property<Boolean> boundVisible;

        @Override
        public void updateItem(final SimpleObjectProperty<ParameterDisplayState> item, boolean empty) {
            super.updateItem(item, empty);
            // Without unbinding first, a reused cell would keep syncing with the previous row's
            // visible flag, and one click would change two rows.
            if (boundVisible != null) {
                cb.selectedProperty().unbindBidirectional(boundVisible);
                boundVisible = null;
            }
            if (!empty) {
                // A null item means the row has no such layer, because its state property is null,
                // so no checkbox is shown.
                if (item != null) {
                    setGraphic(cb);
                    // The handler is replaced on each update so it captures the current item.
                    // Action events come from user clicks, not from binding updates, so
                    // programmatic changes to visible leave setting alone.
                    cb.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // setting keeps the user's intent apart from visible, so updateAvailable
                            // can show the layer again when data returns.
                            item.get().setting.set(cb.isSelected());
                        }
                    });
                    boundVisible = item.getValue().visible;
                    cb.selectedProperty()
                            .bindBidirectional(boundVisible);
                    // bind replaces any earlier binding, so no explicit unbind is needed. The box
                    // is greyed out while data is missing or the disabled flag is set.
                    cb.disableProperty()
                            .bind(
                                    item.getValue().available.not()
                                            .or(item.getValue().disabled));
                } else {
                    setGraphic(null);
                }
            } else {
                setGraphic(null);
            }
        }
    }
}
