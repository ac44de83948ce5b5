/*
 * Describes tick spacing as a list of doubles read in pairs. Even positions hold step sizes, and
 * odd positions hold the upper limit where the next step takes over. getTicks walks from min to
 * max with these steps, toJsonArray and toString render the list, and equals compares the values
 * element by element.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.json.JsonArray;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StepRange {
    private ArrayList<Double> values = new ArrayList<Double>();

    private DecimalFormat format;

    public StepRange(Double value, DecimalFormat leveFormat) {
        values.add(value);
        this.format = leveFormat;
    }

    public StepRange(ArrayList<Object> levels, DecimalFormat leveFormat) {
        for (Object o : levels) {
            // Every element must be a Double, or the cast fails.
            this.values.add((Double) o);
        }
        this.format = leveFormat;
    }

    public JsonArray toJsonArray() {
        JsonArray jsArray = new JsonArray();

        for (Double d : values) {
            jsArray.getValues().add(d);
        }

        return jsArray;
    }

    /**
     * Example: values [1, 3, 5], min 0 and max 12. Step 1 gives 0, 1, 2 and 3. At 3, 3 + 1 exceeds
     * the limit 3, so the level moves to 1, which has no limit. Steps of 5 then give 8, and 13
     * exceeds max, so the result is 0, 1, 2, 3, 8. Steps must be positive, and once the last limit
     * is passed getStep reads the next even index, so the list should end with a step.
     */
    public ArrayList<Double> getTicks(double min, double max) {
        ArrayList<Double> ticks = new ArrayList<Double>();

        int level = 0;
        double cur = min;
        double limit = 0;
        
        if (hasLimit(level)) {
            limit = getLimit(level);
        }

        while (cur <= max) {
            if (!hasLimit(level) || cur <= getLimit(level)) {
                ticks.add(cur);
            }

            if (hasLimit(level)) {
                limit = getLimit(level);
                if (cur + getStep(level) > limit) {
                    level++;
                }
            }

            cur += getStep(level);
        }

        return ticks;
    }

    private Double getLimit(int level) {
        return values.get(2 * level + 1);
    }

    private boolean hasLimit(int level) {
        return values.size() > 2 * level + 1;
    }

    private Double getStep(int level) {
        return values.get(2 * level);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other instanceof StepRange) {
            StepRange that = (StepRange) other;

            if (this.values.size() == that.values.size()) {
                for (int i = 0; i < this.values.size(); i++) {
                    if (this.values.get(i).doubleValue() != that.values.get(i).doubleValue()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A single value prints just that step.
        if (values.size() == 1) {
            return format.format(values.get(0));
        }

        int i = 0;
        
        // Only the steps are printed, and each limit becomes a separator. For example, [1, 3, 5]
        // with pattern "0" prints "1 / 5".
        for (Double l : values) {
            if (i % 2 == 0) {
                sb.append(format.format(l));
            } else {
                sb.append(" / ");
            }
            i++;
        }

        return sb.toString();
    }
}
