/*
 * Builds and lays out the waypoint table of a voyage view. The constructor creates every column
 * once, binds each to a waypoint property by name, and gives it a cell factory that formats the
 * value with locale-aware number or date formats. Two paths decide which columns are visible:
 * updateColumns picks a fixed set from the showExtended flag and reruns whenever that flag
 * changes, while applyParameters picks columns from integer codes in a JSON object. The date-only
 * and time-only formats copy their time zone from the shared date format, and updateTimeHeader
 * copies it again when needed. Rows that hold featured waypoints receive a CSS pseudo class.
 */
package de.lorveria.viewer.application.license;

import de.lorveria.viewer.common.format.DoubleFormat;
import de.lorveria.viewer.common.format.FloatFormat;
import de.lorveria.viewer.common.format.OptionalIntegerFormat;
import de.lorveria.viewer.common.format.PrimaryUnitFormat;
import de.lorveria.viewer.common.format.SecondaryUnitFormat;
import de.lorveria.viewer.common.format.StringFormat;
import de.lorveria.viewer.common.format.TimestampFormat;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.io.TimeZoneFormatter;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.components.cells.AnchorCell;
import de.lorveria.viewer.fx.components.cells.EditableCell;
import de.lorveria.viewer.fx.components.cells.ThresholdCell;
import de.lorveria.viewer.fx.components.cells.ThresholdHighlightCell;
import de.lorveria.viewer.fx.components.cells.WaypointTableController;
import de.lorveria.viewer.fx.components.cells.WeatherIconCell;
import de.lorveria.viewer.fx.components.cells.WeatherImageCell;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Route;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.model.WaypointRoute;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Column objects live in fields and are never recreated after construction. Later layout changes
 * only clear and re-add them, so their widths and cell factories carry over from one layout to the
 * next.
 */
public class VoyageTableView extends WaypointTableController{
	
	
	/**
	 * Creates the VoyageTableView that controls the waypoint table.
	 *  It determines how the table is filled, how the columns are laid out
	 *  and what content shall be shown.
	 *  
	 * @param parentStage Stage that holds the whole application
	 * @param resources Localization resources for the main viewer
	 * @param resource URL passed on to the table controller
	 * @param formatter Provides the selected localization for number/unit conversion
	 * @param dateFormat Provides the formatting for dates and time (Has TimeZone)
	 * @param appThemeImage Not used
	 * @param weatherThemeImage Icon image passed on to the table controller
	 * @param table Table that shows the waypoints
	 * @param list Waypoints shown in the table
	 * @param obTree Not used
	 * @param showExtended Whether the current columns are shown as well
	 */
	public VoyageTableView(Stage parentStage,
			ResourceBundle resources, 
			URL resource, 
			WeatherFormatter formatter, 
			SimpleDateFormat dateFormat,
			Image appThemeImage,
			Image weatherThemeImage,
			TableView<Waypoint> table,
			ObservableList<Waypoint> list,
			Route obTree,
			BooleanProperty showExtended
			) {
		// The parent controller receives the stage, resources, table and list. The date format is
		// stored right after because updateTimeHeader, called further down in this constructor,
		// reads it.
		super(parentStage, resources, resource, weatherThemeImage, weatherThemeImage, table, list);
		this.dateFormat = dateFormat;
		
		
		// The model is built on the same observable list that becomes the table's items, so the
		// model and the table work on one set of waypoints.
		this.model = new WaypointRoute(list);
		
		
		// One locale, taken from the resource bundle, drives every date and number format below,
		// so separators and month names match the loaded language.
		Locale loc = resources.getLocale();
		
		// Date only formatter
		String dateFormatString = resources.getString("others.date.only.format");
		// The date-only pattern comes from the bundle. Its zone is copied from dateFormat so a
		// date in this column changes at the same midnight as the zone named in the time header.
		this.dateOnlyFormat = new SimpleDateFormat(dateFormatString, loc);
		dateOnlyFormat.setTimeZone(dateFormat.getTimeZone());

		
		// WP Date
		dateColumn = new TableColumn<Waypoint, Long>(resources.getString("voyagetable.column.date"));
		dateColumn.setSortable(false);
		dateColumn.setEditable(false);
		dateColumn.setMinWidth(50.0);
		dateColumn.setPrefWidth(70.0);
		// PropertyValueFactory finds the value by reflection from the given name, through a
		// timestampProperty() or getTimestamp() on the row's waypoint. A name with no match gives
		// an empty cell rather than a build error, so renaming a Waypoint property silently blanks
		// the column.
		dateColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Long>("timestamp"));
		// Each cell gets its own TimestampFormat, but all of them wrap the one dateOnlyFormat
		// object. Changing that object's zone therefore changes every date cell once the table
		// redraws.
		dateColumn.setCellFactory(y -> {
			return new EditableCell<>(new TimestampFormat(dateOnlyFormat));
		});
		

