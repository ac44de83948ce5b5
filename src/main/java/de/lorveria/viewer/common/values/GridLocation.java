/*
 * Defines a geo position whose per-time parameter values are kept by subclasses through
 * storeValue, getTimestampCount and getDataAt. Its static side is a parameter catalogue: integer
 * ids, how each id is interpolated and whether it is interpolable. lookupParameterId turns a
 * center/process/parameter/level/height tuple into an id after an optional remap from the settings
 * JSON, and getNullValue reads per-parameter sentinel values from the same settings. Short names
 * resolve to ids through an embedded JSON table that is parsed once and cached, and LongPairKey
 * gives subclasses a two-long hash key.
 */
package de.lorveria.viewer.common.values;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.GeoPosition;

public abstract class GridLocation extends GeoPosition {

	public GridLocation(double latitude, double longitude, GeoPosition.CoordinateType type) {
		super(latitude, longitude, type);
	}

	/**
	 * Maps id strings to short names; ids 18 and 22 to 28 have no entry, so getParameterId can
	 * never return them.
	 */
	public static String parameterNamesJson = "{\"2\": \"FFG\",\n" + "\"3\": \"U\",\n" + "\"4\": \"V\",\n"
			+ "\"0\": \"PPPP\",\n" + "\"21\": \"HGT500\",\n" + "\"1\": \"T\",\n" + "\"20\": \"VV\",\n"
			+ "\"5\": \"UCUR\",\n" + "\"6\": \"VCUR\",\n" + "\"19\": \"RRR\",\n" + "\"7\": \"NE\",\n"
			+ "\"8\": \"W-HSSW\",\n" + "\"9\": \"W-DSW\",\n" + "\"10\": \"W-HSEA\",\n" + "\"11\": \"W-PMEAN\",\n"
			+ "\"12\": \"W-DSEA\",\n" + "\"13\": \"W-HSW\",\n" + "\"14\": \"W-PSW\",\n" + "\"15\": \"W-DMEAN\",\n"
			+ "\"16\": \"W-PSEA\",\n" + "\"17\": \"WW\",\n" + "\"30\": \"SST\",\n" + "\"29\": \"ICEC\"}";

	/**
	 * These ids are the values stored, switched on and looked up by name, so they must stay in
	 * step with the keys of parameterNamesJson and the switches below.
	 */
	public static final int PARAM_PRESSURE = 0;
	public static final int PARAM_TEMPERATURE = 1;
	public static final int PARAM_WIND_GUST = 2;
	public static final int PARAM_WIND_U = 3;
	public static final int PARAM_WIND_V = 4;
	public static final int PARAM_CURRENT_U = 5;
	public static final int PARAM_CURRENT_V = 6;
	public static final int PARAM_NE = 7;
	public static final int PARAM_WAVE_HS_SSW = 8;
	public static final int PARAM_WAVE_DIR_SW = 9;
	public static final int PARAM_WAVE_HS_SEA = 10;
	public static final int PARAM_WAVE_MEAN_PERIOD = 11;
	public static final int PARAM_WAVE_DIR_SEA = 12;
	public static final int PARAM_WAVE_HS_W = 13;
	public static final int PARAM_WAVE_PERIOD_W = 14;
	public static final int PARAM_WAVE_MEAN_DIR = 15;
	public static final int PARAM_WAVE_PERIOD_SEA = 16;
	public static final int PARAM_WEATHER_WW = 17;
	public static final int PARAM_ID_18 = 18;
	public static final int PARAM_RAIN_RRR = 19;
	public static final int PARAM_VISIBILITY = 20;
	public static final int PARAM_GEOPOTENTIAL_500 = 21;
	public static final int PARAM_ID_22 = 22;
	public static final int PARAM_ID_23 = 23;
	public static final int PARAM_WIND_SPEED = 24;
	public static final int PARAM_WIND_DIRECTION = 25;
	public static final int PARAM_CURRENT_SPEED = 26;
	public static final int PARAM_CURRENT_DIRECTION = 27;
	public static final int PARAM_ID_28 = 28;
	public static final int PARAM_SEA_ICE_COVER = 29;
	public static final int PARAM_SEA_SURFACE_TEMP = 30;

	public static final int PARAM_ID_31 = 31;
	public static final int PARAM_ID_100 = 100;
	public static final int PARAM_ID_101 = 101;
	/**
	 * Parsed form of parameterNamesJson, built by the first getParameterId call and reused
	 * afterwards.
	 */
	private static JsonObject cachedParameterNames;

