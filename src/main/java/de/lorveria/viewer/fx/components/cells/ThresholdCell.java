/*
 * Table cell that switches a CSS pseudo-class from a threshold test on a number taken from the
 * row's FeaturedWaypoint. onRefresh reads that number through getColumnValue and sets the
 * pseudo-class only when it is non-null and the threshold returns true; any other row clears it.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.common.format.ValueFormat;
import de.lorveria.viewer.fx.model.FeaturedWaypoint;

import java.util.function.Function;

import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;

public class ThresholdCell<T, S> extends EditableCell<T, S> {

	private PseudoClass pseudoClass;
	private int column;
	private Function<Float, Boolean> threshold;

	public ThresholdCell(ValueFormat<S> formatter, int column, Function<Float, Boolean> threshold, String pseudoClassName) {
		super(formatter);
		this.column = column;
		this.threshold = threshold;
		this.pseudoClass = PseudoClass.getPseudoClass(pseudoClassName);
	}

	@Override
	protected void onRefresh() {
		Float value = getColumnValue();
		pseudoClassStateChanged(pseudoClass, value != null && threshold.apply(value) == true);
	}

	protected Float getColumnValue() {
		Float value = null;
		TableRow<T> row = this.getTableRow();
		if (row != null) {
			T item = row.getItem();
			if (item != null && item instanceof FeaturedWaypoint) {
				FeaturedWaypoint wp = (FeaturedWaypoint) item;
				// Column 100 reads getAwd and mirrors values above 180 into the range 0 to 180;
				// every other column goes through getValue(column).
				if(column==100) {
					value = wp.getAwd();
					if (value != null && value > 180) {
						value = 360 - value; // 220 -> 140
					}
				}else {
					value = wp.getValue(column);
				}
			}
		}
		return value;
	}
}
