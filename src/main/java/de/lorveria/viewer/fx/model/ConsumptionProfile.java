/*
 * Holds a named consumption profile: an observable list of speed/consumption points plus
 * deletable, editable and default flags, with a JSON form that uses the KEY_ constants in both
 * directions. Lookups work on a speed-sorted view built on demand by getSortedValues. getValue
 * interpolates consumption at a speed, getErrors reports duplicate speeds and getMaxSpeed returns
 * the highest speed. The static getName helpers derive a name that no other profile in a list
 * uses, ignoring case. A userDefault flag, which is not serialized, further restricts the
 * user-facing editable and deletable checks.
 */
package de.lorveria.viewer.fx.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;

public class ConsumptionProfile {

	public static final String		KEY_PROFILE_VALUES	= "values"; //$NON-NLS-1$
	public static final String		KEY_PROFILE_NAME	= "name"; //$NON-NLS-1$
	public static final String		KEY_DELETABLE		= "deletable"; //$NON-NLS-1$
	public static final String		KEY_EDITABLE		= "editable"; //$NON-NLS-1$
	public static final String		KEY_DEFAULT			= "default"; //$NON-NLS-1$

	/**
	 * Error code that getErrors reports when two points share a speed.
	 */
	private static final Integer	DUPLICATE_SPEED		= 0;

	private Boolean							deletable	= true;
	private Boolean							editable	= true;
	private Boolean							defaultProfile = false;
	/**
	 * Kept only in memory; asJSONObject does not write it.
	 */
	private Boolean							userDefault = false;

	private SimpleStringProperty				nameProperty	= new SimpleStringProperty();

	/**
	 * Package-visible and returned directly by getValues, so callers edit the profile's points in
	 * place.
	 */
	ObservableList<ConsumptionValue>		values		= FXCollections.observableArrayList();

	@SuppressWarnings( "unchecked" )
	public ConsumptionProfile( final JsonObject json ) {
		// The flags are cast from JSON as they are; a null flag reads as true in the is- getters.
		this.nameProperty.set( (String)json.getValue( ConsumptionProfile.KEY_PROFILE_NAME ) );
		this.deletable = (Boolean)json.getValue( KEY_DELETABLE );
		this.editable = (Boolean)json.getValue( KEY_EDITABLE );
		this.defaultProfile = (Boolean)json.getValue( KEY_DEFAULT );

		// The values entry must be present and hold JsonObjects; each becomes one
		// ConsumptionValue, in array order.
		final JsonArray array = (JsonArray)json.getValue( ConsumptionProfile.KEY_PROFILE_VALUES );
		for ( final JsonObject obj : (ArrayList<JsonObject>)array.getValues() ) {
			final ConsumptionValue value = new ConsumptionValue( obj );
			this.values.add( value );
		}
	}

	public ConsumptionProfile() {
	}

	@SuppressWarnings( "unchecked" )
	public JsonObject asJSONObject() {
		final JsonObject object = new JsonObject();
		final JsonArray array = new JsonArray();
		for ( int i = 0; i < this.values.size(); i++ ) {
			array.getValues().add( this.values.get( i ).asJSONObject() );
		}
		object.putValue( ConsumptionProfile.KEY_PROFILE_VALUES, array );
		object.putValue( ConsumptionProfile.KEY_PROFILE_NAME, this.nameProperty.get() );
		// Flags are written through the getters, so a null flag is stored as true.
		object.putValue( KEY_DELETABLE, this.isDeletable() );
		object.putValue( KEY_EDITABLE, this.isEditable() );
		object.putValue( KEY_DEFAULT, this.isDefaultProfile() );
		return object;
	}

	public void setDefaultAttributes() {
		this.setDeletable( true );
		this.setEditable( true );
		this.setDefaultProfile( false );
	}

	public ObservableList<ConsumptionValue> getValues() {
		return this.values;
	}

