/*
 * Groups four observable flags for one layer of a table parameter; the caller supplies disabled,
 * visible and available, while setting is created here and starts false.
 */
package de.lorveria.viewer.components.parametertable;

import javafx.beans.property.SimpleBooleanProperty;

public class ParameterDisplayState {

	public SimpleBooleanProperty disabled;

	public SimpleBooleanProperty setting;

	public SimpleBooleanProperty visible;

	public SimpleBooleanProperty available;

	public ParameterDisplayState(SimpleBooleanProperty disabled, SimpleBooleanProperty visible,
			SimpleBooleanProperty available) {
		super();
		this.disabled = disabled;
		this.visible = visible;
		this.available = available;
		this.setting = new SimpleBooleanProperty(false);
	}

}
