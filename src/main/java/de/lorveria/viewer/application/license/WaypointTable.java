/*
 * Builds the columns of a JavaFX waypoint table for one route and handles the per-row copy and
 * delete buttons. The constructor creates each column with its value source, cell renderer and
 * commit handler, then adds them in a fixed order, with two UTC date and time columns only when
 * the log switch is on. It then calls showRoute, which points the table, the inherited model and
 * the items list at the route's waypoint list. The copy and delete buttons share one
 * ActionHandler, which changes the waypoints through the stored Route and not through the table's
 * items.
 */
package de.lorveria.viewer.application.license;

import de.lorveria.viewer.common.format.DecimalCoordinateFormat;
import de.lorveria.viewer.common.format.DegreeMinuteFormat;
import de.lorveria.viewer.common.format.DoubleFormat;
import de.lorveria.viewer.common.format.HemisphereFormat;
import de.lorveria.viewer.common.format.OptionalIntegerFormat;
import de.lorveria.viewer.common.format.StringFormat;
import de.lorveria.viewer.common.format.TimestampFormat;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.fx.components.cells.ActionButtonCell;
import de.lorveria.viewer.fx.components.cells.CoordinateEditCell;
import de.lorveria.viewer.fx.components.cells.EditableCell;
import de.lorveria.viewer.fx.components.cells.PeriodSpinnerCell;
import de.lorveria.viewer.fx.components.cells.WaypointTableController;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.model.WaypointRoute;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

public class WaypointTable extends WaypointTableController {

  /**
   * Replaced by each non-null showRoute call; ActionHandler inserts and removes waypoints through
   * whichever route was shown last.
   */
  private Route route;
  @SuppressWarnings("unused")
  private Callback<TableView<Waypoint>, TableRow<Waypoint>> rowFactory;