	/**
	 * @return the values sorted by ascending speed
	 */
	public SortedList<ConsumptionValue> getSortedValues() {
		// A SortedList is a view over values, so later edits to values show up in it; each call
		// builds a new view.
		final SortedList<ConsumptionValue> tmpSortedList = new SortedList<ConsumptionValue>( this.values );
		tmpSortedList.setComparator( new Comparator<Object>() {

			@Override
			public int compare(Object o1, Object o2) {
				// signum turns the knot difference into -1, 0 or 1 before the cast, so a
				// fractional difference such as 0.3 kn still orders the points instead of
				// truncating to 0.
				return (int) Math.signum((((ConsumptionValue) o1).knotsProperty().get() - ((ConsumptionValue) o2).knotsProperty().get()));
			}
		} );
		return tmpSortedList;
	}

	/**
	 * @return the name
	 */
	public SimpleStringProperty nameProperty() {
		return this.nameProperty;
	}

	/**
	 * @return true if the flag is set or not set at all
	 */
	public Boolean isDefaultProfile() {
		// A profile whose flag was never set, or was set to null, counts as a default profile.
		if(defaultProfile == null){
			return true;
		}else{
			return defaultProfile;
		}
	}

	public void setDefaultProfile( final Boolean defaultProfile ){
		this.defaultProfile = defaultProfile;
	}

	/**
	 * @return the deletable
	 */
	public Boolean isDeletable() {
		return (deletable == null) || deletable ;
	}

	public Boolean isDeletableByUser() {
		// A user default is never deletable by the user, whatever the stored flag says.
		// userDefault is unboxed here, so it must not be null.
		return ! userDefault && ((deletable == null) || deletable) ;
	}

	/**
	 * @param deletable the deletable to set
	 */
	public void setDeletable( final Boolean deletable ) {
		this.deletable = deletable;
	}

	/**
	 * @return the editable
	 */
	public Boolean isEditable() {
		return (editable == null) || editable ;
	}