		// Time only formatter
		String stringFormatTime = resources.getString("others.time.only.format");
		timeOnlyFormat = new SimpleDateFormat(stringFormatTime, loc);
		timeOnlyFormat.setTimeZone(dateFormat.getTimeZone());
		
		// WP Time
		timeColumn = new TableColumn<Waypoint, Long>();
		// Sets the header text with the zone label and resets both derived formats' zones. It
		// needs dateOnlyFormat and timeOnlyFormat already built above; moved any earlier, it would
		// hit a null field.
		updateTimeHeader();
		timeColumn.setSortable(false);
		timeColumn.setEditable(false);
		timeColumn.setMinWidth(75.0);
		timeColumn.setPrefWidth(75.0);
		// Binds the same timestamp property as the date column. The two columns differ only in the
		// format their cells apply.
		timeColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Long>("timestamp"));
		timeColumn.setCellFactory(y -> {
			return new EditableCell<>(new TimestampFormat(timeOnlyFormat));
		});

		// WP Name
		nameColumn = new TableColumn<Waypoint, String>(resources.getString("voyagetable.column.name"));
		nameColumn.setSortable(false);
		nameColumn.setEditable(false);
		nameColumn.setMinWidth(50.0);
		nameColumn.setPrefWidth(150.0);
		nameColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String>("name"));
		nameColumn.setCellFactory(y -> {
			return new EditableCell<>(new StringFormat(), Pos.CENTER_LEFT);
		});

		// WP Idle
		idleColumn = new TableColumn<Waypoint, Boolean>("");
		idleColumn.setSortable(false);
		idleColumn.setEditable(false);
		idleColumn.setMinWidth(50.0);
		idleColumn.setPrefWidth(50.0);
		idleColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Boolean>("isIdle"));
		idleColumn.setCellFactory(y -> {
			return new AnchorCell<Waypoint, Boolean>();
		});

		
		// WP Index
		waypointColumn = new TableColumn<Waypoint, Integer>();
		// A Label set as the header graphic carries the tooltip, since a header given only a text
		// string has no tooltip of its own. The column's text stays unset for these columns.
		Label wLabel = new Label(resources.getString("voyagetable.column.wp"));
		wLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.wp")));
		waypointColumn.setGraphic(wLabel);
		waypointColumn.setSortable(false);
		waypointColumn.setEditable(false);
		waypointColumn.setMinWidth(50.0);
		waypointColumn.setPrefWidth(50.0);
		waypointColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Integer>("idx"));
		waypointColumn.setCellFactory(y -> {
			return new EditableCell<>(new OptionalIntegerFormat());
		});

		// Latitude/Longitude
		latitudeColumn = new TableColumn<Waypoint, Double>(resources.getString("voyagetable.column.latitude"));
		latitudeColumn.setSortable(false);
		latitudeColumn.setEditable(false);
		latitudeColumn.setMinWidth(50.0);
		latitudeColumn.setPrefWidth(80.0);
		latitudeColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Double>("lat"));
		latitudeColumn.setCellFactory(y -> {
			// Latitude uses SecondaryUnitFormat and longitude uses PrimaryUnitFormat. Both take
			// the weather formatter passed to the constructor and the shared locale.
			return new EditableCell<>(new SecondaryUnitFormat(formatter, loc));
		});
		longitudeColumn = new TableColumn<Waypoint, Double>(resources.getString("voyagetable.column.longitude"));
		longitudeColumn.setSortable(false);
		longitudeColumn.setEditable(false);
		longitudeColumn.setMinWidth(50.0);
		longitudeColumn.setPrefWidth(80.0);
		longitudeColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Double>("lon"));
		longitudeColumn.setCellFactory(y -> {
			return new EditableCell<>(new PrimaryUnitFormat(formatter, loc));
		});

		
		// Course
		courseColumn = new TableColumn<Waypoint, Double>();
		Label cLabel = new Label(resources.getString("voyagetable.column.course"));
		cLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.course")));
		courseColumn.setGraphic(cLabel);
		courseColumn.setSortable(false);
		courseColumn.setEditable(false);
		courseColumn.setMinWidth(50.0);
		courseColumn.setPrefWidth(50.0);
		courseColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Double>("coursePositive"));
		courseColumn.setCellFactory(y -> {
			// The filter is built from courseWarningLimit each time a cell is made, with the style
			// name "warning". It reads a ready property because field initializers run right after
			// the super call, before this lambda can ever be invoked.
			return new ThresholdCell<>(new DoubleFormat(resources.getString("others.course.pattern"), loc), 100, notGreaterThanFilter(courseWarningLimit), "warning");
		});

		
		// Speed
		speedColumn = new TableColumn<Waypoint, Double>();
		Label sLabel = new Label(resources.getString("voyagetable.column.speed"));
		sLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.speed")));
		speedColumn.setGraphic(sLabel);
		speedColumn.setSortable(false);
		speedColumn.setEditable(false);
		speedColumn.setMinWidth(50.0);
		speedColumn.setPrefWidth(50.0);
		speedColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Double>("speed"));
		speedColumn.setCellFactory(y -> {
			return new EditableCell<>(new DoubleFormat(resources.getString("others.kts.pattern"), loc));
		});


		
		// Distance
		distanceColumn = new TableColumn<Waypoint, Double>(resources.getString("voyagetable.column.distance"));
		distanceColumn.setSortable(false);
		distanceColumn.setEditable(false);
		distanceColumn.setMinWidth(50.0);
		distanceColumn.setPrefWidth(70.0);
		distanceColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Double>("distanceToMe"));
		distanceColumn.setCellFactory(y -> {
			return new EditableCell<>(new DoubleFormat(resources.getString("others.sm.pattern"), loc));
		});

		// True Wind Speed
		windSpeedColumn = new TableColumn<Waypoint, String[]>();
		Label twsLabel = new Label(resources.getString("voyagetable.column.tws"));
		twsLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.tws")));
		windSpeedColumn.setGraphic(twsLabel);
		windSpeedColumn.setSortable(false);
		windSpeedColumn.setEditable(false);
		windSpeedColumn.setMinWidth(50.0);
		windSpeedColumn.setPrefWidth(50.0);
		windSpeedColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String[]>("tWSInKtsAndBft"));
		windSpeedColumn.setCellFactory(y -> {
			// Wind speed and gust cells both build their filter from speedWarningLimit, so one
			// limit value drives the warning style in both columns. The value is a String array,
			// so the cell itself renders it without a format object.
			return new ThresholdHighlightCell<Waypoint, String[]>(24, greaterThanFilter(speedWarningLimit), "warning");
		});

		// True Wind Direction
		windDirectionColumn = new TableColumn<Waypoint,  Object[]>();
		Label twdLabel = new Label(resources.getString("voyagetable.column.twd"));
		twdLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.twd")));
		windDirectionColumn.setGraphic(twdLabel);
		windDirectionColumn.setSortable(false);
		windDirectionColumn.setEditable(false);
		windDirectionColumn.setMinWidth(50.0);
		windDirectionColumn.setPrefWidth(50.0);
		// The value is an Object array that WeatherImageCell renders as an image instead of as
		// text.
		windDirectionColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Object[]>("tWDWithFileName"));
		windDirectionColumn.setCellFactory(y -> {
			return new WeatherImageCell<Waypoint, Object[]>();
		});
		
		
		// Apparent Wind Direction
		awdColumn = new TableColumn<Waypoint, String>();
		Label awdLabel = new Label(resources.getString("voyagetable.column.awd"));
		awdLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.awd")));
		awdColumn.setGraphic(awdLabel);
		awdColumn.setSortable(false);
		awdColumn.setEditable(false);
		awdColumn.setMinWidth(50.0);
		awdColumn.setPrefWidth(50.0);
		awdColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String>("awdSide"));
		awdColumn.setCellFactory(y -> {
			return new EditableCell<>(new StringFormat());
		});

		// Apparent Wind Speed
		awsColumn = new TableColumn<Waypoint, Float>();
		Label awsLabel = new Label(resources.getString("voyagetable.column.aws"));
		awsLabel.setTooltip(new Tooltip(resources.getString("tooltip.voyagetable.column.aws")));
		awsColumn.setGraphic(awsLabel);
		awsColumn.setSortable(false);
		awsColumn.setEditable(false);
		awsColumn.setMinWidth(50.0);
		awsColumn.setPrefWidth(50.0);
		awsColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("aws"));
		awsColumn.setCellFactory(y -> {
			// A missing value shows as "---". The decimal pattern comes from
			// WeatherFormatter.getDecimalPattern with a different number for each Float weather
			// column below; the numbers are passed through unchanged.
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(24), loc, "---"));
		});
		
		// True Wind Gust
		gustColumn = new TableColumn<Waypoint,  String[]>(resources.getString("voyagetable.column.gust"));
		gustColumn.setSortable(false);
		gustColumn.setEditable(false);
		gustColumn.setMinWidth(50.0);
		gustColumn.setPrefWidth(50.0);
		gustColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String[]>("gustInKtsAndBft"));
		gustColumn.setCellFactory(y -> {
			return new ThresholdHighlightCell<Waypoint, String[]>(2, greaterThanFilter(speedWarningLimit), "warning");
		});

		// Current Speed
		currentSpeedColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.currentspeed"));
		currentSpeedColumn.setSortable(false);
		currentSpeedColumn.setEditable(false);
		currentSpeedColumn.setMinWidth(50.0);
		currentSpeedColumn.setPrefWidth(50.0);
		currentSpeedColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("currentSpeedRaw"));
		currentSpeedColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(26), loc, "---"));
		});


		// Current Direction
		currentDirectionColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.currentdirection"));
		currentDirectionColumn.setSortable(false);
		currentDirectionColumn.setEditable(false);
		currentDirectionColumn.setMinWidth(50.0);
		currentDirectionColumn.setPrefWidth(50.0);
		currentDirectionColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("currentDirectionRaw"));
		currentDirectionColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(27), loc, "---"));
		});

		// Wave Height
		waveHeightColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.waveheight"));
		waveHeightColumn.setSortable(false);
		waveHeightColumn.setEditable(false);
		waveHeightColumn.setMinWidth(50.0);
		waveHeightColumn.setPrefWidth(50.0);
		waveHeightColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("waveHeightRaw"));
		waveHeightColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(8), loc, "---"));
		});

		//  Swell Direction
		swellDirectionColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.swelldirection"));
		swellDirectionColumn.setSortable(false);
		swellDirectionColumn.setEditable(false);
		swellDirectionColumn.setMinWidth(50.0);
		swellDirectionColumn.setPrefWidth(50.0);
		swellDirectionColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("swellDirectionRaw"));
		swellDirectionColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(9), loc, "---"));
		});
		
		//  Wave Period
		wavePeriodColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.period"));
		wavePeriodColumn.setSortable(false);
		wavePeriodColumn.setEditable(false);
		wavePeriodColumn.setMinWidth(50.0);
		wavePeriodColumn.setPrefWidth(50.0);
		wavePeriodColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("wavePeriodRaw"));
		wavePeriodColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(11), loc, "---"));
		});

		
		// Pressure
		pressureColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.pressure"));
		pressureColumn.setSortable(false);
		pressureColumn.setEditable(false);
		pressureColumn.setMinWidth(50.0);
		pressureColumn.setPrefWidth(70.0);
		pressureColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("pressureRaw"));
		pressureColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(0), loc, "---"));
		});

		// Temperature
		temperatureColumn = new TableColumn<Waypoint, Float>(resources.getString("voyagetable.column.temperature"));
		temperatureColumn.setSortable(false);
		temperatureColumn.setEditable(false);
		temperatureColumn.setMinWidth(50.0);
		temperatureColumn.setPrefWidth(50.0);
		temperatureColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, Float>("tmpRaw"));
		temperatureColumn.setCellFactory(y -> {
			return new EditableCell<>(new FloatFormat(WeatherFormatter.getDecimalPattern(1), loc, "---"));
		});

		// Weather
		weatherColumn = new TableColumn<Waypoint, String>(resources.getString("voyagetable.column.weather"));
		weatherColumn.setSortable(false);
		weatherColumn.setEditable(false);
		weatherColumn.setMinWidth(50.0);
		weatherColumn.setPrefWidth(70.0);
		// The column binds a file name string, and WeatherIconCell renders that name as an icon
		// instead of showing the text.
		weatherColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String>("weatherFileName"));
		weatherColumn.setCellFactory(y -> {
			return new WeatherIconCell<>();
		});


		// Cloud Cover
		cloudCoverColumn = new TableColumn<Waypoint, String>(resources.getString("voyagetable.column.cloudcover"));
		cloudCoverColumn.setSortable(false);
		cloudCoverColumn.setEditable(false);
		cloudCoverColumn.setMinWidth(50.0);
		cloudCoverColumn.setPrefWidth(50.0);
		cloudCoverColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String>("cloudCover"));
		cloudCoverColumn.setCellFactory(y -> {
			return new EditableCell<>(new StringFormat());
		});

		// Precipitation
		precipitationColumn = new TableColumn<Waypoint, String>(resources.getString("voyagetable.column.precipitation"));
		precipitationColumn.setSortable(false);
		precipitationColumn.setEditable(false);
		precipitationColumn.setMinWidth(50.0);
		precipitationColumn.setPrefWidth(50.0);
		precipitationColumn.setCellValueFactory(new PropertyValueFactory<Waypoint, String>("precipitation"));
		precipitationColumn.setCellFactory(y -> {
			return new EditableCell<>(new StringFormat());
		});

		// Sets the first layout from the flag's current value. The listener added below keeps the
		// layout in step after that.
		updateColumns(showExtended);

	
		table.setEditable(true);
		table.setPrefWidth(1200);
		// The pseudo class lets the stylesheet style featured rows with a :wp selector without
		// adding or removing style classes.
		PseudoClass wpClass = PseudoClass.getPseudoClass("wp");
		
		// Rows of featured waypoints get the "wp" pseudo class
		this.rowFactory = tV->{
			TableRow<Waypoint> row = new TableRow<>();
			row.itemProperty().addListener((obs, oldItem, newItem)->{
				if(newItem!=null){
					// isFeatured is evaluated only here, when the row's item changes. A waypoint
					// whose origin changes while it is shown keeps its old styling until the row
					// gets another item or the table rebuilds its rows.
					row.pseudoClassStateChanged(wpClass, isFeatured(newItem));
				}
				else{
					// A row that becomes empty must drop the class. Otherwise a reused row would
					// keep the highlight of the waypoint it showed before.
					row.pseudoClassStateChanged(wpClass, false);
				}
			});
			return row;
		};
		
		table.setRowFactory(this.rowFactory);
		
		
		// Attach parent list
		table.setItems(list);
	
		
		showExtended.addListener(new ChangeListener() {

			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				// Compares the old and new values by reference. When the test passes, the whole
				// column list is cleared and rebuilt from the flag, which replaces any layout
				// applyParameters set.
				if(oldValue!=newValue)
					updateColumns(showExtended);
				
			}});
		
		// Every row is exactly 35 pixels tall whatever its content. This lets the table skip
		// measuring each row.
		this.table.setFixedCellSize(35);
	}

			
	/**
	 * Returns true only for a FeaturedWaypoint whose origin is non-null. A plain Waypoint, a null
	 * argument (instanceof is false for null) or a FeaturedWaypoint without an origin all give
	 * false.
	 */
	public boolean isFeatured(Waypoint w) {
		return (w instanceof FeaturedWaypoint && ((FeaturedWaypoint) w).getOrigin() != null);
	}
	
	/**
	 * Makes the table rebuild its visible cells so they read their values and run the row
	 * factory's styling again, including the featured check that otherwise runs only on item
	 * changes.
	 */
	public void refreshRows() {
		table.refresh();
	}

	/**
	 * The header is the bundle's "others.time" text, a space, and the zone label in parentheses.
	 * For example, if the text is "Time" and the label is L, the header reads "Time (L)".
	 */
	public void updateTimeHeader() {
		TimeZoneFormatter tzf = new TimeZoneFormatter(dateFormat);
		String label = tzf.getZoneLabel();
		String header = resources.getString("others.time") + " (" + label + ")";
		timeColumn.setText(header);
		// The derived formats hold their own zone setting. Without these two copies, changing
		// dateFormat's zone would update the header but leave the date and time cells in the old
		// zone.
		this.dateOnlyFormat.setTimeZone(dateFormat.getTimeZone());
		this.timeOnlyFormat.setTimeZone(dateFormat.getTimeZone());
		// A refresh is needed because the timestamps themselves did not change, only how they are
		// formatted, so no property change would make the cells redraw.
		table.refresh();
	}

	// Add columns in the appropriate order.
	private void updateColumns(BooleanProperty showExtended) {
		// Clearing first means the method can run on every flag change without duplicating columns
		// or keeping an older order.
		table.getColumns().clear();
		
		// The extended layout has 25 columns. It adds current speed and current direction between
		// wave period and pressure.
		if(showExtended.get()) {
			table.getColumns().addAll(
					nameColumn,
					idleColumn,
					waypointColumn,
					dateColumn,
					timeColumn,
					latitudeColumn,
					longitudeColumn,
					distanceColumn,
					courseColumn,
					speedColumn,
					windDirectionColumn,
					windSpeedColumn,
					gustColumn,
					awdColumn,
					awsColumn,
					waveHeightColumn,
					swellDirectionColumn,
					wavePeriodColumn,
					currentSpeedColumn,
					currentDirectionColumn,
					pressureColumn,
					weatherColumn,
					temperatureColumn,
					cloudCoverColumn,
					precipitationColumn);
		}
		else {
			// The plain layout has the other 23 columns in the same order, without the two current
			// columns.
			table.getColumns().addAll(
					nameColumn,
					idleColumn, 
					waypointColumn,
					dateColumn, 
					timeColumn, 
					latitudeColumn,
					longitudeColumn,
					distanceColumn, 
					courseColumn, 
					speedColumn,
					windDirectionColumn,
					windSpeedColumn,
					gustColumn,
					awdColumn,
					awsColumn,
					waveHeightColumn,
					swellDirectionColumn,
					wavePeriodColumn,
					pressureColumn,
					weatherColumn,
					temperatureColumn,
					cloudCoverColumn,
					precipitationColumn 
					);		
			}
	}

	
	
	/**
	 * Replaces any layout with ten base columns plus optional ones selected by integer codes in
	 * the "parameters" array. Optional columns are appended in this method's fixed order, whatever
	 * order the codes come in. For example, parameters [0, 3] give the ten base columns, then wind
	 * direction and wind speed, then pressure: 13 columns. The contains checks compare with boxed
	 * Integer values, so a code held as another numeric type does not match.
	 */
	public void applyParameters(JsonObject data, BooleanProperty isComplete) {
		
		// Any value other than a JsonArray fails this cast before the table's columns are cleared.
		JsonArray parameters = (JsonArray)data.getValue("parameters");
		table.getColumns().clear();
		table.getColumns().addAll(					
				// DESCRIPTION, ICON, WP#, DATE, TIME, POS, DIST, COS, SOG
				nameColumn,
				idleColumn, 
				waypointColumn,
				dateColumn, 
				timeColumn, 
				latitudeColumn,
				longitudeColumn,
				distanceColumn, 
				courseColumn, 
				speedColumn
				);
		
		// Wind TWD, TWS 
		if(parameters.getValues().contains(3)) {
			// Direction is added before speed, the same order updateColumns uses.
			table.getColumns().add(windDirectionColumn);
			table.getColumns().add(windSpeedColumn);
		}
		// AWD, AWS
		if(parameters.getValues().contains(100)) {
			// The apparent wind pair is added before gust here, the reverse of the order in
			// updateColumns.
			table.getColumns().add(awdColumn);
			table.getColumns().add(awsColumn);
		}
		// Gust
		if(parameters.getValues().contains(2)) {
			table.getColumns().add(gustColumn);
		}
		
		// Wave Height
		if(parameters.getValues().contains(8)) {
			table.getColumns().add(waveHeightColumn);
		}
		
		// Swell Direction
		if(parameters.getValues().contains(9)) {
			table.getColumns().add(swellDirectionColumn);
		}
		
		// Wave Period
		if(parameters.getValues().contains(11)) {
			table.getColumns().add(wavePeriodColumn);
		}
		
		// Current Speed, Current Direction
		if(isComplete.get() && parameters.getValues().contains(5)) {
			// The current columns need both a true isComplete flag and code 5. Code 5 alone adds
			// nothing.
			table.getColumns().add(currentSpeedColumn);
			table.getColumns().add(currentDirectionColumn);
		}
		
		// Pressure
		if(parameters.getValues().contains(0)) {
			table.getColumns().add(pressureColumn);
		}
		
		
		// Weather Icon
		if(parameters.getValues().contains(17)) {
			// The weather icon column is placed between pressure and temperature, as in
			// updateColumns.
			table.getColumns().add(weatherColumn);
		}
		
		// Temperature
		if(parameters.getValues().contains(1)) {
			table.getColumns().add(temperatureColumn);
		}
		
		
		// Cloud Cover
		if(parameters.getValues().contains(7)) {
			table.getColumns().add(cloudCoverColumn);
		}
		
		// Precipitation
		if(parameters.getValues().contains(19)) {
			// Precipitation is always last when present, so the base columns stay leftmost
			// whatever codes arrive.
			table.getColumns().add(precipitationColumn);
		}
	}

	// Table Columns
	private TableColumn<Waypoint, String> nameColumn;	
	private TableColumn<Waypoint, Boolean> idleColumn;	
	/**
	 * The date and time columns both bind the waypoint timestamp and differ only in the formats
	 * below.
	 */
	private TableColumn<Waypoint, Long> dateColumn;
	private TableColumn<Waypoint, Long> timeColumn;
	private TableColumn<Waypoint, Integer> waypointColumn;
	private TableColumn<Waypoint, Double> latitudeColumn;
	private TableColumn<Waypoint, Double> longitudeColumn;
	private TableColumn<Waypoint, Double> distanceColumn;
	private TableColumn<Waypoint, Double> courseColumn;
	private TableColumn<Waypoint, Double> speedColumn;
	private TableColumn<Waypoint, String[]> windSpeedColumn;
	private TableColumn<Waypoint, Float> awsColumn;
	private TableColumn<Waypoint, Object[]> windDirectionColumn;
	private TableColumn<Waypoint, String[]> gustColumn;
	private TableColumn<Waypoint, String> awdColumn;
	private TableColumn<Waypoint, Float> currentSpeedColumn;
	private TableColumn<Waypoint, Float> currentDirectionColumn;
	private TableColumn<Waypoint, String> weatherColumn;
	private TableColumn<Waypoint, Float> waveHeightColumn;
	private TableColumn<Waypoint, Float> swellDirectionColumn;
	private TableColumn<Waypoint, Float> wavePeriodColumn;
	private TableColumn<Waypoint, Float> pressureColumn;
	private TableColumn<Waypoint, Float> temperatureColumn;
	private TableColumn<Waypoint, String> cloudCoverColumn;	
	private TableColumn<Waypoint, String> precipitationColumn;

	// Formats
	private SimpleDateFormat dateFormat;
	/**
	 * The date-only and time-only formats take their zone from dateFormat. The constructor and
	 * updateTimeHeader are the places that copy it across.
	 */
	private SimpleDateFormat dateOnlyFormat;	
	private SimpleDateFormat timeOnlyFormat;

	// Threshold Filtering
	private SimpleDoubleProperty speedWarningLimit = new SimpleDoubleProperty(38.0);
	/**
	 * courseWarningLimit feeds the course column's filter; speedWarningLimit feeds wind speed and
	 * gust. Both are properties, so each filter receives an observable value rather than a copied
	 * number.
	 */
	private SimpleDoubleProperty courseWarningLimit = new SimpleDoubleProperty(40.0);
	/**
	 * The field holds the same factory object installed on the table, so this controller can still
	 * reach it later.
	 */
	private Callback<TableView<Waypoint>, TableRow<Waypoint>> rowFactory;
	
	
}
