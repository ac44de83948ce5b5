/*
 * Builds a SpeedProfile from named sub-profiles: the one named "wind" turns wind direction and
 * Beaufort number into a speed factor, and the one named "wave" does the same for wave direction
 * and height. Both constructors switch every sub-profile they iterate to treat rows as directions.
 * combinedSpeedDownFactor asks each named sub-profile for its factor and multiplies the results,
 * and findProfile does the lookup by exact name.
 */
package de.lorveria.viewer.fx.model;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;

import de.lorveria.viewer.common.json.JsonObject;

public class WindWaveSpeedProfile extends SpeedProfile {

	public static final String	WAVE	= "wave";	//$NON-NLS-1$
	public static final String	WIND	= "wind";	//$NON-NLS-1$

	public WindWaveSpeedProfile( final JsonObject json ) {
		super( json );
		for ( final SpeedProfile profile : this.profiles ) {
			profile.setRowAsDirection( true );
		}
	}

	public WindWaveSpeedProfile( final ArrayList<SpeedProfile> pProfiles ) {
		super( pProfiles );
		for ( final SpeedProfile profile : pProfiles ) {
			profile.setRowAsDirection( true );
		}
	}

	/**
	 * @return the product of the wind and the wave factor, whichever of them is available, or null if neither is
	 */
	public Double combinedSpeedDownFactor( final Float pWindDirection, final Double pBeaufort, final Float pWaveDirection, final Float pWaveHeight, final DoubleProperty pWindFactorProperty, final DoubleProperty pWaveFactorProperty ) {
		Double windFactor = null;
		Double waveFactor = null;

		if (( pWindDirection != null ) && ( pBeaufort != null ) && ( this.findProfile( WindWaveSpeedProfile.WIND ) != null )) {
			// The wind factor is computed only when a sub-profile named WIND exists, because
			// findProfile returns null otherwise.
			windFactor = this.findProfile( WindWaveSpeedProfile.WIND ).getSingleSpeedDownFactor( pWindDirection, pBeaufort );
			// Each output property is set only when its factor is computed; otherwise it keeps its
			// earlier value.
			if ( pWindFactorProperty != null ) {
				pWindFactorProperty.set( windFactor );
			}
		}
		if (( pWaveDirection != null ) && ( pWaveHeight != null ) && ( this.findProfile( WindWaveSpeedProfile.WAVE ) != null )) {
			waveFactor = this.findProfile( WindWaveSpeedProfile.WAVE ).getSingleSpeedDownFactor( pWaveDirection, pWaveHeight );
			if ( pWaveFactorProperty != null ) {
				pWaveFactorProperty.set( waveFactor );
			}
		}

		if (( windFactor == null ) && ( waveFactor == null )) {
			return null;
		} else if ( windFactor == null ) {
			return waveFactor;
		} else if ( waveFactor == null ) {
			return windFactor;
		}
		// When both are present they multiply: a wind factor of 0.9 and a wave factor of 0.8 give
		// 0.72.
		return windFactor * waveFactor;
	}

	public SpeedProfile findProfile( final String name ) {
		for ( final SpeedProfile speedProfile : this.profiles ) {
			// Matches the first sub-profile with exactly this name, case-sensitive; unnamed
			// sub-profiles are skipped.
			if (( speedProfile.getName() != null ) && ( speedProfile.getName().equals( name ) )) {
				return speedProfile;
			}
		}
		return null;
	}

	public void makeEditableAndDeletable() {
		this.setDeletable( true );
		this.setEditable( true );
	}

}