	public Boolean isEditableByUser() {
		// Same rule as isDeletableByUser, applied to editing.
		return ! userDefault && ((editable == null) || editable) ;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable( final Boolean editable ) {
		this.editable = editable;
	}

	public Boolean isUserDefault(){
		return userDefault;
	}

	public void setUserDefault( Boolean readOnly ){
		this.userDefault = readOnly;
	}

	public void add( final ConsumptionValue consumptionValue ) {
		this.values.add( consumptionValue );
	}

	public void setName( final String name ){
		this.nameProperty.set( name );
	}

	public String getName(){
		return this.nameProperty.get();
	}

	/**
	 * @return a name for a new profile that is not used by any of the given profiles
	 */
	public static String getName( final ResourceBundle bundle, final ObservableList<ConsumptionProfile> profiles ) {
		// Passes no profile, so every profile in the list counts as a clash.
		return ConsumptionProfile.getName( null, bundle.getString( "speedProfile.name.new" ), profiles ); //$NON-NLS-1$
	}

	/**
	 * @return the given name, or the name with a numbered suffix if another profile already uses it
	 */
	public static String getName( final ConsumptionProfile profile, final String newName, final ObservableList<ConsumptionProfile> profiles ) {
		// The given profile is skipped, so renaming a profile to its current name keeps that name.
		if ( !ConsumptionProfile.containsName( profile, newName, profiles ) ) {
			return newName;
		}
		int n = 1;
		String name = null;
		boolean doCheck = true;
		while ( doCheck ) {
			// Suffixes count up from 001. If "Route" and "route-001" exist, the result is
			// "Route-002", since names compare ignoring case.
			name = String.format( "%s-%03d", newName, n++ ); //$NON-NLS-1$
			doCheck = ConsumptionProfile.containsName( profile, name, profiles );
		}
		return name;
	}

	private static boolean containsName( final ConsumptionProfile profile, final String name, final ObservableList<ConsumptionProfile> p ) {
		boolean contains = false;
		for ( final ConsumptionProfile prof : p ) {
			// Compares by identity to skip the given profile; a profile with a null name never
			// clashes.
			if (( prof != profile ) && ( name.equalsIgnoreCase( prof.getName() ) )) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * @return the consumption interpolated for the given speed, or null if the speed exceeds the profile
	 */
	public Double getValue( final Double speed ) {
		// The profile must have at least one point and speed must be non-null; otherwise the bound
		// checks below throw.
		final SortedList<ConsumptionValue> sorted = this.getSortedValues();
		Integer idxBelow = null;
		Integer idxAbove = null;

		// Above the highest speed there is no extrapolation.
		if ( speed > sorted.get( sorted.size() - 1 ).getKnots() ) {
			return null;
		} else if ( speed < sorted.get( 0 ).getKnots() ) {
			// extrapolate always to 0 (0 speed -> 0 consumption) if speed is smaller
			// than smallest value in profile
			final Double knots = sorted.get( 0 ).getKnots();
			final Double consumption = sorted.get( 0 ).getConsumption();
			// Scales linearly through the origin: with the lowest point at 10 kn and 20, a speed
			// of 5 gives 5 * 20 / 10 = 10.
			return (( speed * consumption ) / knots );
		}

		// After the loop, idxBelow is the last point at or below speed and idxAbove the first
		// point above it. With duplicate speeds, idxBelow is the later of them.
		for ( int index = 0; index < sorted.size(); index++ ) {
			if ( speed >= sorted.get( index ).getKnots() ) {
				idxBelow = index;
			} else if ( idxAbove == null ) {
				idxAbove = index;
			}
		}

		double belowSpeed;
		double belowValue;

		if ( idxBelow != null ) {
			// use existing entry
			belowSpeed = sorted.get( idxBelow ).getKnots();
			belowValue = sorted.get( idxBelow ).getConsumption();
		} else {
			// extrapolate below
			belowSpeed = 0.0;
			final double speed0 = sorted.get( 0 ).getKnots();
			final double speed1 = sorted.get( 1 ).getKnots();
			final double value0 = sorted.get( 0 ).getConsumption();
			final double value1 = sorted.get( 1 ).getConsumption();
			final double y1 = value0 - (( speed0 * ( value1 - value0 ) ) / ( speed1 - speed0 ) );
			belowValue = y1;
		}

		// At exactly the highest speed no point lies above, so both ends are the same point and
		// the first test below returns its consumption.
		if ( idxAbove == null ) {
			idxAbove = idxBelow;
		}
		final double aboveSpeed = sorted.get( idxAbove ).getKnots();
		final double aboveValue = sorted.get( idxAbove ).getConsumption();

		if ( aboveValue == belowValue ) {
			return aboveValue;
		} else if ( aboveSpeed == belowSpeed ) {
			return ( aboveValue + belowValue ) / 2.0;
		} else {
			// Linear interpolation: points (10, 20) and (14, 30) at 12 kn give 20 + 2 * 10 / 4 =
			// 25.
			return belowValue + (( speed - belowSpeed ) * ( aboveValue - belowValue ) ) / ( aboveSpeed - belowSpeed );
		}
	}

	public ArrayList<Integer> getErrors() {
		// Stops at the first duplicate, so the list holds at most one DUPLICATE_SPEED entry and is
		// empty when all speeds differ.
		final ArrayList<Integer> errors = new ArrayList<Integer>( 5 );
		SortedList<ConsumptionValue> sorted;
		sorted = this.getSortedValues();
		for ( int i = 1; i < sorted.size(); i++ ) {
			if ( sorted.get( i ).getKnots().doubleValue() == sorted.get( i - 1 ).getKnots().doubleValue() ) {
				errors.add( new Integer( ConsumptionProfile.DUPLICATE_SPEED ) );
				break;
			}
		}
		return errors;
	}

	public Double getMaxSpeed() {
		// Returns null for a profile without points.
		final SortedList<ConsumptionValue> sorted = this.getSortedValues();
		if ( sorted.size() > 0 ) {
			return sorted.get( sorted.size() - 1 ).getKnots();
		}
		return null;
	}
}