	/**
	 * Every id from 0 to 30 gets a type; any other id, including 31, 100 and 101, gets null.
	 * Example: PARAM_NE returns LINEAR_AVERAGE_ROUNDED and PARAM_WIND_DIRECTION returns
	 * LINEAR_AVERAGE_OF_DIRECTION.
	 */
	public static InterpolationType getInterpolationType(int parameterId) {
		switch (parameterId) {
		case PARAM_GEOPOTENTIAL_500:
		case PARAM_ID_22:
		case PARAM_TEMPERATURE:
		case PARAM_VISIBILITY:
		case PARAM_WIND_GUST:
		case PARAM_WIND_SPEED:
		case PARAM_WIND_U:
		case PARAM_WIND_V:
		case PARAM_RAIN_RRR:
		case PARAM_ID_23:
		case PARAM_PRESSURE:
			return InterpolationType.LINEAR_AVERAGE;
		// Current, wave, ice and sea-surface ids also average linearly.
		case PARAM_CURRENT_U:
		case PARAM_CURRENT_V:
		case PARAM_CURRENT_SPEED:
		case PARAM_WAVE_HS_SSW:
		case PARAM_WAVE_HS_SEA:
		case PARAM_WAVE_MEAN_PERIOD:
		case PARAM_WAVE_HS_W:
		case PARAM_WAVE_PERIOD_W:
		case PARAM_WAVE_PERIOD_SEA:
		case PARAM_SEA_ICE_COVER:
		case PARAM_SEA_SURFACE_TEMP:
			return InterpolationType.LINEAR_AVERAGE;
		case PARAM_NE:
			return InterpolationType.LINEAR_AVERAGE_ROUNDED;
		case PARAM_WIND_DIRECTION:
		case PARAM_CURRENT_DIRECTION:
		case PARAM_WAVE_DIR_SW:
		case PARAM_WAVE_DIR_SEA:
		case PARAM_WAVE_MEAN_DIR:
			return InterpolationType.LINEAR_AVERAGE_OF_DIRECTION;
		// Nearest value keeps a value that occurs in the grid rather than a blend of neighbouring
		// cells.
		case PARAM_ID_28:
		case PARAM_WEATHER_WW:
		case PARAM_ID_18:
			return InterpolationType.NEAREST_VALUE;
		default:
			return null;
		}
	}

	public enum InterpolationType {
		LINEAR_AVERAGE, LINEAR_AVERAGE_OF_DIRECTION, LINEAR_AVERAGE_ROUNDED, NEAREST_VALUE
	}

