/*
 * Turns either a voyage or a list of forecast points into a report string, with the voyage report
 * also available as CSV. The constructor reads the options, picks the builder by the runtime type
 * of the data and stores the finished text, which getReport then returns. Both builders write a
 * legend line, then hand the points to appendWaypointRows, which adds date headers and one row per
 * point inside the time window. appendLegend, appendSpacerRows and appendWaypointValues each check
 * the selected parameter codes in the same order, so their column counts and order must be kept in
 * step when a parameter is added.
 */
package de.lorveria.viewer.fx.report;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;
import de.lorveria.viewer.fx.model.Voyage;
import de.lorveria.viewer.fx.model.Waypoint;
import de.lorveria.viewer.fx.model.WaypointRoute;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.collections.ObservableList;

public class ReportGenerator {

	/**
	 * Option keys read from the options object: the format value must be an OutputFormat, the
	 * start and end times Long milliseconds, and the parameters entry a JSON array of Integer
	 * parameter codes.
	 */
	public static final String REPORT_FORMAT_KEY = "reportFormat";
	public static final String START_TIME_KEY = "startTime";
	public static final String END_TIME_KEY = "endTime";
	public static final String PARAMETERS_KEY = "parameters";
	public static final String TIME_STEP_KEY = "timeStep";
	/**
	 * The padded separator is used between cells in text output, the bare comma in CSV.
	 */
	private static final String COLUMN_SEPARATOR = " | ";
	private static final String CSV_SEPARATOR = ",";

	public enum OutputFormat {
		DEFAULT_TXT, DEFAULT_CSV
	}

	/**
	 * Stays null when the data container is neither a Voyage nor an ObservableList.
	 */
	private String report = null;

	private JsonObject options;
	private ResourceBundle bundle;
	private WeatherFormatter units;
	private OutputFormat outputFormat;

	/**
	 * All work happens at construction; options must not be null and must hold a parameters array,
	 * because the legend builder reads it unconditionally.
	 */
	public ReportGenerator(ResourceBundle bundle, WeatherFormatter units, Object dataContainer, JsonObject options) {
		this.bundle = bundle;
		this.units = units;
		this.options = options;

		// Text is the default when no format option is set.
		this.outputFormat = OutputFormat.DEFAULT_TXT;
		if (options.getValue(REPORT_FORMAT_KEY) != null) {
			this.outputFormat = (OutputFormat) options.getValue(REPORT_FORMAT_KEY);
		}

		// A Voyage is checked first; a list is assumed to hold Waypoint items and always gets the
		// text point report, whatever format the options ask for.
		if (dataContainer instanceof Voyage) {
			report = buildVoyageReport((Voyage) dataContainer, outputFormat);
		} else if (dataContainer instanceof ObservableList) {
			report = buildPointReport((ObservableList<Waypoint>) dataContainer);
		}
	}

	public String getReport() {
		return report;
	}

