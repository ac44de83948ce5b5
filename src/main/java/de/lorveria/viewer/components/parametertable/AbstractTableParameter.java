/*
 * Holds one table row's parameter: an id, a property name, an observable display name, and up to
 * three ParameterDisplayState objects for the grid, lines and areas layers. The setGridDisabled,
 * setGridVisible and matching lines and areas methods write a flag into the state held by that
 * layer's property, and do nothing when the property is null. Each inner listener turns a real
 * Boolean change into a call to the matching abstract gridChanged, linesChanged or areasChanged,
 * which subclasses implement. The three state properties are public and are not set by the
 * constructor.
 */
package de.lorveria.viewer.components.parametertable;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public abstract class AbstractTableParameter {

	private String propertyName;

	/**
	 * Stays null unless assigned elsewhere; the grid setters check for null, so a parameter
	 * without a grid layer ignores them.
	 */
	public SimpleObjectProperty<ParameterDisplayState> gridStateProperty;

	public SimpleObjectProperty<ParameterDisplayState> linesStateProperty;

	public SimpleObjectProperty<ParameterDisplayState> areasStateProperty;

	public Integer parameterId;

	private SimpleStringProperty nameProperty;

	public abstract void gridChanged(Boolean visible);

	public abstract void linesChanged(Boolean visible);

	public abstract void areasChanged(Boolean visible);

	public abstract void updateAvailable();

	protected AbstractTableParameter(String name, Integer parameterId, String propertyName) {
		super();
		this.parameterId = parameterId;
		this.propertyName = propertyName;
		// Keeping the name in a property lets it be observed; getName and setName both read and
		// write through it.
		nameProperty = new SimpleStringProperty(name);
	}

	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @return the parameterId
	 */
	public Integer getParameterId() {
		return parameterId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return nameProperty.get();
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.nameProperty.set(name);
	}

	/**
	 * @return the gridStateProperty
	 */
	public SimpleObjectProperty<ParameterDisplayState> getGridStateProperty() {
		return gridStateProperty;
	}

	/**
	 * @return the linesStateProperty
	 */
	public SimpleObjectProperty<ParameterDisplayState> getLinesStateProperty() {
		return linesStateProperty;
	}

	/**
	 * @return the areasStateProperty
	 */
	public SimpleObjectProperty<ParameterDisplayState> getAreasStateProperty() {
		return areasStateProperty;
	}

	public void setGridDisabled(boolean b) {
		// Only the property is checked for null, so a property holding no state is not covered
		// here.
		if (gridStateProperty != null) {
			ParameterDisplayState state = gridStateProperty.get();
			state.disabled.set(b);
		}
	}

	public void setGridVisible(boolean value) {
		if (gridStateProperty != null) {
			ParameterDisplayState state = gridStateProperty.get();
			state.visible.set(value);
		}
	}

	public void setLinesDisabled(boolean b) {
		if (linesStateProperty != null) {
			ParameterDisplayState state = linesStateProperty.get();
			state.disabled.set(b);
		}
	}

	public void setLinesVisible(boolean value) {
		if (linesStateProperty != null) {
			ParameterDisplayState state = linesStateProperty.get();
			state.visible.set(value);
		}
	}

	public void setAreasDisabled(boolean b) {
		if (areasStateProperty != null) {
			ParameterDisplayState state = areasStateProperty.get();
			state.disabled.set(b);
		}
	}

	public void setAreasVisible(boolean value) {
		if (areasStateProperty != null) {
			ParameterDisplayState state = areasStateProperty.get();
			state.visible.set(value);
		}
	}

	/**
	 * A non-static inner class, so changed() calls areasChanged on the AbstractTableParameter that
	 * created it. Both values are cast to Boolean, so it must observe a Boolean value.
	 */
	public class AreasVisibleChangeListener implements ChangeListener<Object> {

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javafx.beans.value.ChangeListener#changed(javafx.beans.value.
		 * ObservableValue, java.lang.Object, java.lang.Object)
		 */
		@Override
		public void changed(ObservableValue arg0, Object oldVal, Object newVal) {
			Boolean newBool = (Boolean) newVal;
			Boolean oldBool = (Boolean) oldVal;
			// The unboxed values are compared, so a notice with equal old and new values does not
			// trigger the callback; a null value fails the unboxing.
			if (oldBool.booleanValue() != newBool.booleanValue()) {
				areasChanged(newBool);
			}
		}
	}

	/**
	 * Works like AreasVisibleChangeListener but calls linesChanged.
	 */
	public class LinesVisibleChangeListener implements ChangeListener<Object> {
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javafx.beans.value.ChangeListener#changed(javafx.beans.value.
		 * ObservableValue, java.lang.Object, java.lang.Object)
		 */
		@Override
		public void changed(ObservableValue arg0, Object oldVal, Object newVal) {
			Boolean newBool = (Boolean) newVal;
			Boolean oldBool = (Boolean) oldVal;
			if (oldBool.booleanValue() != newBool.booleanValue()) {
				linesChanged(newBool);
			}
		}
	}

	/**
	 * Works like AreasVisibleChangeListener but calls gridChanged.
	 */
	public class GridVisibleChangeListener implements ChangeListener<Object> {
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javafx.beans.value.ChangeListener#changed(javafx.beans.value.
		 * ObservableValue, java.lang.Object, java.lang.Object)
		 */
		@Override
		public void changed(ObservableValue arg0, Object oldVal, Object newVal) {
			Boolean newBool = (Boolean) newVal;
			Boolean oldBool = (Boolean) oldVal;
			if (oldBool.booleanValue() != newBool.booleanValue()) {
				gridChanged(newBool);
			}
		}
	}
}