	/**
	 * Answers independently of getInterpolationType. Current, wave, sea ice and sea-surface
	 * temperature ids return false even though they have a type there, and every other id returns
	 * true, unknown ids included.
	 */
	public static boolean isInterpolable(int parameterId) {
		switch (parameterId) {
		case PARAM_CURRENT_SPEED:
		case PARAM_CURRENT_DIRECTION:
		case PARAM_SEA_ICE_COVER:
		case PARAM_SEA_SURFACE_TEMP:
		case PARAM_CURRENT_U:
		case PARAM_CURRENT_V:
		case PARAM_WAVE_HS_W:
		case PARAM_WAVE_MEAN_DIR:
		case PARAM_WAVE_HS_SSW:
		case PARAM_WAVE_PERIOD_W:
		case PARAM_WAVE_PERIOD_SEA:
		case PARAM_WAVE_DIR_SW:
		case PARAM_WAVE_MEAN_PERIOD:
		case PARAM_WAVE_DIR_SEA:
		case PARAM_WAVE_HS_SEA:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Resolves a source tuple to an internal id in two steps: an optional remap, then a fixed
	 * table keyed by parameter, level and height. Center and process take part only in the remap
	 * and in the error text. A tuple missing from the table raises an Exception whose message
	 * comes from the bundle, so the bundle must hold data.error.parameter.unsupported.
	 */
	public static int lookupParameterId(JsonObject settings, ResourceBundle bundle, int center, int process,
			int parameter, int level, int height) throws Exception {
		// an optional mapping table may redirect the incoming parameter/level/height
		if (settings != null && settings.getValue(MAPPINGS_KEY) != null) {
			// Each entry needs all eight numeric keys stored as Double values, or the casts fail.
			// Only the first entry matching all five inputs is applied, and the rewritten triple
			// is not run through the table again, so chained mappings are not followed.
			for (Object item : ((JsonArray) settings.getValue(MAPPINGS_KEY)).getValues()) {
				JsonObject jsonEntry = (JsonObject) item;
				int jCenter = ((Double) jsonEntry.getValue(CENTER_KEY)).intValue();
				int jProcess = ((Double) jsonEntry.getValue(PROCESS_KEY)).intValue();
				int jParameter = ((Double) jsonEntry.getValue(PARAMETER_KEY)).intValue();
				int jLevel = ((Double) jsonEntry.getValue(LEVEL_OR_LAYER_TYPE_KEY)).intValue();
				int jLevelHeight = ((Double) jsonEntry.getValue(LEVEL_OR_LAYER_HEIGHT_KEY)).intValue();
				int jNewParameter = ((Double) jsonEntry.getValue(TO_PARAMETER_KEY)).intValue();
				int jNewLevel = ((Double) jsonEntry.getValue(TO_LEVEL_OR_LAYER_TYPE_KEY)).intValue();
				int jNewLevelHeight = ((Double) jsonEntry.getValue(TO_LEVEL_OR_LAYER_HEIGHT_KEY)).intValue();
				// Example: an entry with center 7, process 1, parameter 200, level 1, height 0 and
				// target 11/105/2 turns that input into 11/105/2, which the table below resolves
				// to PARAM_TEMPERATURE.
				if (jCenter == center && jProcess == process && jParameter == parameter && jLevel == level
						&& jLevelHeight == height) {
					parameter = jNewParameter;
					level = jNewLevel;
					height = jNewLevelHeight;
					break;
				}
			}
		}
		// Parameter selects the family, then level and height must match exactly. Example:
		// 11/105/2 gives PARAM_TEMPERATURE, 11/105/0 gives PARAM_ID_22, and 11/105/10 throws.
		switch (parameter) {
		case 2:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_PRESSURE;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 7:
			switch (level) {
			case 100:
				switch (height) {
				case 500:
					return PARAM_GEOPOTENTIAL_500;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 11:
			switch (level) {
			case 105:
				switch (height) {
				case 0:
					return PARAM_ID_22;
				case 2:
					return PARAM_TEMPERATURE;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 18:
			switch (level) {
			case 200:
				switch (height) {
				case 0:
					return PARAM_VISIBILITY;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 32:
			switch (level) {
			case 105:
				switch (height) {
				case 10:
					return PARAM_WIND_GUST;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 33:
			switch (level) {
			case 105:
				switch (height) {
				case 10:
					return PARAM_WIND_U;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 34:
			switch (level) {
			case 105:
				switch (height) {
				case 10:
					return PARAM_WIND_V;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 49:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_CURRENT_U;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 50:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_CURRENT_V;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 61:
			switch (level) {
			case 105:
				switch (height) {
				case 0:
					return PARAM_RAIN_RRR;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 66:
			switch (level) {
			case 105:
				switch (height) {
				case 0:
					return PARAM_ID_23;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 71:
			switch (level) {
			case 200:
				switch (height) {
				case 0:
					return PARAM_NE;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 91:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_SEA_ICE_COVER;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 100:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_HS_SSW;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 101:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_DIR_SW;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 102:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_HS_SEA;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 103:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_MEAN_PERIOD;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 104:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_DIR_SEA;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 105:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_HS_W;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 106:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_PERIOD_W;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 107:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_MEAN_DIR;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 108:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_WAVE_PERIOD_SEA;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 118:
			switch (level) {
			case 102:
				switch (height) {
				case 0:
					return PARAM_SEA_SURFACE_TEMP;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 202:
			switch (level) {
			case 200:
				switch (height) {
				case 0:
					return PARAM_WEATHER_WW;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		case 236:
			switch (level) {
			case 200:
				switch (height) {
				case 0:
					return PARAM_ID_18;
				default:
					throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
				}
			default:
				throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
			}
		}
		// Reached for parameters with no case above; like every throw here, it reports parameter,
		// level and height after any remap, not the caller's originals.
		throw new Exception(buildErrorMessage(bundle, center, process, parameter, level, height));
	}

	/**
	 * Fills the bundle pattern with center, process, parameter, level and height as arguments {0}
	 * to {4}. MessageFormat formats the ints with the locale's grouping, so 1000 may appear as
	 * 1,000.
	 */
	private static String buildErrorMessage(ResourceBundle bundle, int center, int process, int parameter, int level,
			int height) {
		return MessageFormat.format(bundle.getString("data.error.parameter.unsupported"), center, process, parameter,
				level, height);
	}

	public static long getValueAt(JsonObject settings, int center, int process, int parameter, int level, int height) {
		return 0;
	}

	/**
	 * Returns the float stored under "null" in the first nullValues entry whose parameter equals
	 * parameterId. It returns null when settings, the array or a matching entry is absent, and
	 * entries without a parameter key are skipped. Example: an entry {parameter: 19, null: -999}
	 * makes getNullValue(settings, 19) return -999.0f.
	 */
	public static Float getNullValue(JsonObject settings, int parameterId) {
		Float nullValue = null;
		if (settings != null) {
			JsonArray nullValuesArray = (JsonArray) settings.getValue(NULL_VALUES_KEY);
			if (nullValuesArray != null) {
				for (Object item : nullValuesArray.getValues()) {
					JsonObject jsonEntry = (JsonObject) item;
					if (jsonEntry.getValue(PARAMETER_KEY_ALT) != null
							&& ((Double) jsonEntry.getValue(PARAMETER_KEY_ALT)).intValue() == parameterId) {
						nullValue = ((Double) jsonEntry.getValue("null")).floatValue();
						break;
					}
				}
			}
		}
		return nullValue;
	}

	public static final String MAPPINGS_KEY = "mappings";
	public static final String CENTER_KEY = "center";
	public static final String PROCESS_KEY = "process";
	public static final String PARAMETER_KEY = "parameter";
	public static final String LEVEL_OR_LAYER_TYPE_KEY = "levelOrLayerType";
	public static final String LEVEL_OR_LAYER_HEIGHT_KEY = "levelOrLayerHeight";
	public static final String TO_PARAMETER_KEY = "toParameter";
	public static final String TO_LEVEL_OR_LAYER_TYPE_KEY = "toLevelOrLayerType";
	public static final String TO_LEVEL_OR_LAYER_HEIGHT_KEY = "toLevelOrLayerHeight";
	public static final String DURATIONS_KEY = "durations";
	/**
	 * Same JSON key as PARAMETER_KEY; getNullValue reads it under this name.
	 */
	public static final String PARAMETER_KEY_ALT = "parameter";
	public static final String DURATION_KEY = "duration";
	public static final String NULL_VALUES_KEY = "nullValues";

	/**
	 * Stores a value with no float part: storeValue gets a null Float and val in its long slot.
	 */
	public void setValue(Long timestamp, int parameterId, long val) {
		storeValue(timestamp, parameterId, null, val);
	}

	/**
	 * Boxes the float into storeValue's Float slot and passes ispressure in the long slot, so the
	 * subclass receives both.
	 */
	public void setFloatValue(Long timestamp, int parameterId, float val, long ispressure) {
		storeValue(timestamp, parameterId, new Float(val), ispressure);
	}

	/**
	 * Single write path for both setters; fVal is non-null only when called through setFloatValue.
	 */
	protected abstract void storeValue(Long timestamp, int parameterId, Float fVal, long val);

	public abstract int getTimestampCount();

	public abstract ValueStore getDataAt(long time);

	/**
	 * Reverse lookup of parameterNamesJson: tries keys "0" to "30" in order and returns the first
	 * id whose name equals name exactly, or -1. Example: "T" is found under key "1", giving 1;
	 * matching is case-sensitive.
	 */
	public static int getParameterId(String name) {
		try {
			// Parsed once and then kept, so later calls skip parsing.
			if (null == cachedParameterNames) {
				cachedParameterNames = new JsonObject(parameterNamesJson);
			}
		} catch (Exception excp) {
			LogDispatcher.getInstance().log("Wod parameter settings invalid", LogLevel.ERROR);
		}
		for (int intName = 0; intName < 31; intName++) {
			// Keys with no entry in the table yield null and are passed over.
			String stringName = (String) cachedParameterNames.getValue(new Integer(intName).toString());
			if (stringName != null && stringName.equals(name)) {
				return intName;
			}
		}
		return -1;
	}

	/**
	 * Key over two longs for hash maps; equality needs both fields to match.
	 */
	protected class LongPairKey {

		long first = 0;
		long second = 0;

		public LongPairKey(long fFirst, long fSecond) {
			first = fFirst;
			second = fSecond;
		}

		/**
		 * Hashes on first alone, so keys that are equal always share a hash, while keys differing
		 * only in second share a bucket. Values beyond int range are truncated, e.g. 2^32 + 5
		 * hashes to 5.
		 */
		@Override
		public int hashCode() {
			return (int) first;
		}

		@Override
		public boolean equals(Object other) {
			if (other != null && other instanceof GridLocation.LongPairKey) {
				LongPairKey otherPair = (LongPairKey) other;
				return first == otherPair.first && second == otherPair.second;
			} else {
				return false;
			}
		}

	}
}
