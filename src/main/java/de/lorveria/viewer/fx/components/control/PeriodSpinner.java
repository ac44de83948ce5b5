/*
 * Spinner over a period held as a Double number of hours and shown as HH:MM. The mode property
 * decides whether arrow steps move by whole hours or by quarter hours, and which part of the
 * editor text is selected afterwards. Clicking in the editor sets the mode from the caret's
 * position relative to the colon, and a mode change selects that part. set installs a new value
 * factory on every call but attaches its editor listeners only once. Losing focus parses the typed
 * text back into the value.
 */
package de.lorveria.viewer.fx.components.control;

import java.util.StringTokenizer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

public class PeriodSpinner extends Spinner<Double> {
    private StringConverter<Double> converter;
    public enum Mode {
        HOURS {
            @Override
            Double increment(Double time, int steps) {
                // Adds whole hours, clamps at the minimum, and then rounds down to a multiple of
                // minutesFactor minutes. For example, 1.6 plus 1 is 2.6, 60 times 2.6 divided by
                // 15 is 10.4, truncated to 10, and 10 times 15 divided by 60 is 2.5.
                double newTime = time + steps;
                if (newTime < mininum) {
                    newTime = mininum;
                }
                return (int) (60.0d * newTime / minutesFactor) * minutesFactor / 60.0d;
            }

            @Override
            public void select(final PeriodSpinner spinner) {
                int hourLen = spinner.getEditor().getText().indexOf(':');
                spinner.getEditor().selectRange(0, hourLen);
            }
        },
        MINUTES {
            @Override
            Double increment(Double time, int steps) {
                // Moves by 15 minutes per step. For example, 2.5 plus 1 step is 2.75, and since
                // 2.75 times 60 divided by 15 is exactly 11, it stays 2.75.
                double newTime = time + (steps * minutesFactor) / 60.0d;
                if (newTime < mininum) {
                    newTime = mininum;
                }
                return (int) (60.0d * newTime / minutesFactor) * minutesFactor / 60.0d;
            }

            @Override
            public void select(final PeriodSpinner spinner) {
                int hourLen = spinner.getEditor().getText().indexOf(':');
                int minuteLen = spinner.getEditor().getText().indexOf(':', hourLen + 1);
                if (minuteLen < 0) {
                    spinner.getEditor().selectRange(hourLen + 1, spinner.getEditor().getText().length());
                } else {
                    spinner.getEditor().selectRange(hourLen + 1, minuteLen);
                }
            }

        };
        abstract Double increment(Double time, int steps);

        public abstract void select(final PeriodSpinner spinner);

        Double decrement(Double time, int steps) {
            return increment(time, -steps);
        }
    };

    /**
     * Both values are static and shared by every instance: the lowest period allowed is 0, and the
     * step is 15 minutes.
     */
    private static int mininum     = 0;
    private static int minutesFactor     = 15;
    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.HOURS);
    /**
     * Lets repeated set calls replace the value factory without stacking further editor listeners.
     */
    private boolean handlersInstalled = false;

    public PeriodSpinner() {
        this.converter = new StringConverter<Double>() {
            @Override
            public String toString(Double time) {
                // Hours are truncated and minutes are rounded, so 2.75 renders as 02:45.
                if (time == null || time == 0.0d) {
                    return "00:00";
                } else {
                    final int hours = ((int) ((double) time));
                    final int minutes = ((int) Math.round(((double) time - hours) * 60));
                    return String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                }
            }

            @Override
            public Double fromString(String string) {
                // Needs exactly two colon-separated integers, and 1:30 gives 1.5. Minutes are not
                // range-checked, so 2:90 gives 3.5. Any other text returns the spinner's current
                // value, so it reverts on focus loss.
                final StringTokenizer tokenizer = new StringTokenizer(string, ":");
                if (tokenizer.countTokens() == 2) {
                    // get hours and minutes
                    try {
                        Integer hours = new Integer(tokenizer.nextToken());
                        Integer minutes = new Integer(tokenizer.nextToken());
                        return hours.intValue() + minutes.intValue() / 60.0;
                    } catch (NumberFormatException e) {
                        // nothing to do
                    }
                }
                // failed
                return PeriodSpinner.this.getValue();
            }
        };

    }

    public void set(final Double value) {

        setValueFactory(new PeriodSpinnerValueFactory(value));
        if (handlersInstalled) {
            return;
        }
        handlersInstalled = true;

        // A caret at or before the first colon, or text with no colon at all, selects HOURS. A
        // caret between the first and a second colon selects MINUTES, and a caret past a second
        // colon selects HOURS again.
        getEditor().addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            int caretPos = getEditor().getCaretPosition();
            int hourLen = getEditor().getText().indexOf(':');
            int minuteLen = getEditor().getText().indexOf(':', hourLen + 1);
            if (hourLen < 0 || caretPos <= hourLen) {
                mode.set(Mode.HOURS);
            } else {
                if (minuteLen < 0 || caretPos <= minuteLen) {
                    mode.set(Mode.MINUTES);
                } else {
                    mode.set(Mode.HOURS);
                }
            }
            event.consume();
        });

        // Commits the typed text on focus loss. Because fromString falls back to the current
        // value, the restore branch runs only when that value is null.
        getEditor().focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (! newVal) {
                // Focus lost
                Double time = converter.fromString(getEditor().getText());
                if (time != null) {
                    getValueFactory().setValue(time);
                } else {
                    String text = converter.toString(getValueFactory().getValue());
                    getEditor().setText(text);
                }
            }
        });

        // Change listeners fire only when the mode really changes, so clicking inside the part
        // that is already active does not reselect it.
        mode.addListener((obs, oldMode, newMode) -> newMode.select(this));

    }

    /**
     * After each step it reselects the active part of the text. Exceptions are swallowed, so
     * stepping from a null value, which fails on unboxing, leaves the value unchanged.
     */
    private final class PeriodSpinnerValueFactory extends SpinnerValueFactory<Double> {
        public PeriodSpinnerValueFactory(Double time) {
            this.setConverter(converter);
            this.setValue(time);
        }

        @Override
        public void decrement(int steps) {
            try {
                setValue(mode.get().decrement(getValue(), steps));
                mode.get().select(PeriodSpinner.this);
            } catch (Exception e) {
                // cannot decrement
            }
        }

        @Override
        public void increment(int steps) {
            try {
                setValue(mode.get().increment(getValue(), steps));
                mode.get().select(PeriodSpinner.this);
            } catch (Exception e) {
                // cannot increment
            }
        }
    }

    public ObjectProperty<Mode> modeProperty() {
        return mode ;
    }
    public final Mode getMode() {
        return modeProperty().get();
    }
    public final void setMode(Mode mode) {
        modeProperty().set(mode);
    }

    public StringConverter<Double> getConverter() {
        return converter;
    }

    /**
     * Returns the raw editor text, which may not yet be committed to the value.
     */
    public String getText() {
        return getEditor().getText();
    }
}