  public WaypointTable(ResourceBundle aRes, URL aUrl, Image aIcon, Image aAlertIcon, TableView<Waypoint> aWPTable,
      Route aRoute, boolean aLogSwitch, Stage aMainStage) {
    // aRoute must not be null here, since getList is called on it before any check; only showRoute
    // accepts null.
    super(aMainStage, aRes, aUrl, aIcon, aAlertIcon, aWPTable, aRoute.getList());
    route = aRoute;
    // The inherited model gets its own wrapper around the same list, and showRoute points it at
    // the new list each time a route is shown.
    model = new WaypointRoute(aRoute.getList());

    Locale loc = aRes.getLocale();
    String format = aRes.getString("others.date.only.format");
    SimpleDateFormat sdf = new SimpleDateFormat(format, loc);
    // Both timestamp columns format in UTC, not the local zone, so the date and time match the
    // "Time (UTC)" header.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    TableColumn<Waypoint, Long> colTimestampLog = new TableColumn<Waypoint, Long>("Date");
    colTimestampLog.setSortable(false);
    colTimestampLog.setEditable(false);
    colTimestampLog.setMinWidth(50);
    colTimestampLog.setPrefWidth(100);
    // Both timestamp columns read the same timestamp property and differ only in their date
    // pattern; each cell created by the factory reuses the one formatter built above.
    colTimestampLog.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
    colTimestampLog.setCellFactory(c -> new EditableCell<>(new TimestampFormat(sdf)));

    format = aRes.getString("others.time.only.format");
    SimpleDateFormat sdfTime = new SimpleDateFormat(format, loc);
    sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    TableColumn<Waypoint, Long> colTimeLog = new TableColumn<Waypoint, Long>("Time (UTC)");
    colTimeLog.setSortable(false);
    colTimeLog.setEditable(false);
    colTimeLog.setMinWidth(50);
    colTimeLog.setPrefWidth(50);
    colTimeLog.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
    colTimeLog.setCellFactory(c -> new EditableCell<>(new TimestampFormat(sdfTime)));

    TableColumn<Waypoint, String> colNameLog = new TableColumn<Waypoint, String>(aRes.getString("table.wp.name"));
    colNameLog.setSortable(false);
    colNameLog.setMinWidth(50);
    colNameLog.setPrefWidth(200);
    colNameLog.setCellValueFactory(new PropertyValueFactory<>("name"));
    colNameLog.setCellFactory(c -> new EditableCell<>(new StringFormat(), Pos.CENTER_LEFT));
    // The name column stays editable because it is not switched off and the table is made editable
    // below; committed edits go to WaypointNameEditHandler.
    colNameLog.setOnEditCommit(new WaypointNameEditHandler());

    TableColumn<Waypoint, Integer> colIdxLog = new TableColumn<Waypoint, Integer>(aRes.getString("table.wp.index"));
    colIdxLog.setSortable(false);
    colIdxLog.setEditable(false);
    colIdxLog.setMinWidth(50);
    colIdxLog.setPrefWidth(50);
    // Values come from IndexCellValueFactory rather than a waypoint property, and
    // OptionalIntegerFormat renders them.
    colIdxLog.setCellValueFactory(new IndexCellValueFactory());
    colIdxLog.setCellFactory(c -> new EditableCell<>(new OptionalIntegerFormat()));

    TableColumn<Waypoint, Double> colIdleTime = new TableColumn<Waypoint, Double>(aRes.getString("table.wp.idleTime"));
    colIdleTime.setSortable(false);
    colIdleTime.setEditable(true);
    colIdleTime.setMinWidth(50);
    colIdleTime.setPrefWidth(100);
    colIdleTime.setCellValueFactory(new PropertyValueFactory<>("idleTime"));
    // Idle time is edited in a PeriodSpinnerCell and committed through IdleTimeEditHandler.
    colIdleTime.setCellFactory(tc -> new PeriodSpinnerCell<Waypoint>());
    colIdleTime.setOnEditCommit(new IdleTimeEditHandler());

    ActionHandler waypointContextMenu = new ActionHandler();

    // Error dialog for an invalid latitude input
    AlertDlg alertLatitude = new AlertDlg(Alert.AlertType.ERROR, aRes, aUrl, aIcon,
        aRes.getString("table.wp.alert.latitude.title"), aRes.getString("table.wp.alert.latitude.header"),
        aRes.getString("table.wp.alert.latitude.content"), aMainStage);
    TableColumn<Waypoint, Double> colLatitude = new TableColumn<Waypoint, Double>(aRes.getString("table.wp.lat"));
    colLatitude.setSortable(false);
    colLatitude.setMinWidth(50);
    colLatitude.setPrefWidth(150);
    colLatitude.setCellValueFactory(new PropertyValueFactory<>("lat"));
    // The true flag passed to all three formats and to the cell selects latitude handling;
    // longitude passes false. Each cell gets new format instances but shares the one latitude
    // alert dialog.
    colLatitude.setCellFactory(c -> new CoordinateEditCell<Waypoint>(new DecimalCoordinateFormat(aRes.getString("table.wp.format.degree"), loc, aRes, true),
        new DegreeMinuteFormat(aRes.getString("table.wp.format.minute"), loc, aRes, true),
        new HemisphereFormat(loc, aRes, true), true, aRes, loc, alertLatitude));
    colLatitude.setOnEditCommit(new LatitudeEditHandler());

    // Error dialog for an invalid longitude input
    AlertDlg alertLongitude = new AlertDlg(Alert.AlertType.ERROR, aRes, aUrl, aIcon,
        aRes.getString("table.wp.alert.longitude.title"), aRes.getString("table.wp.alert.longitude.header"),
        aRes.getString("table.wp.alert.longitude.content"), aMainStage);
    TableColumn<Waypoint, Double> colLongitude = new TableColumn<Waypoint, Double>(aRes.getString("table.wp.lon"));
    colLongitude.setSortable(false);
    colLongitude.setMinWidth(50);
    colLongitude.setPrefWidth(150);
    colLongitude.setCellValueFactory(new PropertyValueFactory<>("lon"));
    colLongitude.setCellFactory(c -> new CoordinateEditCell<Waypoint>(new DecimalCoordinateFormat(aRes.getString("table.wp.format.degree"), loc, aRes, false),
        new DegreeMinuteFormat(aRes.getString("table.wp.format.minute"), loc, aRes, false),
        new HemisphereFormat(loc, aRes, false), false, aRes, loc, alertLongitude));
    colLongitude.setOnEditCommit(new LongitudeEditHandler());

    TableColumn<Waypoint, Double> colLegDistance =
        new TableColumn<Waypoint, Double>(aRes.getString("table.wp.leg.distance"));
    colLegDistance.setSortable(false);
    colLegDistance.setEditable(false);
    colLegDistance.setMinWidth(50);
    colLegDistance.setPrefWidth(80);
    // Leg distances come from TimeCellValueFactory and are shown with the distance pattern from
    // the resource bundle.
    colLegDistance.setCellValueFactory(new TimeCellValueFactory());
    colLegDistance
        .setCellFactory(c -> new EditableCell<>(new DoubleFormat(aRes.getString("table.wp.format.distance"), loc)));

    TableColumn<Waypoint, Double> colTotalDistance =
        new TableColumn<Waypoint, Double>(aRes.getString("table.wp.total.distance"));
    colTotalDistance.setSortable(false);
    colTotalDistance.setEditable(false);
    colTotalDistance.setMinWidth(50);
    colTotalDistance.setPrefWidth(80);
    // Total distances come from DistanceCellValueFactory and use the same distance pattern as the
    // leg column.
    colTotalDistance.setCellValueFactory(new DistanceCellValueFactory());
    colTotalDistance
        .setCellFactory(c -> new EditableCell<>(new DoubleFormat(aRes.getString("table.wp.format.distance"), loc)));

    TableColumn<Waypoint, Boolean> colActionCopy = new TableColumn<Waypoint, Boolean>();
    colActionCopy.setSortable(false);
    colActionCopy.setMinWidth(30);
    // The constant true value carries no waypoint data; the cell shows a copy button and reports
    // clicks to the shared handler.
    colActionCopy.setCellValueFactory(features -> new SimpleBooleanProperty(true));
    colActionCopy.setCellFactory(c -> new ActionButtonCell<Waypoint>(waypointContextMenu,
        ActionButtonCell.ActionType.COPY, aRes.getString("tooltip.copy.waypoint")));

    TableColumn<Waypoint, Boolean> colActionDelete = new TableColumn<Waypoint, Boolean>();
    colActionDelete.setSortable(false);
    colActionDelete.setMinWidth(30);
    // Same constant value as the copy column; the DELETE action type is what the handler uses to
    // tell the two buttons apart.
    colActionDelete.setCellValueFactory(features -> new SimpleBooleanProperty(true));
    colActionDelete.setCellFactory(c -> new ActionButtonCell<Waypoint>(waypointContextMenu,
        ActionButtonCell.ActionType.DELETE, aRes.getString("tooltip.delete.waypoint")));

    // With the log switch on, Date and Time sit between the index and latitude columns; otherwise
    // they are left out and the other columns keep their order.
    if (aLogSwitch) {
      aWPTable.getColumns().addAll(colNameLog, colIdxLog, colTimestampLog, colTimeLog, colLatitude, colLongitude,
          colIdleTime, colLegDistance, colTotalDistance, colActionCopy, colActionDelete);
    } else {
      aWPTable.getColumns().addAll(colNameLog, colIdxLog, colLatitude, colLongitude, colIdleTime, colLegDistance,
          colTotalDistance, colActionCopy, colActionDelete);
    }

    // allow the table to be editable
    aWPTable.setEditable(true);
    aWPTable.setPrefWidth(950);

    // The table has no items until this call, which binds it to the route passed in.
    showRoute(aRoute);
  }