	/**
	 * Builds the voyage report: in text mode a header, one legend, day-grouped rows and a summary;
	 * in CSV mode only quoted cells, with a spacer row and the legend repeated before each day
	 * block.
	 */
	private String buildVoyageReport(Voyage voyage, OutputFormat outputFormat) {
		SimpleDateFormat formatDateOnly = new SimpleDateFormat(bundle.getString("report.date.only.format"),
				bundle.getLocale());
		// Both formatters use UTC so the printed date matches the UTC-midnight day boundaries
		// computed in appendWaypointRows.
		formatDateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat formatTimeOnly = new SimpleDateFormat(bundle.getString("report.time.only.format"),
				bundle.getLocale());
		formatTimeOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Number formats follow the bundle's locale, so decimal separators change with the
		// language; fuel gets its own pattern.
		DecimalFormat formatSpeed = ((DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale()));
		formatSpeed.applyPattern(bundle.getString("others.kts.pattern"));
		DecimalFormat formatFuel = ((DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale()));
		formatFuel.applyPattern(bundle.getString("others.tons.pattern"));

		ObservableList<Waypoint> waypoints = voyage.getRoute().getList();
		// The route wrapper is only used to number waypoint rows.
		WaypointRoute route = new WaypointRoute(waypoints);

		StringBuilder result = new StringBuilder();
		StringBuilder legendLine = new StringBuilder();
		StringBuilder dataRows = new StringBuilder();

		if (outputFormat == OutputFormat.DEFAULT_TXT) {
			String header = MessageFormat.format(bundle.getString("voyage.report.header"), voyage.getName(),
					formatSpeed.format(voyage.getBaseSpeed()));
			result.append(header);
		}
		String columnSeparator = COLUMN_SEPARATOR;
		// for CSV display set different content
		if (outputFormat == OutputFormat.DEFAULT_CSV) {
			columnSeparator = CSV_SEPARATOR;
		}
		String dateTimeSplitter = "\n";
		String emptyDateFiller = "";
		// The spacer string holds one comma for the position column plus one per parameter column,
		// so as a row it is a line of empty cells; the date filler drops its last comma. Example
		// with only wind selected: spacer ",,,", filler ",,", splitter ",,,\n".
		if (outputFormat == OutputFormat.DEFAULT_CSV) {
			StringBuilder tmpSplit = new StringBuilder();
			appendSpacerRows(tmpSplit, columnSeparator);
			emptyDateFiller = tmpSplit.substring(0, tmpSplit.length() - 1);
			tmpSplit.append("\n");
			dateTimeSplitter = tmpSplit.toString();
		}
		// CSV wraps the cells written by this report in double quotes; text mode leaves them bare.
		String contentQuote = "";
		// for CSV display set different content
		if (outputFormat == OutputFormat.DEFAULT_CSV) {
			contentQuote = "\"";
		}
		// The CSV legend reads its own resource keys, each with a .csv suffix.
		String localeSuffix = "";
		// for CSV display set different content
		if (outputFormat == OutputFormat.DEFAULT_CSV) {
			localeSuffix = ".csv";
		}
		// The first legend cell joins the general legend text and the time label; the position
		// column follows, then the parameter columns from appendLegend.
		legendLine.append(contentQuote);
		legendLine.append(bundle.getString("report.legend" + localeSuffix) + " ");
		legendLine.append(bundle.getString("report.legend.time" + localeSuffix));
		legendLine.append(contentQuote);
		legendLine.append(columnSeparator);
		legendLine.append(contentQuote);
		legendLine.append(bundle.getString("report.legend.position" + localeSuffix));
		legendLine.append(contentQuote);
		appendLegend(bundle, legendLine, columnSeparator, localeSuffix, contentQuote);
		legendLine.append("\n");

		// the whole voyage is reported unless the options set start or end time
		long startTime = voyage.getDepartureTime();
		// A start or end time option replaces the voyage's own bound; both bounds are checked
		// inclusively later.
		if (options.getValue(START_TIME_KEY) != null) {
			startTime = (Long) options.getValue(START_TIME_KEY);
		}
		long endTime = voyage.getEndTimestamp();
		if (options.getValue(END_TIME_KEY) != null) {
			endTime = (Long) options.getValue(END_TIME_KEY);
		}

		if (outputFormat == OutputFormat.DEFAULT_TXT) {
			// Text mode puts a bare newline before each date header, giving a blank line between
			// days, and prints the legend once above all rows.
			appendWaypointRows(formatDateOnly, formatTimeOnly, waypoints, route, dataRows, dateTimeSplitter,
					emptyDateFiller, startTime, endTime, true, COLUMN_SEPARATOR, columnSeparator, contentQuote);
			result.append(legendLine.toString());
			result.append(dataRows.toString());
		} else {
			// in CSV every day block starts with a spacer row followed by the legend
			result.append(dateTimeSplitter);
			// Prepending the splitter to the legend makes each new day write a spacer row, the
			// legend, then the date row; the splitter appended just above leads the output with
			// one more spacer row.
			String tempDateTime = dateTimeSplitter + legendLine.toString();
			appendWaypointRows(formatDateOnly, formatTimeOnly, waypoints, route, dataRows, tempDateTime,
					emptyDateFiller, startTime, endTime, true, COLUMN_SEPARATOR, columnSeparator, contentQuote);
			result.append(dataRows.toString());
		}

		if (outputFormat == OutputFormat.DEFAULT_TXT) {
			// The ETA always uses the voyage end, not the end-time option, so a narrowed window
			// still shows the full arrival.
			String eta = MessageFormat.format(bundle.getString("voyage.report.eta"), formatDateOnly
					.format(new Date(voyage.getEndTimestamp())) + " " + formatTimeOnly.format(new Date(voyage
					.getEndTimestamp())));
			result.append(eta);

			result.append(bundle.getString("voyage.report.summary"));

			String distance = MessageFormat.format(bundle.getString("voyage.report.summary.distanceToGo"),
					formatSpeed.format(voyage.getRemainingDistance()));
			result.append(distance);

			String arrival = MessageFormat.format(bundle.getString("voyage.report.summary.remainingTime"),
					voyage.formatRemainingDuration(bundle));
			result.append(arrival);

			String distanceComplete = MessageFormat.format(bundle.getString("voyage.report.summary.distance"),
					formatSpeed.format(voyage.getTotalDistance()));
			result.append(distanceComplete);

			String arrivalComplete = MessageFormat.format(bundle.getString("voyage.report.summary.overallTime"),
					voyage.formatDuration(bundle));
			result.append(arrivalComplete);

			String avgSpeed = MessageFormat.format(bundle.getString("voyage.report.summary.avgSpeed"),
					formatSpeed.format(voyage.getAverageSpeed()));
			result.append(avgSpeed);

			// The consumption line is only added when AppSettings reports isMultiPoint.
			if (AppSettings.getInstance().isMultiPoint()) {
				String fuelUsage = MessageFormat.format(bundle.getString("voyage.report.summary.consumption"),
						formatFuel.format(voyage.getTotalCost()));
				result.append(fuelUsage);
			}
		}
		return result.toString();
	}

