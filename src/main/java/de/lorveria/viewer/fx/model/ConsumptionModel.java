/*
 * Scales a boat speed by wind and wave conditions and then adds the current, blending two forecast
 * steps by time. The caller first sets the lower and upper GribSource and their timestamps through
 * the ValueTarget setters. evaluate then loads the weather at the position for each step into its
 * own ValueLoader and turns each step into a speed-down factor via computeLegFactor and the
 * WindWaveSpeedProfile. It blends the two factors and the two current vectors with the same time
 * weights and adds the current along the course. The list of grid parameters to load is static and
 * shared by all instances.
 */
package de.lorveria.viewer.fx.model;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import de.lorveria.viewer.common.geo.WindMath;
import de.lorveria.viewer.common.model.GeoPosition;
import de.lorveria.viewer.common.model.ValueTarget;
import de.lorveria.viewer.common.values.GribSource;
import de.lorveria.viewer.common.values.GridLocation;
import de.lorveria.viewer.common.values.ValueLoader;

/**
 * Modifies a boat speed by the wind and wave speed profile, interpolated between two forecast steps
 */
public class ConsumptionModel implements ValueTarget {

	/**
	 * Supplies the speed-down factors; every computeLegFactor call ends in its
	 * combinedSpeedDownFactor.
	 */
	WindWaveSpeedProfile									speedProfile	= null;
	private GribSource												startLeg;
	private GribSource												endLeg;
	private Long														startTime;
	private Long														endTime;
	/**
	 * Component indices of PARAM_WIND_SPEED, PARAM_CURRENT_SPEED, PARAM_WAVE_HS_SSW and
	 * PARAM_WAVE_MEAN_DIR, passed to each load. Filled once by the first constructor call and
	 * shared by every instance afterwards.
	 */
	private static ArrayList<Integer>						relevantIndices		= null;

	public ConsumptionModel( final WindWaveSpeedProfile profile ) {
		this.speedProfile = profile;
		// Only the first instance fills the static list, so later instances do not append the same
		// indices again.
		if ( ConsumptionModel.relevantIndices == null ) {
			ConsumptionModel.relevantIndices = new ArrayList<Integer>();
			ConsumptionModel.relevantIndices.addAll( WindMath.componentIndices( GridLocation.PARAM_WIND_SPEED ) );
			ConsumptionModel.relevantIndices.addAll( WindMath.componentIndices( GridLocation.PARAM_CURRENT_SPEED ) );
			ConsumptionModel.relevantIndices.addAll( WindMath.componentIndices( GridLocation.PARAM_WAVE_HS_SSW ) );
			ConsumptionModel.relevantIndices.addAll( WindMath.componentIndices( GridLocation.PARAM_WAVE_MEAN_DIR ) );
		}
	}

