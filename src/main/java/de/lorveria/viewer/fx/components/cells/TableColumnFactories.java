/*
 * Supplies cell value factories for a table of Message2 rows, one for each of category, level,
 * time, detail and title. Each factory returns the row's property object itself, so the table cell
 * observes it and refreshes when the message changes. The factories are inner classes, so creating
 * one needs an enclosing TableColumnFactories instance.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.messages.Message2;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

public class TableColumnFactories extends TableViewController<Message2> {
    /**
     * All arguments go unchanged to TableViewController; nothing else is set up here.
     */
    public TableColumnFactories(Stage parent, ResourceBundle resources, URL location, Image iconMap, Image iconSatTrek, TableView<Message2> waypointTable, ObservableList<Message2> waypoints) {
        super(parent, resources, location, iconMap, iconSatTrek, waypointTable, waypoints);
    }

    public final class TypeValueFactory implements Callback<TableColumn.CellDataFeatures<Message2, Message2.Category>, ObservableValue<Message2.Category>> {
        @Override
        public ObservableValue<Message2.Category> call(TableColumn.CellDataFeatures<Message2, Message2.Category> features) {
            return (features.getValue()).categoryProperty();
        }
    }

    /**
     * Yields the Level2 values that StatusIconCell renders.
     */
    public final class StatusValueFactory implements Callback<TableColumn.CellDataFeatures<Message2, Message2.Level2>, ObservableValue<Message2.Level2>> {
        @Override
        public ObservableValue<Message2.Level2> call(TableColumn.CellDataFeatures<Message2, Message2.Level2> features) {
            return (features.getValue()).levelProperty();
        }
    }

    /**
     * Feeds the time column with the message's time as a Long.
     */
    public final class LongValueFactory implements Callback<TableColumn.CellDataFeatures<Message2, Long>, ObservableValue<Long>> {
        @Override
        public ObservableValue<Long> call(TableColumn.CellDataFeatures<Message2, Long> features) {
            return (features.getValue()).timeProperty();
        }
    }

    /**
     * Detail and title are both String columns, so the factory chosen decides which text a column
     * shows.
     */
    public final class TextValueFactory implements Callback<TableColumn.CellDataFeatures<Message2, String>, ObservableValue<String>> {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<Message2, String> features) {
            return (features.getValue()).detailProperty();
        }
    }

    public final class LabelValueFactory implements Callback<TableColumn.CellDataFeatures<Message2, String>, ObservableValue<String>> {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<Message2, String> features) {
            return (features.getValue()).titleProperty();
        }
    }
}
