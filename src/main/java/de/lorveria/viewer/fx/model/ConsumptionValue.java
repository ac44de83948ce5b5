/*
 * Represents one point of a consumption profile: a speed in knots and its consumption, each kept
 * in a JavaFX DoubleProperty so views can bind to them, plus deletable and editable flags and a
 * ValueType. It converts to and from a JsonObject using the KEY_ constants, and asJSONObject
 * writes the flags through their getters.
 */
package de.lorveria.viewer.fx.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import de.lorveria.viewer.common.json.JsonObject;

public class ConsumptionValue {
	/**
	 * Public and not final: new instances and setDefaultAttributes use whatever type it holds at
	 * that moment.
	 */
	public static ValueType				DEFAULT_TYPE				= ValueType.DEFAULT;

	public static final String			KEY_DELETABLE				= "deletable"; //$NON-NLS-1$
	public static final String			KEY_EDITABLE				= "editable"; //$NON-NLS-1$
	public static final String			KEY_KNOTS					= "knots"; //$NON-NLS-1$
	public static final String			KEY_CONSUMPTION				= "consumption"; //$NON-NLS-1$

	public static final String			KEY_TYPE					= "type"; //$NON-NLS-1$

	private Boolean						deletable					= true;
	private Boolean						editable					= true;
	private ValueType					type						= ConsumptionValue.DEFAULT_TYPE;
	private DoubleProperty				knotsProperty				= new SimpleDoubleProperty();
	private DoubleProperty				consumptionProperty			= new SimpleDoubleProperty();

	public enum ValueType {
		DEFAULT, ECO, MAX;
	};

	public ConsumptionValue( final double knots, final double consumption ) {
		this.knotsProperty.set( knots );
		this.consumptionProperty.set( consumption );
	}

	/**
	 * Knots, consumption and type must be present: the Doubles are unboxed, and Enum.valueOf
	 * throws on a null or unknown type name. The flags may be null.
	 */
	public ConsumptionValue( final JsonObject obj ) {
		this.deletable = (Boolean)obj.getValue( KEY_DELETABLE );
		this.editable = (Boolean)obj.getValue( KEY_EDITABLE );
		this.knotsProperty.set( (Double)obj.getValue( KEY_KNOTS ) );
		this.consumptionProperty.set( (Double)obj.getValue( KEY_CONSUMPTION ) );
		this.type = ConsumptionValue.ValueType.valueOf( (String)obj.getValue( KEY_TYPE ) );
	}

	public JsonObject asJSONObject() {
		JsonObject obj = new JsonObject();
		obj.putValue( KEY_KNOTS, this.knotsProperty.get() );
		obj.putValue( KEY_CONSUMPTION, this.consumptionProperty.get() );
		obj.putValue( KEY_TYPE, this.type.name() );
		// A null flag is written as true, matching isDeletable and isEditable.
		obj.putValue( KEY_DELETABLE, this.isDeletable() );
		obj.putValue( KEY_EDITABLE, this.isEditable() );
		return obj;
	}

	public void setDefaultAttributes() {
		this.setDeletable( true );
		this.setEditable( true );
		this.setType( ConsumptionValue.DEFAULT_TYPE );
	}

	/**
	 * @return the type
	 */
	public ValueType getType() {
		return this.type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType( final ValueType type ) {
		this.type = type;
	}

	/**
	 * @return the deletable
	 */
	public Boolean isDeletable() {
		// A null flag counts as true.
		return (deletable == null) || deletable ;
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

	/**
	 * @param editable the editable to set
	 */
	public void setEditable( final Boolean editable ) {
		this.editable = editable;
	}

	/**
	 * @return the knots property
	 */
	public DoubleProperty knotsProperty() {
		return this.knotsProperty;
	}

	/**
	 * @return the knots
	 */
	public Double getKnots() {
		// The property holds a primitive double, so the boxed result is never null.
		return this.knotsProperty.get();
	}

	public void setKnots( final double value ) {
		this.knotsProperty.set( value );
	}

	/**
	 * @return the consumption
	 */
	public double getConsumption() {
		return this.consumptionProperty.get();
	}

	public void setConsumption( final double value ) {
		this.consumptionProperty.set( value );
	}

}