	/**
	 * Builds a text-only forecast table for points at one location, taking the header position
	 * from the first item; rows show time and values but no position column and no waypoint
	 * labels.
	 */
	private String buildPointReport(ObservableList<Waypoint> dataList) {
		SimpleDateFormat formatDateOnly = new SimpleDateFormat(bundle.getString("report.date.only.format"),
				bundle.getLocale());
		formatDateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat formatTimeOnly = new SimpleDateFormat(bundle.getString("report.time.only.format"),
				bundle.getLocale());
		formatTimeOnly.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder result = new StringBuilder();
		StringBuilder legendLine = new StringBuilder();
		StringBuilder dataRows = new StringBuilder();

		Waypoint point = null;
		String geopos = "";
		// With an empty list the header is formatted with an empty position and no rows are
		// written.
		if (dataList.size() > 0) {
			point = dataList.get(0);
			geopos = units.formatPosition(point.getCoordinate());
		}
		String header = MessageFormat.format(bundle.getString("point.forecastreport.header"), geopos);
		result.append(header);

		// The point legend has no position column, matching its rows, which omit it too.
		legendLine.append(bundle.getString("report.legend") + " ");
		legendLine.append(bundle.getString("report.legend.time"));
		appendLegend(bundle, legendLine, COLUMN_SEPARATOR, "", "");
		legendLine.append("\n");

		long startTime = 0L;
		long endTime = 0L;
		// The default window runs from the first to the last item's timestamp, so the list is
		// expected in time order, and both items must be FeaturedWaypoint or the cast fails.
		if (dataList.size() > 0) {
			startTime = ((FeaturedWaypoint) dataList.get(0)).getTimestamp();
			endTime = ((FeaturedWaypoint) dataList.get(dataList.size() - 1)).getTimestamp();
		}
		// Time options override the list bounds, as in the voyage report.
		if (options.getValue(START_TIME_KEY) != null) {
			startTime = (Long) options.getValue(START_TIME_KEY);
		}
		if (options.getValue(END_TIME_KEY) != null) {
			endTime = (Long) options.getValue(END_TIME_KEY);
		}

		// A null route and false flag mean no waypoint labels and no position column; a null
		// splitter means date headers get no preceding line.
		appendWaypointRows(formatDateOnly, formatTimeOnly, dataList, null, dataRows, null, "", startTime, endTime,
				false, COLUMN_SEPARATOR, COLUMN_SEPARATOR, "");
		result.append(legendLine.toString());
		result.append(dataRows.toString());
		return result.toString();
	}

