package de.lorveria.viewer.common.geo;

import java.util.ArrayList;
import de.lorveria.viewer.common.values.GridLocation;

import de.lorveria.viewer.common.values.ValueStore;

public class WindMath {

	private final static double RAD_TO_DEG = 180 / Math.PI;
	private final static double DEG_TO_RAD = Math.PI / 180;
	private final static double RIGHT_ANGLE_RAD = Math.toRadians(90);

	/**
	 * Maps the combined wind components (magnitude and direction) to the indices of their x/y components. Any other component is returned as it is.
	 */
	public static ArrayList<Integer> componentIndices(int component) {
		// Components 24/25 are derived from the x/y pair 3/4, and 26/27 from the pair 5/6.
		// magnitudeAt relies on the same mapping, so change both together.
		ArrayList<Integer> ret = new ArrayList<>();
		if (component == GridLocation.PARAM_WIND_SPEED || component == GridLocation.PARAM_WIND_DIRECTION) { // magnitude and direction of WIND
			ret.add(GridLocation.PARAM_WIND_U);
			ret.add(GridLocation.PARAM_WIND_V);
		} else if (component == GridLocation.PARAM_CURRENT_SPEED || component == GridLocation.PARAM_CURRENT_DIRECTION) { // magnitude and direction of CURRENT
			ret.add(GridLocation.PARAM_CURRENT_U);
			ret.add(GridLocation.PARAM_CURRENT_V);
		} else {
			ret.add(component);
		}
		return ret;
	}

	/**
	 * returns the scalar value of the given component: either directly from the specified component or more combined data like magnitude or direction
	 * 
	 * @param component
	 *            the component index to calculate data for if necessary
	 */
	public static Float magnitudeAt(ValueStore store, int component) {
		Float ret = null;

		// A stored value always wins. Derivation runs only when the store holds null for this
		// component.
		ret = store.get(component);
		if (ret != null) {
			return ret;
		}

		if (GridLocation.PARAM_WIND_DIRECTION == component) {
			// make wind direction from the x/y wind components
			Float gx = store.get(GridLocation.PARAM_WIND_U);
			Float gy = store.get(GridLocation.PARAM_WIND_V);
			// Both x and y are required. If either is missing, or the component is not one of 24
			// to 27, the result is null.
			if ((gx != null) && (gy != null)) {
				return (float) directionDegrees(gx, gy);
			}
		} else if (GridLocation.PARAM_WIND_SPEED == component) {
			// make wind magnitude
			Float gx = store.get(GridLocation.PARAM_WIND_U);
			Float gy = store.get(GridLocation.PARAM_WIND_V);
			if ((gx != null) && (gy != null)) {
				return (float) vectorLength(gx, gy);
			}
		} else if (GridLocation.PARAM_CURRENT_SPEED == component) {
			// make current magnitude
			Float gx = store.get(GridLocation.PARAM_CURRENT_U);
			Float gy = store.get(GridLocation.PARAM_CURRENT_V);
			if ((gx != null) && (gy != null)) {
				return (float) vectorLength(gx, gy);
			}
		} else if (GridLocation.PARAM_CURRENT_DIRECTION == component) {
			// make current direction from the x/y current components
			Float gx = store.get(GridLocation.PARAM_CURRENT_U);
			Float gy = store.get(GridLocation.PARAM_CURRENT_V);
			if ((gx != null) && (gy != null)) {
				return (float) directionDegrees(gx, gy);
			}
		}
		return null;
	}