	/**
	 * Returns pValue unchanged unless both sources are set. When they are, startTime and endTime
	 * must also be set, because they are unboxed below. A non-null pAdditionalComplexValues needs
	 * at least five slots: [0] the final value, [1] the change from the speed-down factor (written
	 * only when a factor applies), [2] and [3] zero, and [4] the change added by the current.
	 */
	@Override
	public Double evaluate( final GeoPosition pCoordinate, final long pTimestamp, final double pCourse, final double pValue, final Double[] pAdditionalComplexValues ) {
		if (( this.startLeg != null ) && ( this.endLeg != null )) {
			// interpolation / extrapolation factor
			final double factor = 1 - (( pTimestamp - this.startTime ) / (double)( this.endTime - this.startTime ) );

			// Each step gets its own loader because its loaded values are read again below for the
			// current.
			final ValueLoader loader0 = new ValueLoader( pCoordinate );
			final DoubleProperty property0Wind = new SimpleDoubleProperty();
			final DoubleProperty property0Wave = new SimpleDoubleProperty();
			final DoubleProperty property1Wind = new SimpleDoubleProperty();
			final DoubleProperty property1Wave = new SimpleDoubleProperty();
			// The wind and wave properties receive the separate factors of this step as set by
			// combinedSpeedDownFactor.
			final Double downSpeedFactor0 = this.computeLegFactor( loader0, this.startTime, this.startLeg, pCourse, property0Wind, property0Wave );
			// factor weights the lower step and factor2 the upper one. With start 0, end 3600000
			// and pTimestamp 900000, factor = 1 - 0.25 = 0.75 and factor2 = 0.25. Outside the
			// interval the weights leave [0, 1] and the blend extrapolates.
			final double factor2 = 1.0 - factor;
			final ValueLoader loader1 = new ValueLoader( pCoordinate );
			final Double downSpeedFactor1 = this.computeLegFactor( loader1, this.endTime, this.endLeg, pCourse, property1Wind, property1Wave );
			Float downSpeedFactor = null;
			// At pTimestamp equal to endTime only the upper factor is used, so a missing lower
			// factor does not drop the correction; the next branch does the same at startTime.
			if ( factor2 == 1.0 ) {
				if ( downSpeedFactor1 != null ) {
					downSpeedFactor = downSpeedFactor1.floatValue();
				}
			} else if ( factor == 1.0 ) {
				if ( downSpeedFactor0 != null ) {
					downSpeedFactor = downSpeedFactor0.floatValue();
				}
			} else {
				// Between or beyond the steps both factors are needed; if either is missing, no
				// factor is applied.
				if (( downSpeedFactor0 != null ) && ( downSpeedFactor1 != null )) {
					downSpeedFactor = new Double(( downSpeedFactor0 * factor ) + ( downSpeedFactor1 * factor2 ) ).floatValue();
				}
			}
			Float modifiedBoatSpeed;
			if ( downSpeedFactor != null ) {
				// For example, a speed of 12 with a blended factor of 0.9 gives 10.8, and slot 1
				// records -1.2.
				modifiedBoatSpeed = new Double( pValue * downSpeedFactor ).floatValue();
				if ( pAdditionalComplexValues != null ) {
					pAdditionalComplexValues[1] = modifiedBoatSpeed.doubleValue() - pValue;
					pAdditionalComplexValues[2] = 0.0; // ggf. andere ausgeben
					pAdditionalComplexValues[3] = 0.0;
				}
			} else {
				// Without a factor the speed passes through unchanged, converted to float like the
				// scaled case.
				modifiedBoatSpeed = new Double( pValue * 1.0 ).floatValue();
			}

			// The current is read from the same loaders that were filled for the speed factors.
			// wind0 to wind3 hold the values at the current speed and current direction parameters
			// of the lower and upper step.
			final Float wind0 = WindMath.magnitudeAt( loader0.getValues(), GridLocation.PARAM_CURRENT_SPEED );
			final Float wind1 = WindMath.magnitudeAt( loader0.getValues(), GridLocation.PARAM_CURRENT_DIRECTION );
			final Float wind2 = WindMath.magnitudeAt( loader1.getValues(), GridLocation.PARAM_CURRENT_SPEED );
			final Float wind3 = WindMath.magnitudeAt( loader1.getValues(), GridLocation.PARAM_CURRENT_DIRECTION );
			Float[] xyWind1 = null;
			// interpolation / extrapolation
			if ( factor2 == 1.0 ) {
				if (( wind2 != null ) && ( wind3 != null )) {
					// At endTime the lower vector enters with weight 0, so only the upper current
					// counts.
					xyWind1 = WindMath.addScaledWindVectors( 0.0f, 0.0f, 0.0, wind2, wind3, 1.0 );
				}
			} else if ( factor == 1.0 ) {
				if (( wind0 != null ) && ( wind1 != null )) {
					xyWind1 = WindMath.addScaledWindVectors( wind0, wind1, 1.0, 0.0f, 0.0f, 0.0 );
				}
			} else {
				if (( wind0 != null ) && ( wind1 != null ) && ( wind2 != null ) && ( wind3 != null )) {
					// The current vectors use the same factor and factor2 as the speed factors, so
					// both corrections refer to the same moment.
					xyWind1 = WindMath.addScaledWindVectors( wind0, wind1, factor, wind2, wind3, factor2 );
				}
			}
			// add the interpolated vector to the modified boat speed along the course
			Float[] result;
			if ( xyWind1 != null ) {
				result = WindMath.addWindVectors( modifiedBoatSpeed, new Float( pCourse ), xyWind1[0], xyWind1[1] );
				if ( pAdditionalComplexValues != null ) {
					// Slot 1 keeps whatever the caller passed when no speed factor applied, so in
					// that case the current's share is measured from pValue alone when that slot
					// is null.
					if ( pAdditionalComplexValues[1] != null ) {
						pAdditionalComplexValues[4] = result[0].doubleValue() - pValue - pAdditionalComplexValues[1];
					} else {
						pAdditionalComplexValues[4] = result[0].doubleValue() - pValue;
					}
				}
			} else {
				// With no current, a zero vector still goes through addWindVectors, so both
				// branches produce result the same way.
				result = WindMath.addWindVectors( modifiedBoatSpeed, new Float( pCourse ), 0.0f, 0.0f );
			}
			if ( pAdditionalComplexValues != null ) {
				pAdditionalComplexValues[0] = result[0].doubleValue();
			}

			// Only the first element of the summed vector is returned; the same value is written
			// to slot 0.
			return result[0].doubleValue();
		} else {
			return pValue;
		}
	}