	/**
	 * Writes rows for each FeaturedWaypoint in the time window, skipping other Waypoint items, and
	 * writes a date row before the first row and whenever a row lies at least a day past the last
	 * printed day. outputSeparator is placed between cells.
	 */
	private void appendWaypointRows(SimpleDateFormat formatDateOnly, SimpleDateFormat formatTimeOnly,
			ObservableList<Waypoint> waypoints, WaypointRoute route, StringBuilder dataRows, String dateTimeSplitter,
			String emptyDateFiller, long startTime, long endTime, boolean passageSkipping, String columnSeparator,
			String outputSeparator, String contentQuote) {
		long oneDay = (1000 * 60 * 60 * 24);
		Long lastPrintedDay = null;
		for (Waypoint wpIter : waypoints) {
			if (wpIter instanceof FeaturedWaypoint) {
				FeaturedWaypoint fwp = (FeaturedWaypoint) wpIter;
				// The window check is inclusive at both ends, so a point stamped exactly at
				// endTime is listed.
				if (fwp.getTimestamp() >= startTime && fwp.getTimestamp() <= endTime) {
					// If a new day starts the date is used as a header
					if (lastPrintedDay == null || (fwp.getTimestamp() - lastPrintedDay) >= oneDay) {
						if (dateTimeSplitter != null) {
							dataRows.append(dateTimeSplitter);
						}
						dataRows.append(contentQuote);
						dataRows.append(formatDateOnly.format(fwp.getTimestamp()));
						dataRows.append(contentQuote);
						dataRows.append(emptyDateFiller);
						dataRows.append("\n");
						lastPrintedDay = fwp.getTimestamp() - (fwp.getTimestamp() % oneDay);
					}
					// waypoint rows show the waypoint label instead of weather values
					if (fwp.getOrigin() != null && route != null) {
						dataRows.append(contentQuote);
						dataRows.append(bundle.getString("voyage.report.eta.wp") + " ");
						dataRows.append(route.indexOfVisibleWaypoint(fwp) + " " + wpIter.getName());
						dataRows.append(contentQuote);
						dataRows.append(outputSeparator);
						dataRows.append(contentQuote);
						dataRows.append(formatTimeOnly.format(fwp.getTimestamp()));
						dataRows.append(contentQuote);
						// The flag adds the position column, which only the voyage report asks
						// for.
						if (passageSkipping) {
							dataRows.append(outputSeparator);
							dataRows.append(contentQuote);
							dataRows.append(units.formatPosition(wpIter.getCoordinate()));
							dataRows.append(contentQuote);
						}
						dataRows.append("\n");
					} else {
						// all other rows carry the weather values
						dataRows.append(contentQuote);
						dataRows.append(formatTimeOnly.format(fwp.getTimestamp()));
						dataRows.append(contentQuote);
						if (passageSkipping) {
							dataRows.append(outputSeparator);
							dataRows.append(contentQuote);
							dataRows.append(units.formatPosition(wpIter.getCoordinate()));
							dataRows.append(contentQuote);
						}
						// The output separator is passed as the filler argument, so each value
						// cell is preceded by a separator and the row continues after the time or
						// position cell.
						appendWaypointValues(bundle, units, dataRows, outputSeparator, fwp, contentQuote);
						dataRows.append("\n");
					}
				}
			}
		}
	}