  public void showRoute(Route aRoute) {
    if (aRoute != null) {
      // The table shows a sorted view over the route's list; binding its comparator to the table's
      // keeps the view in step with the table's sort order.
      SortedList<Waypoint> swp = new SortedList<>(aRoute.getList());
      swp.comparatorProperty().bind(table.comparatorProperty());
      table.setItems(swp);
      model.setWaypoints(aRoute.getList());
      items = aRoute.getList();
      route = aRoute;

    } else {
      // For null only the table is cleared; model, items and route keep the previous route, so
      // button actions would still act on that route.
      table.setItems(null);
    }
  }

  /**
   * Handles both action columns: the button's user data gives its cell, the cell gives the row,
   * and the action type picks copy or delete.
   */
  private class ActionHandler implements EventHandler<ActionEvent> {

    @Override
    public void handle(ActionEvent event) {

      Object object = event.getSource();
      // Events from anything other than a Button whose user data is an ActionButtonCell are
      // ignored.
      if ((object instanceof Button)) {
        Button btn = (Button)object;
        Object userData = btn.getUserData();
        if ((userData instanceof ActionButtonCell)) {
          ActionButtonCell<?> cell = (ActionButtonCell<?>)userData;

          // The row index refers to table.getItems(), which is the sorted view set in showRoute,
          // not the route's own list.
          int index = cell.getTableRow().getIndex();
          @SuppressWarnings("unchecked")
          Waypoint currentBuoy = table.getItems().get(index);

          if (cell.getAction() == ActionButtonCell.ActionType.COPY) {
            // the copy is moved 0.1 towards zero on both axes (or to 0.1 if the value is zero)
            double diff = 0.1;
            double lon = currentBuoy.getCoordinate().getLongitude();
            double lat = currentBuoy.getCoordinate().getLatitude();
            // For example, lon 8.5 becomes 8.4, lat -3.2 becomes -3.1 and a zero value becomes
            // 0.1; a value of 0.05 becomes -0.05, so small values cross zero.
            lon = (lon == 0.0 ? diff : (lon - (diff * Math.signum(lon))));
            lat = (lat == 0.0 ? diff : (lat - (diff * Math.signum(lat))));
            GeoPosition newPos = new GeoPosition(lon, lat, currentBuoy.getCoordinate().getType());
            // Only the name, the shifted position and the leg type are passed; idle time,
            // timestamp and other values of the original are not given to the copy here.
            Waypoint newBuoy = new Waypoint(currentBuoy.getName(), newPos, currentBuoy.getLegType());
            // An empty name is left empty; a non-empty one goes through Waypoint.getName together
            // with the current items list.
            if (newBuoy.getName().length() > 0) {
              newBuoy.setName(Waypoint.getName(newBuoy, newBuoy.getName(), items));
            }
            // Goes through the route, not the table items, placing the copy at index + 1, just
            // after the original, and then selecting it.
            route.add(index + 1, newBuoy);
            selectItem(newBuoy);
          } else if (cell.getAction() == ActionButtonCell.ActionType.DELETE) {
            // Removes the waypoint by object through the route, so its position in the sorted view
            // does not matter here.
            route.remove(currentBuoy);
          }
        }
      }
    }

  }
}