	/**
	 * returns the scalar value of the given component from a list of values, combining components for magnitude or direction if necessary
	 */
	@Deprecated
	public static Float magnitudeAt(ArrayList<Float> values, int component) {
		Float ret = null;

		// get throws IndexOutOfBoundsException when the list is shorter than component + 1. Only a
		// null element, not a missing one, leads to derivation.
		ret = values.get(component);
		if (ret != null) {
			return ret;
		}

		if (GridLocation.PARAM_WIND_DIRECTION == component) {
			// make wind direction from the x/y wind components
			Float gx = values.get(GridLocation.PARAM_WIND_U);
			Float gy = values.get(GridLocation.PARAM_WIND_V);
			if ((gx != null) && (gy != null)) {
				return (float) directionDegrees(gx, gy);
			}
		} else if (GridLocation.PARAM_WIND_SPEED == component) {
			// make wind magnitude
			Float gx = values.get(GridLocation.PARAM_WIND_U);
			Float gy = values.get(GridLocation.PARAM_WIND_V);
			if ((gx != null) && (gy != null)) {
				return (float) vectorLength(gx, gy);
			}
		} else if (GridLocation.PARAM_CURRENT_SPEED == component) {
			// make current magnitude
			Float gx = values.get(GridLocation.PARAM_CURRENT_U);
			Float gy = values.get(GridLocation.PARAM_CURRENT_V);
			if ((gx != null) && (gy != null)) {
				return (float) vectorLength(gx, gy);
			}
		} else if (GridLocation.PARAM_CURRENT_DIRECTION == component) {
			// make current direction from the x/y current components
			Float gx = values.get(GridLocation.PARAM_CURRENT_U);
			Float gy = values.get(GridLocation.PARAM_CURRENT_V);
			if ((gx != null) && (gy != null)) {
				return (float) directionDegrees(gx, gy);
			}
		}
		return null;
	}

	/**
	 * returns the length of the vector-based (floating values for wind x and y components) wind vector
	 */
	public static double vectorLength(Float x, Float y) {
		// Unboxing throws NullPointerException if x or y is null; magnitudeAt checks both first.
		return Math.sqrt((x * x) + (y * y));
	}

	/**
	 * returns the length of the vector-based (floating values for wind x and y components) wind-vector
	 */
	public static double vectorLength(double x, double y) {
		return Math.sqrt((x * x) + (y * y));
	}

	/**
	 * returns math-based radians of wind direction
	 */
	public static double directionRadians(Float windX, Float windY) {
		// Subtracting the math angle from 90 degrees turns counter-clockwise-from-east into
		// clockwise-from-north. (0, 1) gives 0, (1, 0) gives pi/2 and (-1, 0) gives -pi/2. The raw
		// range is -pi/2 to 3pi/2.
		return RIGHT_ANGLE_RAD - Math.atan2(windY.floatValue(), windX.floatValue());
	}

	/**
	 * returns math-based radians of wind direction
	 */
	public static double directionRadians(double x, double y) {
		return RIGHT_ANGLE_RAD - Math.atan2(y, x);
	}

	/**
	 * returns math-based degrees of wind direction, ensures value range of "positive values" (wind comes from /angle/)
	 */
	public static double directionDegrees(Float windX, Float windY) {
		// The raw value lies between -90 and 270, so one +360 shift is enough to land in [0, 360).
		// For example, (-1, 0) gives -90, which is returned as 270. A zero vector gives 90.
		double degrees = Math.toDegrees(directionRadians(windX, windY));
		if (degrees < 0) {
			degrees += 360;
		}
		return degrees;
	}

	/**
	 * returns math-based degrees of wind direction, ensures value range of "positive values" (wind comes from /angle/)
	 */
	public static double directionDegrees(double x, double y) {
		double degrees = Math.toDegrees(directionRadians(x, y));
		if (degrees < 0) {
			degrees += 360;
		}
		return degrees;
	}

	/**
	 * This is the inverse of directionDegrees: compass degrees become a
	 * counter-clockwise-from-east angle of 450 - degrees. 0 gives 90 (pi/2), 90 gives 0 and 180
	 * gives 270. Only one 360 is removed, so inputs above 450 give negative angles, which leaves
	 * sin and cos unchanged.
	 */
	public static double degreesToMathRadians(Float degrees) {
		double mathDegrees = 360 - degrees + 90;
		if (mathDegrees >= 360) {
			mathDegrees -= 360;
		}
		return mathDegrees * DEG_TO_RAD;
	}