	/**
	 * Appends a separator and label for each column of a selected parameter; the wind, code 100
	 * and current blocks add two columns each. The order here must match appendSpacerRows and
	 * appendWaypointValues, or values fall under the wrong heading.
	 */
	private void appendLegend(ResourceBundle bundle, StringBuilder legendLine, String columnSeparator,
			String localeSuffix, String contentQuote) {
		// The parameters option must be a JsonArray of Integers; a missing entry or another
		// element type fails here or in containsParameter.
		ArrayList<Object> params = (ArrayList<Object>) ((JsonArray) options.getValue(PARAMETERS_KEY)).getValues();
		// Either wind component selects both the direction and the force column.
		if (containsParameter(params, GridLocation.PARAM_WIND_U) || containsParameter(params, GridLocation.PARAM_WIND_V)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.wind.dir" + localeSuffix));
			legendLine.append(contentQuote);
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.wind.force" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, 100)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.apparentwind.dir" + localeSuffix));
			legendLine.append(contentQuote);
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.apparentwind.speed" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WIND_GUST)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.gust" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SSW)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.wave.height" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_DIR)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.wave.dir" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_PERIOD)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.wave.period" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_W)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.swell.height" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SW)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.swell.dir" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_W)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.swell.period" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SEA)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.windsea.height" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SEA)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.windsea.dir" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_SEA)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.windsea.period" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_PRESSURE)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.pressure" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_TEMPERATURE)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.temperature.air" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_VISIBILITY)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.visibility" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_WEATHER_WW)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.signWeather" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_CURRENT_U) || containsParameter(params, GridLocation.PARAM_CURRENT_V)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.current.dir" + localeSuffix));
			legendLine.append(contentQuote);
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.current.speed" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_NE)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.cloudCover" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_RAIN_RRR)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.precipitation" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_SURFACE_TEMP)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.sst" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_ICE_COVER)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.ice" + localeSuffix));
			legendLine.append(contentQuote);
		}
		if (containsParameter(params, GridLocation.PARAM_GEOPOTENTIAL_500)) {
			legendLine.append(columnSeparator);
			legendLine.append(contentQuote);
			legendLine.append(bundle.getString("report.legend.500hPa" + localeSuffix));
			legendLine.append(contentQuote);
		}
	}

	/**
	 * Creates the row of empty columns that follows the date shown once per day, mainly for the use in CSV files
	 */
	private void appendSpacerRows(StringBuilder tmpSplit, String columnSeparator) {
		// The separators counted here must equal the legend's columns after time: one for position
		// plus the same one or two per parameter.
		ArrayList<Object> params = (ArrayList<Object>) ((JsonArray) options.getValue(PARAMETERS_KEY)).getValues();
		// separator for the position column
		tmpSplit.append(columnSeparator);
		if (containsParameter(params, GridLocation.PARAM_WIND_U) || containsParameter(params, GridLocation.PARAM_WIND_V)) {
			tmpSplit.append(columnSeparator);
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, 100)) {
			tmpSplit.append(columnSeparator);
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WIND_GUST)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SSW)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_DIR)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_PERIOD)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_W)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SW)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_W)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SEA)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SEA)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_SEA)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_PRESSURE)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_TEMPERATURE)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_VISIBILITY)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_WEATHER_WW)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_CURRENT_U) || containsParameter(params, GridLocation.PARAM_CURRENT_V)) {
			tmpSplit.append(columnSeparator);
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_NE)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_RAIN_RRR)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_SURFACE_TEMP)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_ICE_COVER)) {
			tmpSplit.append(columnSeparator);
		}
		if (containsParameter(params, GridLocation.PARAM_GEOPOTENTIAL_500)) {
			tmpSplit.append(columnSeparator);
		}
	}

	/**
	 * Appends one cell per selected parameter for a point, in the legend's column order, writing
	 * --- where a value is missing.
	 */
	private void appendWaypointValues(ResourceBundle bundle, WeatherFormatter units, StringBuilder dataRows,
			String emptyDateFiller, FeaturedWaypoint fwp, String contentQuote) {
		ArrayList<Object> params = (ArrayList<Object>) ((JsonArray) options.getValue(PARAMETERS_KEY)).getValues();
		// One DecimalFormat is shared across the row; appendFormattedValue reapplies the
		// per-parameter pattern before each use.
		DecimalFormat formatValue = ((DecimalFormat) NumberFormat.getNumberInstance(bundle.getLocale()));
		// True wind data
		if (containsParameter(params, GridLocation.PARAM_WIND_U) || containsParameter(params, GridLocation.PARAM_WIND_V)) {
			// Direction is printed as the opposite direction name of the raw value; speeds take
			// the second string from formatSpeedPair.
			Float twd = fwp.getTWDRaw();
			if (twd != null) {
				dataRows.append(emptyDateFiller + contentQuote + units.getOppositeDirectionName(twd) + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
			Float tws = fwp.getTWSRaw();
			if (tws != null) {
				String[] fstrings = units.formatSpeedPair(tws, false);
				dataRows.append(emptyDateFiller + contentQuote + fstrings[1] + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		// The code 100 block prints a side string and a speed, each with --- when missing.
		if (containsParameter(params, 100)) {
			String awds = fwp.getAwdSide();
			if (awds != null) {
				dataRows.append(emptyDateFiller + contentQuote + awds + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
			Float aws = fwp.getAws();
			if (aws != null) {
				String[] fstrings = units.formatSpeedPair(aws, false);
				dataRows.append(emptyDateFiller + contentQuote + fstrings[1] + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		// Gusts
		if (containsParameter(params, GridLocation.PARAM_WIND_GUST)) {
			Float gust = fwp.getGustRaw();
			if (gust != null) {
				String[] fstrings = units.formatSpeedPair(gust, false);
				dataRows.append(emptyDateFiller + contentQuote + fstrings[1] + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SSW)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_HS_SSW);
		}
		// Wave, swell and wind-sea directions are printed as compass points rather than numbers.
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_DIR)) {
			Float wvd = fwp.getValue(GridLocation.PARAM_WAVE_MEAN_DIR);
			if (wvd != null) {
				dataRows.append(emptyDateFiller + contentQuote + units.getCompassPoint(wvd) + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_MEAN_PERIOD)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_MEAN_PERIOD);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_W)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_HS_W);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SW)) {
			Float swd = fwp.getValue(GridLocation.PARAM_WAVE_DIR_SW);
			if (swd != null) {
				dataRows.append(emptyDateFiller + contentQuote + units.getCompassPoint(swd) + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_W)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_PERIOD_W);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_HS_SEA)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_HS_SEA);
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_DIR_SEA)) {
			Float wsd = fwp.getValue(GridLocation.PARAM_WAVE_DIR_SEA);
			if (wsd != null) {
				dataRows.append(emptyDateFiller + contentQuote + units.getCompassPoint(wsd) + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		}
		if (containsParameter(params, GridLocation.PARAM_WAVE_PERIOD_SEA)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_WAVE_PERIOD_SEA);
		}
		if (containsParameter(params, GridLocation.PARAM_PRESSURE)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_PRESSURE);
		}
		if (containsParameter(params, GridLocation.PARAM_TEMPERATURE)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_TEMPERATURE);
		}
		if (containsParameter(params, GridLocation.PARAM_VISIBILITY)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_VISIBILITY);
		}
		if (containsParameter(params, GridLocation.PARAM_WEATHER_WW)) {
			// The weather code is derived from the present-weather value together with the cloud
			// value, and its label comes from the bundle key parameter.weather plus the code; a
			// code without a key makes getString throw.
			Integer wmoIcon = WeatherFormatter.getWeatherCode(fwp.getValue(GridLocation.PARAM_WEATHER_WW), fwp.getValue(GridLocation.PARAM_NE));
			if (wmoIcon != null) {
				String weatherLabel = bundle.getString("parameter.weather." + wmoIcon);
				dataRows.append(emptyDateFiller + contentQuote + weatherLabel + contentQuote);
			} else {
				dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
			}
		} 
		// Current direction and speed, each in its own column
		if (containsParameter(params, GridLocation.PARAM_CURRENT_U) || containsParameter(params, GridLocation.PARAM_CURRENT_V)) {
			// Selected by either raw component, but the values printed are the derived direction
			// and speed parameters.
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_CURRENT_DIRECTION);
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_CURRENT_SPEED);
		}
		if (containsParameter(params, GridLocation.PARAM_NE)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_NE);
		}
		if (containsParameter(params, GridLocation.PARAM_RAIN_RRR)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_RAIN_RRR);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_SURFACE_TEMP)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_SEA_SURFACE_TEMP);
		}
		if (containsParameter(params, GridLocation.PARAM_SEA_ICE_COVER)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_SEA_ICE_COVER);
		}
		if (containsParameter(params, GridLocation.PARAM_GEOPOTENTIAL_500)) {
			appendFormattedValue(dataRows, units, emptyDateFiller, contentQuote, formatValue, fwp, GridLocation.PARAM_GEOPOTENTIAL_500);
		}
	}

	/**
	 * Linear search that unboxes each element, so a null element throws; duplicate codes add no
	 * columns, since each block only tests presence.
	 */
	private boolean containsParameter(ArrayList<Object> params, int value) {
		for (Integer i : (ArrayList<Integer>) (ArrayList<?>) params) {
			if (value == i) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the pattern WeatherFormatter gives for the parameter and converts the raw value with
	 * toDisplayValue before formatting; a missing value becomes ---.
	 */
	private void appendFormattedValue(StringBuilder dataRows, WeatherFormatter units, String emptyDateFiller,
			String contentQuote, DecimalFormat formatValue, FeaturedWaypoint fwp, int parameter) {
		Float val = fwp.getValue(parameter);
		if (val != null) {
			formatValue.applyPattern(WeatherFormatter.getDecimalPattern(parameter));
			dataRows.append(emptyDateFiller + contentQuote
					+ formatValue.format(units.toDisplayValue(parameter, val)) + contentQuote);
		} else {
			dataRows.append(emptyDateFiller + contentQuote + "---" + contentQuote);
		}
	}
}