	/**
	 * Loads the weather values of one forecast step and computes the speed down factor for the given course.
	 */
	private Double computeLegFactor( final ValueLoader pLoader, final Long pTimestamp, final GribSource pLeg, final double pCourse, final DoubleProperty pWindDownProperty, final DoubleProperty pWaveDownProperty ) {
		// With a null leg nothing is loaded and all four inputs stay null, so the profile returns
		// null for this step.
		Float windSpeed = null;
		Float windDirection = null;
		Float waveHeight = null;
		Float waveDirection = null;

		if ( pLeg != null ) {
			// Loads only the shared relevantIndices for this step's timestamp at the loader's own
			// location; the values stay in the loader for evaluate to read later.
			pLoader.load( pLoader.getLocation(), false, pLeg, pTimestamp, ConsumptionModel.relevantIndices );
			windSpeed = WindMath.magnitudeAt( pLoader.getValues(), GridLocation.PARAM_WIND_SPEED ); // used to determine the beaufort number
			windDirection = WindMath.magnitudeAt( pLoader.getValues(), GridLocation.PARAM_WIND_DIRECTION );
			waveHeight = WindMath.magnitudeAt( pLoader.getValues(), GridLocation.PARAM_WAVE_HS_SSW );
			waveDirection = WindMath.magnitudeAt( pLoader.getValues(), GridLocation.PARAM_WAVE_MEAN_DIR );
		}

		Float wDir = null;
		Float wvDir = null;
		Double beaufort = null;
		// Wind needs both speed and direction: the speed becomes a Beaufort number, and the
		// direction is rotated by the course and then reversed before the profile lookup.
		if (( windSpeed != null ) && ( windDirection != null )) {
			beaufort = WindMath.beaufortNumber( windSpeed.floatValue() );
			wDir = WindMath.reverseDirection( WindMath.rotateDirection( windDirection , pCourse ) );
		}
		// The wave direction is only rotated by the course, not reversed like the wind direction.
		if ((waveHeight != null ) && ( waveDirection != null )) {
			wvDir = WindMath.rotateDirection( waveDirection, pCourse );
		}
		return this.speedProfile.combinedSpeedDownFactor( wDir, beaufort, wvDir, waveHeight, pWindDownProperty, pWaveDownProperty );
	}

	/**
	 * Paired with setLowerTimestamp; evaluate blends only once both sources are non-null, and
	 * treats the lower source as the step weighted 1 at startTime.
	 */
	@Override
	public void setLowerValue( final GribSource pWeatherdata ) {
		this.startLeg = pWeatherdata;

	}

	@Override
	public void setLowerTimestamp( final Long pForecastDate ) {
		this.startTime = pForecastDate;
	}


	/**
	 * Paired with setUpperTimestamp; this step gets weight 1 when pTimestamp equals endTime.
	 */
	@Override
	public void setUpperValue( final GribSource pWeatherdata ) {
		this.endLeg = pWeatherdata;

	}

	@Override
	public void setUpperTimestamp( final Long pForecastDate ) {
		this.endTime = pForecastDate;
	}

}
