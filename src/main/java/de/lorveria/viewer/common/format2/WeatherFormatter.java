/*
 * Turns gridded weather values into display text, and supplies the icon file names and colour
 * thresholds used to draw them. Most point formatters read a parameter by key through
 * WindMath.magnitudeAt and scale it with toDisplayValue. When the shared static unitProperty asks
 * for m/s, they convert wind speed and gust from knots. They then format the value with a locale
 * DecimalFormat, using the pattern from getDecimalPattern and a unit label from the resource
 * bundle. Every instance shares unitProperty and the parsed lookupTable, while each formatting
 * call first reapplies its own pattern to the instance's numberFormat. Subclasses supply the
 * threshold lists that buildPoints, computeStepSize and getColorFor turn into step sizes and
 * colours.
 */
package de.lorveria.viewer.common.format2;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.geo.IsolineBuilder;
import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class WeatherFormatter {

	/**
	 * Prefixes used by formatSignedDirection: directions above 0 and up to 180 get the starboard
	 * prefix, and directions between 180 and 360 get the port prefix.
	 */
	private static final String             PORT_PREFIX                = "P ";
	private static final String             STARBOARD_PREFIX           = "S ";
	private static final String             ZERO_TEXT                  = "0";
	private static final String             SPACE                      = " ";

	public static final String              IMAGE_PATH                 = "/de/lorveria/viewer/resources/images/weather3/";

	/**
	 * Returned for out-of-bounds positions and out-of-range signed directions, and printed in wave
	 * summaries for each missing part.
	 */
	public static final String              MISSING_VALUE              = "---";
	public static final String              UNIT_MS                    = "ms";
	public static final String              UNIT_KNOTS                 = "kn";
	/**
	 * Factor for turning knots into m/s: 20 kn times 0.514 gives 10.28 m/s.
	 */
	private static final float              KNOTS_TO_MS                = 0.514f;

	/**
	 * Static, so a unit change reaches every formatter at once. Only an exact match with UNIT_MS
	 * switches wind speed, gust and convertSpeed to m/s; any other value is treated as knots.
	 */
	private static final StringProperty     unitProperty               = new SimpleStringProperty(UNIT_KNOTS);

	/**
	 * Parsed from WIND_TABLE by the first constructor call that succeeds, then shared.
	 * getWeatherCode indexes it by the integer weather code.
	 */
	private static JsonArray                lookupTable                = null;

	/**
	 * The pattern is changed by applyPattern on each call, so every format method must set its own
	 * pattern before formatting rather than rely on the last one.
	 */
	private DecimalFormat                   numberFormat;
	private ResourceBundle                  bundle;
	private String                          minutesLabel;
	private String                          eastLabel;
	private String                          westLabel;
	private String                          northLabel;
	private String                          southLabel;
	private String                          degreeLabel;
	private String                          minutesPattern;

	/**
	 * Upper bounds of the 16 compass sectors used by compassSector. Each sector is 22.5 degrees
	 * wide and centred on a compass point, and values from SECTOR_16 upward wrap back to N.
	 */
	public static final double              SECTOR_1                   = 11.25;
	public static final double              SECTOR_2                   = 33.75;
	public static final double              SECTOR_3                   = 56.25;
	public static final double              SECTOR_4                   = 78.75;
	public static final double              SECTOR_5                   = 101.25;
	public static final double              SECTOR_6                   = 123.75;
	public static final double              SECTOR_7                   = 146.25;
	public static final double              SECTOR_8                   = 168.75;
	public static final double              SECTOR_9                   = 191.25;
	public static final double              SECTOR_10                  = 213.75;
	public static final double              SECTOR_11                  = 236.25;
	public static final double              SECTOR_12                  = 258.75;
	public static final double              SECTOR_13                  = 281.25;
	public static final double              SECTOR_14                  = 303.75;
	public static final double              SECTOR_15                  = 326.25;
	public static final double              SECTOR_16                  = 348.75;

	/**
	 * Source text for lookupTable, parsed as a JSON array in the constructor and read only through
	 * getWeatherCode.
	 */
	private static String                   WIND_TABLE                 = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0," + "4, 4, 4, 0, 0, 0, 4, 14, 0, 0,"
			+ "6, 6, 12, 12, 12, 8, 9, 16, 5, 14," + "4, 4, 4, 4, 4, 4, 0, 0, 0, 0," + "4, 4, 4, 5, 5, 5, 5, 5, 5, 5,"
			+ "6, 6, 6, 6, 6, 6, 6, 6, 6, 6," + "6, 7, 7, 7, 11, 11, 6, 7," + "12, 12,"
			+ "10, 10, 10, 13, 13, 13, 10, 10, 10, 10," + "8, 8, 8," + "11, 11," + "13, 13, 16, 16, 16,"
			+ "16, 14, 14, 16, 16, 14, 16, 16, 14, 16]";

	protected static final int MAX_CHANNEL              = 255;
	
	/**
	 * Constructor
	 * 
	 * @param bundle
	 * @param locale
	 */
	public WeatherFormatter(ResourceBundle bundle, Locale locale) {
		// With a null locale the number format, bundle and labels stay null, so the text-producing
		// methods need an instance built with a locale.
		if (locale != null) {
			numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
			this.bundle = bundle;
			minutesLabel = bundle.getString("others.minutes");
			minutesPattern = bundle.getString("others.minutes.pattern");
			eastLabel = bundle.getString("others.east");
			westLabel = bundle.getString("others.west");
			northLabel = bundle.getString("others.north");
			southLabel = bundle.getString("others.south");
			degreeLabel = bundle.getString("others.degree");
		}
		// The table is parsed only while it is still null. A failed parse prints the stack trace
		// and leaves it null, so the next construction tries again.
		if (lookupTable == null) {
			try {
				lookupTable = new JsonArray(WIND_TABLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	// speed unit property in knots or m/s
	public static StringProperty getUnitProperty() {
		return unitProperty;
	}



	/**
	 * returns the formatted position, or MISSING_VALUE if the position is out of bounds
	 * 
	 * @param p
	 *            position to format
	 * @return String
	 */
	public String formatPosition(GeoPosition p) {
		// Positions outside the extended bounds print as MISSING_VALUE instead of coordinates.
		if (p.isWithinExtendedBounds()) {
			double lon = p.getLongitude();
			double lat = p.getLatitude();

			if (p.getType() == GeoPosition.CoordinateType.LATLON) {
				// Brings longitude back into the -180..180 range, for example -190 becomes 170 and
				// 200 becomes 160. Other coordinate types are printed raw as "lon, lat".
				double tempPosition1 = (lon < -180) ? lon + 360 : lon;
				tempPosition1 = (lon > 180) ? tempPosition1 - 360 : tempPosition1;
				return formatLatitude(lat) + " " + formatLongitude(tempPosition1);
			} else {
				return lon + ", " + lat;
			}
		} else {
			return MISSING_VALUE;
		}
	}

	public String formatLatitude(double lat) {
		// Zero latitude gets the south label because only values above 0 count as north.
		// formatLongitude likewise labels 0 as west.
		return new StringBuilder(15).append(formatMinutes(lat)).append(minutesLabel).append(" ")
				.append((lat > 0) ? northLabel : southLabel).toString();
	}

	public String formatLongitude(double lon) {
		return new StringBuilder(15).append(formatMinutes(lon)).append(minutesLabel).append(" ")
				.append((lon > 0) ? eastLabel : westLabel).toString();
	}

	/**
	 * format Minutes in degree * 60
	 * 
	 * @param value
	 * @return
	 */
	public String formatMinutes(double value) {
		// Splits the absolute value into whole degrees and tenths of minutes. For -12.5, intBase
		// is 12, the remainder -0.5 times 600 rounds to 300, and 30.0 minutes is formatted after
		// the degree label.
		int intBase = (int) Math.floor(Math.abs(value));
		int minutes = (int) Math.abs(Math.round((value - Math.signum(value) * intBase) * 600));

		numberFormat.applyPattern(minutesPattern);
		return new StringBuilder(25).append(intBase).append(degreeLabel).append(numberFormat.format(minutes / 10.0))
				.toString();
	}

	public static String getWeatherIconName(int value) {
		// For example, 5 gives "w5.png".
		return "w" + new Integer(value).toString() + ".png";
	}

	public static String getDecimalPattern(int key) {
		// Only the wave period and current speed patterns depend on the multi-point setting, which
		// adds one decimal place.
		boolean isMultiPoint = AppSettings.getInstance().isMultiPoint();

		if ((GridLocation.PARAM_WAVE_MEAN_PERIOD == key) || (GridLocation.PARAM_WAVE_PERIOD_W == key) || (GridLocation.PARAM_WAVE_PERIOD_SEA == key)) {
			return (isMultiPoint) ? "#0.0" : "#0";
		} else if (GridLocation.PARAM_CURRENT_SPEED == key) {
			return (isMultiPoint) ? "#0.00" : "#0.0";
		} else if ((GridLocation.PARAM_PRESSURE == key) || (GridLocation.PARAM_GEOPOTENTIAL_500 == key)
				|| (GridLocation.PARAM_WIND_GUST == key) || (GridLocation.PARAM_NE == key)
				|| (GridLocation.PARAM_WEATHER_WW == key) || (18 == key)
				|| (GridLocation.PARAM_WAVE_DIR_SW == key) || (GridLocation.PARAM_WAVE_DIR_SEA == key)
				|| (GridLocation.PARAM_WAVE_MEAN_DIR == key) || (GridLocation.PARAM_SEA_ICE_COVER == key)
				|| (GridLocation.PARAM_SEA_SURFACE_TEMP == key)
				|| (GridLocation.PARAM_WIND_DIRECTION == key) || (GridLocation.PARAM_WIND_SPEED == key)
				|| (GridLocation.PARAM_TEMPERATURE == key) || (22 == key)
				|| (GridLocation.PARAM_CURRENT_DIRECTION == key)) {
			return "#0";
		} else if ((GridLocation.PARAM_VISIBILITY == key) || (23 == key)
				|| (GridLocation.PARAM_WAVE_HS_SSW == key) || (GridLocation.PARAM_WAVE_HS_W == key)
				|| (GridLocation.PARAM_WAVE_HS_SEA == key) || (GridLocation.PARAM_RAIN_RRR == key)) {
			return "#0.0";
		} else {
			// Keys not listed above fall back to three decimals.
			return "#0.000";
		}
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public String getUnitLabel(int key) {
		// Returns an empty string for unlisted keys; formatParameterValue checks for this to avoid
		// a trailing space.
		if ((GridLocation.PARAM_NE == key) || (GridLocation.PARAM_SEA_ICE_COVER == key)) {
			return bundle.getString("parameter.unit.precent");

		} else if ((GridLocation.PARAM_WIND_DIRECTION == key) || (GridLocation.PARAM_CURRENT_DIRECTION == key)
				|| (GridLocation.PARAM_WAVE_DIR_SW == key) || (GridLocation.PARAM_WAVE_DIR_SEA == key)
				|| (GridLocation.PARAM_WAVE_MEAN_DIR == key) || (GridLocation.PARAM_TEMPERATURE == key)
				|| (GridLocation.PARAM_SEA_SURFACE_TEMP == key)) {
			return bundle.getString("parameter.unit.degree");
		} else if ((GridLocation.PARAM_WIND_SPEED == key) || (GridLocation.PARAM_WIND_GUST == key)) {
			// Wind speed and gust labels follow unitProperty, matching the conversion done in the
			// formatters.
			return (unitProperty.get().equals(UNIT_MS)) ? bundle.getString("parameter.unit.ms")
					: bundle.getString("parameter.unit.knots");
		} else if (GridLocation.PARAM_CURRENT_SPEED == key) {
			// Key 26 is always labelled in knots, and formatCurrentSpeed never converts it,
			// whatever the unit property says.
			return bundle.getString("parameter.unit.knots");

		} else if ((GridLocation.PARAM_WAVE_HS_SSW == key) || (GridLocation.PARAM_WAVE_HS_W == key) || (GridLocation.PARAM_WAVE_HS_SEA == key)) {
			return bundle.getString("parameter.unit.meter");

		} else if ((GridLocation.PARAM_WAVE_MEAN_PERIOD == key) || (GridLocation.PARAM_WAVE_PERIOD_W == key) || (GridLocation.PARAM_WAVE_PERIOD_SEA == key)) {
			return bundle.getString("parameter.unit.second");

		} else if (GridLocation.PARAM_PRESSURE == key) {
			return bundle.getString("parameter.unit.hPa");

		} else if (GridLocation.PARAM_RAIN_RRR == key) {
			return bundle.getString("parameter.unit.mm");

		} else if (GridLocation.PARAM_VISIBILITY == key) {
			return bundle.getString("parameter.unit.km");

		} else if (GridLocation.PARAM_GEOPOTENTIAL_500 == key) {
			return bundle.getString("parameter.unit.gpdm");
		}

		return "";
	}

	/**
	 * Anpassung des Anzuzeigenden Wertes in Abhängigkeit von der Methode
	 * toStoredValue(...)
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Float toDisplayValue(int key, Float value) {

		if (value != null) {
			// Cloud cover is scaled from eighths to percent (4 becomes 50), visibility is divided
			// by 1000 (2500 becomes 2.5), and sea ice cover goes from a fraction to percent (0.3
			// becomes 30). toStoredValue must stay the exact inverse of these cases.
			if (GridLocation.PARAM_NE == key) {
				return new Float(value * 100.0 / 8.0);
			} else if (GridLocation.PARAM_VISIBILITY == key) {
				return new Float(value / 1000.0);
			} else if (GridLocation.PARAM_SEA_ICE_COVER == key) {
				return new Float(value * 100.0);
			} else {
				// unchanged value
				return value;
			}
		} else {
			return null;
		}
	}

	/**
	 * Umkehrung von toDisplayValue(...)
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Float toStoredValue(int key, Float value) {
		// Applies the inverse scaling of toDisplayValue, so 50 percent cloud cover is stored as 4
		// and 2.5 visibility as 2500.
		if (value != null) {
			// Bedeckung in Prozent-Anzeige
			if (GridLocation.PARAM_NE == key) {
				return new Float(value * 8.0 / 100.0);
			}

			// Sichtweite in km anzeigen
			else if (GridLocation.PARAM_VISIBILITY == key) {
				return new Float(value * 1000.0);
			}

			// Feuchte in Restfaktor anzeigen
			else if (GridLocation.PARAM_SEA_ICE_COVER == key) {
				return new Float(value / 100.0);
			} else {
				// unchanged value
				return value;
			}
		} else {
			return null;
		}
	}

	public static String getWindIconFile(double value) {
		String filename = null;

		// Bands are 5 units wide and centred on multiples of 5, so 12 gives wind2.gif. Everything
		// from 77.5 up, including NaN, gets wind16.gif.
		if (value < 2.5) {
			filename = "wind0.gif";
		} else if (value < 7.5) {
			filename = "wind1.gif";
		} else if (value < 12.5) {
			filename = "wind2.gif";
		} else if (value < 17.5) {
			filename = "wind3.gif";
		} else if (value < 22.5) {
			filename = "wind4.gif";
		} else if (value < 27.5) {
			filename = "wind5.gif";
		} else if (value < 32.5) {
			// This band is the only one whose file name comes from application settings instead of
			// a fixed name.
			filename = AppSettings.getInstance().getWindImageFile();
		} else if (value < 37.5) {
			filename = "wind7.gif";
		} else if (value < 42.5) {
			filename = "wind8.gif";
		} else if (value < 47.5) {
			filename = "wind9.gif";
		} else if (value < 52.5) {
			filename = "wind10.gif";
		} else if (value < 57.5) {
			filename = "wind11.gif";
		} else if (value < 62.5) {
			filename = "wind12.gif";
		} else if (value < 67.5) {
			filename = "wind13.gif";
		} else if (value < 72.5) {
			filename = "wind14.gif";
		} else if (value < 77.5) {
			filename = "wind15.gif";
		} else {
			filename = "wind16.gif";
		}

		return filename;
	}

	public static String getCurrentIconFile(double value) {
		String filename = null;

		// Values above 20, or NaN, match no band, and the method then returns null, so callers
		// must handle a missing icon.
		if (value <= 0.15) {
			filename = "strom0.gif";
		} else if (value <= 0.55) {
			filename = "strom1.gif";
		} else if (value <= 1.05) {
			filename = "strom2.gif";
		} else if (value <= 1.55) {
			filename = "strom3.gif";
		} else if (value <= 2.05) {
			filename = "strom4.gif";
		} else if (value <= 20.00) {
			filename = "strom5.gif";
		}
		return filename;
	}

	/**
	 * Output looks like "height (compass | period)"; the parentheses appear only when direction or
	 * period is present. Height always uses key 8's pattern and unit and period uses key 11's,
	 * whatever keys formatCombined read them from.
	 */
	public String formatWaveSummary(Float height, Float direction, Float period, boolean printUnit) {
		// For height 2.5, direction 270 and no period, without units, this produces "2.5 (W |
		// ---)". The direction is shown as given, not reversed as in formatWindDirection.
		StringBuilder windBuffer = new StringBuilder();
		windBuffer.append("");
		if (height != null) {
			windBuffer.append(formatParameterValue(GridLocation.PARAM_WAVE_HS_SSW, printUnit, height));
		} else {
			windBuffer.append(MISSING_VALUE);
		}
		if ((direction != null) || (period != null)) {
			windBuffer.append(" (");

			if (direction != null) {
				windBuffer.append(getCompassPoint(direction));
			} else {
				windBuffer.append(MISSING_VALUE);
			}

			windBuffer.append(" | ");

			if (period != null) {
				windBuffer.append(formatParameterValue(GridLocation.PARAM_WAVE_MEAN_PERIOD, printUnit, period));
			} else {
				windBuffer.append(MISSING_VALUE);
			}

			windBuffer.append(")");
		}
		return windBuffer.toString();
	}

	public String[] formatSpeedPair(Float speed, boolean printUnit) {
		// The array holds the speed text in the selected unit first and the Beaufort text second.
		// A null speed gives null rather than an array.
		String[] results = new String[2];

		if (speed != null) {
			Float displayValue = new Float(speed);

			// Check if conversion necessary
			if (unitProperty.get().equals(UNIT_MS)) {
				displayValue = displayValue * getKnotsToMsFactor();
			}
			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_WIND_SPEED));

			if (printUnit == true) {
				results[0] = numberFormat.format(displayValue) + SPACE + getUnitLabel(GridLocation.PARAM_WIND_SPEED);
			} else {
				results[0] = numberFormat.format(displayValue);
			}
			// Beaufort uses the original knot value, not the converted one, so the unit setting
			// never shifts the Beaufort label.
			String beaufort = WindMath.beaufortLabel(speed.doubleValue());
			if (printUnit) {
				results[1] = beaufort + SPACE + bundle.getString("parameter.unit.knots.beaufort");
			} else {
				results[1] = beaufort;
			}
			return results;
		} else {
			return null;
		}
	}

	public String formatWindSpeed(ValueLoader values, boolean printUnit) {
		// Conversion happens here before pattern and label, so the number and its unit label
		// always agree with unitProperty.
		Float speed = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_WIND_SPEED);
		if (speed != null) {
			// Check if conversion necessary
			if (unitProperty.get().equals(UNIT_MS)) {
				speed = speed * getKnotsToMsFactor();
			}
			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_WIND_SPEED));
			if (printUnit == true) {
				return numberFormat.format(speed) + SPACE + getUnitLabel(GridLocation.PARAM_WIND_SPEED);
			} else {
				return numberFormat.format(speed);
			}
		} else {
			return null;
		}
	}

	public String formatWindDirection(ValueLoader values, boolean printUnit) {
		Float windDirection = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_WIND_DIRECTION);
		if (windDirection != null) {

			// The value is rotated by 180 degrees before printing, so a stored 90 prints as 270
			// and 200 prints as 20.
			windDirection = getOppositeDirection(windDirection);
			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_WIND_DIRECTION));
			if (printUnit) {
				return numberFormat.format(windDirection) + SPACE + getUnitLabel(GridLocation.PARAM_WIND_DIRECTION);
			} else {
				return numberFormat.format(windDirection);
			}
		} else {
			return null;
		}
	}

	public String getWindDirectionName(ValueLoader values) {
		Float direction = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_WIND_DIRECTION);
		// Reverses the direction before naming it, while getCompassPoint and getCompassName name
		// the value unchanged.
		return getOppositeDirectionName(direction);
	}

	public String getCompassPoint(Float value) {
		if (value != null) {
			return compassSector(value);
		} else {
			return null;
		}
	}

	public String getOppositeDirectionName(Float direction) {
		if (direction != null) {
			// Only sums above 360 are reduced, so 180 becomes 360, which compassSector still names
			// N.
			Float oppositeDirection = new Float(direction) + 180;
			if (oppositeDirection > 360) {
				oppositeDirection = oppositeDirection - 360;
			}
			return compassSector(oppositeDirection);
		} else {
			return null;
		}
	}

	public Float getOppositeDirection(Float direction) {
		if (direction != null) {
			// Returns a value in the range from 180 to 360 inclusive for inputs from 0 to 360; 180
			// maps to 360, not 0.
			Float oppositeDirection = new Float(direction) + 180;
			if (oppositeDirection > 360) {
				oppositeDirection = oppositeDirection - 360;
			}
			return oppositeDirection;
		} else {
			return null;
		}
	}

	public String formatCurrentSpeed(ValueLoader values, boolean printUnit) {
		Float knotDirection = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_CURRENT_SPEED);

		if (knotDirection != null) {
			// Unlike wind speed, no unit conversion is applied before formatting.
			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_CURRENT_SPEED));
			if (printUnit) {
				return numberFormat.format(knotDirection) + SPACE + getUnitLabel(GridLocation.PARAM_CURRENT_SPEED);
			} else {
				return numberFormat.format(knotDirection);
			}
		} else {
			return null;
		}
	}

	public String getCompassName(Float direction) {
		if (direction != null) {
			return compassSector(direction);
		} else {
			return null;
		}
	}

	public String formatCurrentDirection(ValueLoader values, boolean printUnit) {
		// Printed as stored, without the 180 degree reversal used for wind direction.
		Float someValue = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_CURRENT_DIRECTION);

		if (someValue != null) {

			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_CURRENT_DIRECTION));
			if (printUnit) {
				return numberFormat.format(someValue) + SPACE + getUnitLabel(GridLocation.PARAM_CURRENT_DIRECTION);
			} else {
				return numberFormat.format(someValue);
			}
		} else {
			return null;
		}
	}

	public String formatTemperature(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_TEMPERATURE, values, printUnit);
	}

	public String formatRain(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_RAIN_RRR, values, printUnit);
	}

	public String formatParam22(ValueLoader values, boolean printUnit) {
		return formatParameter(22, values, printUnit);
	}

	public String formatPressure(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_PRESSURE, values, printUnit);
	}

	public String formatGeopotential500(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_GEOPOTENTIAL_500, values, printUnit);
	}

	public String formatGust(ValueLoader values, boolean printUnit) {
		// Follows the same convert, pattern and label steps as formatWindSpeed, but with the gust
		// key.
		Float gustSpeed = WindMath.magnitudeAt(values.getValues(), GridLocation.PARAM_WIND_GUST);
		if (gustSpeed != null) {
			// Check if conversion necessary
			if (unitProperty.get().equals(UNIT_MS)) {
				gustSpeed = gustSpeed * getKnotsToMsFactor();
			}
			numberFormat.applyPattern(getDecimalPattern(GridLocation.PARAM_WIND_GUST));
			if (printUnit == true) {
				return numberFormat.format(gustSpeed) + SPACE + getUnitLabel(GridLocation.PARAM_WIND_GUST);
			} else {
				return numberFormat.format(gustSpeed);
			}
		} else {
			return null;
		}
	}

	public String formatParam23(ValueLoader values, boolean printUnit) {
		return formatParameter(23, values, printUnit);
	}

	public String formatVisibility(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_VISIBILITY, values, printUnit);
	}

	public String formatIceConcentration(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_SEA_ICE_COVER, values, printUnit);
	}

	public String formatSeaSurfaceTemperature(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_SEA_SURFACE_TEMP, values, printUnit);
	}

	public String formatCloudCover(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_NE, values, printUnit);
	}

	public String formatEffectiveWave(ValueLoader values, boolean printUnit) {
		// The three keys give height, direction and period, in the order formatWaveSummary
		// expects.
		return formatCombined(GridLocation.PARAM_WAVE_HS_SSW, GridLocation.PARAM_WAVE_MEAN_DIR, GridLocation.PARAM_WAVE_MEAN_PERIOD, values, printUnit);
	}

	public String formatWaveHeight(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_WAVE_HS_SSW, values, printUnit);
	}

	public String formatPeriod(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_WAVE_MEAN_PERIOD, values, printUnit);
	}

	public String formatWaveDirection(ValueLoader values, boolean printUnit) {
		return formatCombined(GridLocation.PARAM_WAVE_HS_W, GridLocation.PARAM_WAVE_DIR_SW, GridLocation.PARAM_WAVE_PERIOD_W, values, printUnit);
	}

	public String formatParam9(ValueLoader values, boolean printUnit) {
		return formatParameter(GridLocation.PARAM_WAVE_DIR_SW, values, printUnit);
	}

	public String formatSwellDescription(ValueLoader values, boolean printUnit) {
		return formatCombined(GridLocation.PARAM_WAVE_HS_SEA, GridLocation.PARAM_WAVE_DIR_SEA, GridLocation.PARAM_WAVE_PERIOD_SEA, values, printUnit);
	}

	public String formatParam17(ValueLoader values) {
		return formatParameter(GridLocation.PARAM_WEATHER_WW, values, false);
	}

	public String formatParam18(ValueLoader values) {
		return formatParameter(18, values, false);
	}

	public String getWeatherIconNameFor(ValueLoader values) {
		// Feeds the weather code and cloud cover into getWeatherCode. A null code from there
		// yields no icon name.
		Integer wetrCode = getWeatherCode(values.getValues().get(GridLocation.PARAM_WEATHER_WW), values.getValues().get(GridLocation.PARAM_NE));
		if (wetrCode != null) {
			return getWeatherIconName(wetrCode.intValue());
		} else {
			return null;
		}
	}

	private String formatParameter(int key, ValueLoader source, boolean printUnit) {
		// Route for single parameters: the value read for the key goes through
		// formatParameterValue, which handles scaling, conversion, pattern and unit.
		return formatParameterValue(key, printUnit, WindMath.magnitudeAt(source.getValues(), key));
	}

	public String formatParameterValue(int key, boolean printUnit, Float value) {
		// Example: cloud cover 6 becomes 75, the pattern "#0" gives "75", and with printUnit the
		// percent label is appended after a space. A null value returns null before any
		// formatting.
		Float displayValue = toDisplayValue(key, value);
		if (displayValue != null) {
			// Check if conversion necessary
			if (((key == GridLocation.PARAM_WIND_SPEED) || (key == GridLocation.PARAM_WIND_GUST))
					&& (unitProperty.get().equals(UNIT_MS))) {
				displayValue = displayValue * getKnotsToMsFactor();
			}
			numberFormat.applyPattern(getDecimalPattern(key));
			if (printUnit == true) {
				final String unit = getUnitLabel(key);
				if (unit.length() > 0) {
					return numberFormat.format(displayValue) + SPACE + getUnitLabel(key);
				} else {
					return numberFormat.format(displayValue);
				}
			} else {
				return numberFormat.format(displayValue);
			}
		} else {
			return null;
		}
	}

	private String formatCombined(int primIndex, int secIndex, int tertiaryIndex, ValueLoader source,
			boolean printUnit) {
		// A missing value for any of the three keys is passed on as null, and formatWaveSummary
		// prints it as MISSING_VALUE.
		Float firstValue = WindMath.magnitudeAt(source.getValues(), primIndex);
		Float secondValue = WindMath.magnitudeAt(source.getValues(), secIndex);
		Float tertiaryValue = WindMath.magnitudeAt(source.getValues(), tertiaryIndex);

		return formatWaveSummary(firstValue, secondValue, tertiaryValue, printUnit);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// rendering relevant
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * returns the alpha for value
	 * 
	 * @param value
	 * @return
	 */
	public abstract int getAlpha(int value);

	/**
	 * Subclasses return threshold lists. getColorFor and computeStepSize read them in list order
	 * and treat a null threshold in the last entry as the open top band.
	 */
	protected abstract ArrayList<Threshold> buildFillPoints(int key, double min, double max);

	protected abstract ArrayList<Threshold> buildLinePoints(int key, double min, double max);

	/**
	 * Pairs an upper limit with the colour used for values up to that limit. A null limit marks
	 * the band above the previous limit.
	 */
	public class Threshold {

		private Double threshold;
		private Color color;

		public Threshold(Double threshold, Color color) {
			this.threshold = threshold;
			this.color = color;
		}

		public Double getThreshold() {
			return threshold;
		}

		public Color getColor() {
			return color;
		}
	}

	public ArrayList<Threshold> buildPoints(IsolineBuilder.ResultKind kind, int key, double min, double max) {
		// LINES asks for line thresholds; every other kind falls back to fill thresholds.
		if (kind == IsolineBuilder.ResultKind.LINES) {
			return buildLinePoints(key, min, max);
		} else {
			return buildFillPoints(key, min, max);
		}
	}

	public Double getDefaultValue(int key) {
		// Only wind speed (65) and current speed (3) have defaults; every other key gets null.
		if (GridLocation.PARAM_WIND_SPEED == key) {
			return 65d;
		} else if (GridLocation.PARAM_CURRENT_SPEED == key) {
			return 3d;
		} else {
			return null;
		}
	}

	public double computeStepSize(IsolineBuilder.ResultKind kind, int key, float value, Float minZ, Float maxZ) {
		double defaultValue = 1.0;
		// Example with thresholds 0, 5, 10, 20 and a final null: the null entry is dropped from
		// the range, so maxIndex is 3. Value 0 gives 5, value 20 gives 10, value 10 gives min(5,
		// 10) = 5, and value 7 matches no threshold and keeps 1.0.
		ArrayList<Threshold> points1 = buildPoints(kind, key, minZ, maxZ);
		if (points1.size() > 1) {
			int maxIndex = points1.size()-1;
			if (points1.get(points1.size()-1).getThreshold() == null) {
				maxIndex--;
			}
			
			if (maxIndex < 1) {
				return defaultValue;
			} else if (value == points1.get(0).getThreshold().floatValue()) {
				return points1.get(1).getThreshold() - points1.get(0).getThreshold();
			} else if (value == points1.get(maxIndex).getThreshold().floatValue()) {
				return points1.get(maxIndex).getThreshold() - points1.get(maxIndex - 1).getThreshold();
			} else {
				for (int index = 1; index <= maxIndex-1; index++) {
					if (value == points1.get(index).getThreshold().floatValue()) {
						defaultValue = Math.min(points1.get(index).getThreshold() - points1.get(index - 1).getThreshold(),
								points1.get(index + 1).getThreshold() - points1.get(index).getThreshold());
					}
				}
			}
		}
		return defaultValue;
	}

	public Color getColorFor(ArrayList<Threshold> points, float value) {
		if (points.size() > 0) {
			// search first point where condition is true
			for (int index = 0; index < points.size(); index++) {
				if (points.get(index).getThreshold() != null) {
					if (value <= points.get(index).getThreshold().floatValue()) {
						return points.get(index).getColor();
					}
				}
			}
			// default
			int maxIndex = points.size() - 1;
			// Values above the last real threshold get the final colour only when that entry has a
			// null threshold, so 12 gets it in the example above. Without such an entry, or for an
			// empty list, the result is null.
			if ((points.size() > 1) && (points.get(maxIndex).getThreshold() == null)
					&& (value > points.get(maxIndex - 1).getThreshold().floatValue())) {
				return points.get(maxIndex).getColor();
			}
		}
		return null;
	}

	
	/**
	 * Fixed offsets for placing current and wind icons, kept together with the icon file methods.
	 */
	public static double getCurrentIconXShift() {
		return 6.0;
	}
	
	public static double getCurrentIconYShift() {
		return 25.0;
	}
	
	public static double getWindIconXShift() {
		return 13.0;
	}
	
	public static double getWindIconYShift() {
		return 3.0;
	}

	public static float getKnotsToMsFactor() {
		return KNOTS_TO_MS;
	}

	private final String compassSector(double value) {
		String result = null;
		// Example: 100 is at least 78.75 and below 101.25, so it names E. Negative values fall
		// into the first branch and name N.
		if (value < SECTOR_1) {
			result = "N";
		} else if (value < SECTOR_2) {
			result = "NNE";
		} else if (value < SECTOR_3) {
			result = "NE";
		} else if (value < SECTOR_4) {
			result = "ENE";
		} else if (value < SECTOR_5) {
			result = "E";
		} else if (value < SECTOR_6) {
			result = "ESE";
		} else if (value < SECTOR_7) {
			result = "SE";
		} else if (value < SECTOR_8) {
			result = "SSE";
		} else if (value < SECTOR_9) {
			result = "S";
		} else if (value < SECTOR_10) {
			result = "SSW";
		} else if (value < SECTOR_11) {
			result = "SW";
		} else if (value < SECTOR_12) {
			result = "WSW";
		} else if (value < SECTOR_13) {
			result = "W";
		} else if (value < SECTOR_14) {
			result = "WNW";
		} else if (value < SECTOR_15) {
			result = "NW";
		} else if (value < SECTOR_16) {
			result = "NNW";
		} else {
			result = "N";
		}

		return result;
	}

	// maps a WMO weather code and the cloud cover (octas) to a weather icon number
	public static Integer getWeatherCode(Float wmoCode, Float cloudCover) {
		Float cloudCoverInPercent = null;
		
		if (cloudCover != null) {
			// Cloud cover is turned into percent the same way toDisplayValue does it, so more than
			// 75 means more than six eighths.
			cloudCoverInPercent = new Float(100 * cloudCover / 8);
		}
		
		try {
			// Under heavy cover these codes map straight to icons and skip the table. For example,
			// code 45 with cover 7 (87.5 percent) returns 5.
			if ((cloudCoverInPercent != null) && (cloudCoverInPercent > 75) && (wmoCode != null)) {
				// The Float code is unboxed and compared numerically, so 25.0 matches 25.
				if ((wmoCode == 25) || (wmoCode == 80)) {
					return 8;
				}
				if (wmoCode == 26) {
					return 10;
				}
				if (wmoCode == 27) {
					return 16;
				}
	
				if (wmoCode == 81) {
					return 8;
				}
				if (wmoCode == 82) {
					return 11;
				}
				if (wmoCode == 10) {
					return 3;
				}
	
				// Nebel vorhanden
				if ((wmoCode > 40) && (wmoCode < 49)) {
					return 5;
				}
			}
	
			// Codes outside 0..99 give no icon.
			if ((wmoCode != null) && ((wmoCode < 0) || (wmoCode > 99))) {
				return null;
			}
	
			// A table entry below 1 means the icon comes from cloud cover alone: above 75 percent
			// gives 3, above 37.5 gives 2, above 12.5 gives 1, and otherwise 0; for example cover
			// 4 (50 percent) gives 2. Without cloud cover this step is skipped and the table entry
			// is used directly.
			if ((cloudCoverInPercent != null) && (wmoCode != null)
					&&	// WaWa nicht belegt
					(((Double) lookupTable.getValue(wmoCode.intValue())) < 1)) { // LookupTabelle
				if (cloudCoverInPercent > 75) {
					return 3;
				}
	
				if (cloudCoverInPercent > 37.5) {
					return 2;
				}
	
				if (cloudCoverInPercent > 12.5) {
					return 1;
				}
	
				return 0;
			}
	
			if (wmoCode == null) {
				return null;
			} else {
				// Fractional codes are truncated by intValue before the lookup.
				return ((Double) lookupTable.getValue(wmoCode.intValue())).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String formatSignedDirection(Float direction) {
		String directionString = MISSING_VALUE;
		
		// Examples: 90 gives "S 90", 270 gives "P 90", and 0 or 360 gives "0". Values outside
		// 0..360 keep MISSING_VALUE, and fractions are truncated, so 200.7 gives "P 160".
		if ((direction.floatValue() == 0) || (direction.floatValue() == 360)) {
			directionString = ZERO_TEXT;
		} else if ((direction > 0) && (direction <= 180)) {
			directionString = STARBOARD_PREFIX + Long.toString(direction.longValue());
		} else if ((direction > 180) && (direction < 360)) {
			directionString = PORT_PREFIX + Long.toString(360 - direction.longValue());
		}
		
		return directionString;
	}

	public Float convertSpeed(Float value) {
		// Needs a non-null value. In m/s mode, 20 kn returns 10.28; otherwise the value comes back
		// unchanged.
		if (unitProperty.get().equals(UNIT_MS)) {
			return value * KNOTS_TO_MS;
		}
		else {
			return value.floatValue();
		}
	}

}