	/**
	 * This gives the same result as directionDegrees(x, y). atan2 spans -180 to 180, so 450 minus
	 * it with one 360 removed stays in [0, 360). For example, (0, 1) gives 450 - 90 - 360 = 0.
	 */
	public static double mathAngleToCompassDegrees(double x, double y) {
		double mathDegrees = 450 - (Math.atan2(y, x) * RAD_TO_DEG);
		if (mathDegrees >= 360) {
			mathDegrees -= 360;
		}
		return mathDegrees;
	}

	/**
	 * Inputs in [0, 360) stay in that range: 90 becomes 270 and 200 becomes 20.
	 */
	public static Float reverseDirection(Float compassDegrees) {
		// reverse the direction of the wind
		return (float) (compassDegrees + 180.0 < 360.0 ? compassDegrees + 180.0 : compassDegrees - 180.0);
	}

	/**
	 * rotates the compass direction
	 */
	public static Float rotateDirection(Float compassDegrees, double rotation) {
		// The rotation is subtracted, which turns counter-clockwise. The single +360 wrap keeps
		// the result in [0, 360) only while compassDegrees - rotation stays above -360. For
		// example, 30 rotated by 50 gives 340.
		return (float) (compassDegrees - rotation >= 0 ? compassDegrees - rotation : compassDegrees - rotation + 360);
	}

	/**
	 * Adds the vectors for these two wind components.
	 * 
	 * @param direction1 wind direction (compass direction, wind comes from this angle)
	 * @param direction2 wind direction (compass direction, wind comes from this angle)
	 * @return speed and direction of the resulting vector
	 */
	public static Float[] addWindVectors(Float speed1, Float direction1, Float speed2, Float direction2) {
		return addScaledWindVectors(speed1, direction1, 1.0, speed2, direction2, 1.0);
	}

	/**
	 * @param direction
	 *            wind coming from this direction
	 */
	public static float xComponent(Float speed, Float direction) {
		// In math axes, compass 0 maps to (0, speed) and 90 maps to (speed, 0).
		double d1r = degreesToMathRadians(direction);
		return (float) (speed * Math.cos(d1r));
	}

	public static float yComponent(Float speed, Float direction) {
		double d1r = degreesToMathRadians(direction);
		return (float) (speed * Math.sin(d1r));
	}

	/**
	 * Adds the vectors for these two wind components, each scaled by its opacity.
	 * 
	 * @param direction1
	 *            wind direction (compass direction, wind comes from this angle)
	 * @param direction2
	 *            wind direction (compass direction, wind comes from this angle)
	 * @return speed and direction of the resulting vector
	 */
	public static Float[] addScaledWindVectors(Float speed1, Float direction1, double opacity1, Float speed2, Float direction2, double opacity2) {
		double d1r, x1, y1, x2, y2, resultingX, resultingY;

		d1r = degreesToMathRadians(direction1);
		// Opacity scales the vector length, so 0 drops that vector and 1 keeps the raw speed.
		x1 = opacity1 * speed1 * Math.cos(d1r);
		y1 = opacity1 * speed1 * Math.sin(d1r);
		d1r = degreesToMathRadians(direction2);
		x2 = opacity2 * speed2 * Math.cos(d1r);
		y2 = opacity2 * speed2 * Math.sin(d1r);

		// Example: speed 10 at 0 degrees plus speed 10 at 90 degrees gives x = 10 and y = 10, so
		// the length is 14.14 and the direction is 45.
		resultingX = x1 + x2;
		resultingY = y1 + y2;

		Float[] r = new Float[2];
		r[0] = new Float(vectorLength(resultingX, resultingY));
		r[1] = new Float(directionDegrees(resultingX, resultingY));
		return r;
	}

