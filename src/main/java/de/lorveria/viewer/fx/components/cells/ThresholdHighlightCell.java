/*
 * Marks a waypoint value that passes a threshold test by toggling one CSS pseudo-class on a
 * composite cell's two labels. onItemUpdated reads the value from the row's FeaturedWaypoint
 * through readValue. It sets the class on both labels when the value is non-null and the test
 * returns true, and clears it otherwise.
 */
package de.lorveria.viewer.fx.components.cells;

import de.lorveria.viewer.fx.model.FeaturedWaypoint;

import java.util.function.Function;

import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;

/**
 * Sets a CSS pseudo-class on both labels when the row's value passes the threshold test. S names
 * the column's value type as the callers write it; the value is always a String[].
 */
public class ThresholdHighlightCell<T, S> extends CompositeCell<T> {
    private PseudoClass pseudoClass;
    private int valueIndex;
    private Function<Float, Boolean> thresholdTest;

    public ThresholdHighlightCell(int valueIndex, Function<Float, Boolean> thresholdTest, String pseudoClassName) {
        this.valueIndex = valueIndex;
        this.thresholdTest = thresholdTest;
        pseudoClass = PseudoClass.getPseudoClass(pseudoClassName);
    }

    @Override
    public void onItemUpdated() {
        Float value = readValue();
        firstLabel.pseudoClassStateChanged(pseudoClass, value != null && thresholdTest.apply(value));
        secondLabel.pseudoClassStateChanged(pseudoClass, value != null && thresholdTest.apply(value));
    }

    /**
     * Returns null when the cell has no row, the row has no item, or the item is not a
     * FeaturedWaypoint. A valueIndex of 100 reads getAwd and folds values above 180 to 360 minus
     * the value, so 250 becomes 110 while 180 stays; any other index goes to getValue.
     */
    protected Float readValue() {
        Float result = null;

        TableRow tableRow = getTableRow();
        if(tableRow != null) {
            Object item = tableRow.getItem();
            if(item != null && item instanceof FeaturedWaypoint) {
                FeaturedWaypoint wp = (FeaturedWaypoint)item;
                if(valueIndex == 100) {
                    result = wp.getAwd();
                    if(result != null && result > 180.0) {
                        result = 360 - result;
                    }
                } else {
                    result = wp.getValue(valueIndex);
                }
            }
        }

        return result;
    }
}