	/**
	 * Returns the Beaufort label (single grade or range of two grades) for the given speed.
	 */
	public static String beaufortLabel(double speed) {
		// These bounds must stay in step with beaufortNumber. A label "n-(n+1)" covers the lower
		// part of grade n+1 there: 2.5 to 4.5 is "1-2" and 4.5 to 6 is "2". Above 79.5 there are
		// only single grades. Negative speeds give "0"; 109.5 and above, and NaN, give "17".
		String ret = "";
		if (speed < 1) {
			ret = "0";
		} else if (speed < 1 + 1.5) {
			ret = "1";
		} else if (speed < 1 + 3.5) {
			ret = "1-2";
		} else if (speed < 3 + 3) {
			ret = "2";
		} else if (speed < 3 + 4.5) {
			ret = "2-3";
		} else if (speed < 5 + 4.5) {
			ret = "3";
		} else if (speed < 5 + 6.5) {
			ret = "3-4";
		} else if (speed < 8 + 6.5) {
			ret = "4";
		} else if (speed < 8 + 8.5) {
			ret = "4-5";
		} else if (speed < 5 + 15.5) {
			ret = "5";
		} else if (speed < 5 + 17.5) {
			ret = "5-6";
		} else if (speed < 9 + 17.5) {
			ret = "6";
		} else if (speed < 9 + 19.5) {
			ret = "6-7";
		} else if (speed < 14 + 18.5) {
			ret = "7";
		} else if (speed < 14 + 20.5) {
			ret = "7-8";
		} else if (speed < 18 + 21.5) {
			ret = "8";
		} else if (speed < 18 + 23.5) {
			ret = "8-9";
		} else if (speed < 24 + 22.5) {
			ret = "9";
		} else if (speed < 24 + 24.5) {
			ret = "9-10";
		} else if (speed < 29 + 25.5) {
			ret = "10";
		} else if (speed < 29 + 27.5) {
			ret = "10-11";
		} else if (speed < 35 + 27.5) {
			ret = "11";
		} else if (speed < 35 + 29.5) {
			ret = "11-12";
		} else if (speed < 44 + 29.5) {
			ret = "12";
		} else if (speed < 44 + 31.5) {
			ret = "12-13";
		} else if (speed < 49 + 30.5) {
			ret = "13";
		} else if (speed < 49 + 40.5) {
			ret = "14";
		} else if (speed < 49 + 50.5) {
			ret = "15";
		} else if (speed < 49 + 60.5) {
			ret = "16";
		} else {
			ret = "17";
		}
		return ret;
	}

	public static double beaufortNumber(double speed) {
		// Every bound matches one in beaufortLabel; for example, 14.5 ends grade 4 in both. NaN
		// fails every comparison and gives 17.
		double ret = 0;

		if (speed < 1) {
			ret = 0;
		} else if (speed < 1 + 1.5) {
			ret = 1;
		} else if (speed < 3 + 3) {
			ret = 2;
		} else if (speed < 5 + 4.5) {
			ret = 3;
		} else if (speed < 8 + 6.5) {
			ret = 4;
		} else if (speed < 5 + 15.5) {
			ret = 5;
		} else if (speed < 9 + 17.5) {
			ret = 6;
		} else if (speed < 14 + 18.5) {
			ret = 7;
		} else if (speed < 18 + 21.5) {
			ret = 8;
		} else if (speed < 24 + 22.5) {
			ret = 9;
		} else if (speed < 29 + 25.5) {
			ret = 10;
		} else if (speed < 35 + 27.5) {
			ret = 11;
		} else if (speed < 44 + 29.5) {
			ret = 12;
		} else if (speed < 49 + 30.5) {
			ret = 13;
		} else if (speed < 49 + 40.5) {
			ret = 14;
		} else if (speed < 49 + 50.5) {
			ret = 15;
		} else if (speed < 49 + 60.5) {
			ret = 16;
		} else {
			ret = 17;
		}
		return ret;
	}

}
