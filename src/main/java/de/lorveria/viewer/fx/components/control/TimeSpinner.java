/*
 * Spinner over a LocalTime whose editor text is formatted and parsed with a caller-supplied
 * DateTimeFormatter. set must be called before use, because it installs the formatter, the
 * converter, the value factory, a text filter and the editor listeners. Any input event in the
 * editor sets the mode from the caret's position among the colons, and the arrow steps then move
 * hours, minutes or seconds, selecting the matching part of the text. Losing focus parses the text
 * and either commits it or restores the text from the current value.
 */
package de.lorveria.viewer.fx.components.control;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.InputEvent;
import javafx.util.StringConverter;

public class TimeSpinner extends Spinner<LocalTime> {

    enum Mode {
        HOURS {
            @Override
            LocalTime increment(LocalTime time, int steps) {
                // LocalTime arithmetic wraps around midnight, so 23:00 plus one hour gives 00:00.
                return time.plusHours(steps);
            }

            @Override
            void select(final TimeSpinner spinner) {
                int hourLen = spinner.getEditor().getText().indexOf(':');
                spinner.getEditor().selectRange(0, hourLen);
            }
        },
        MINUTES {
            @Override
            LocalTime increment(LocalTime time, int steps) {
                return time.plusMinutes(steps);
            }

            @Override
            void select(final TimeSpinner spinner) {
                int hourLen = spinner.getEditor().getText().indexOf(':');
                int minuteLen = spinner.getEditor().getText().indexOf(':',hourLen + 1);
                if (minuteLen < 0) {
                    spinner.getEditor().selectRange(hourLen + 1, spinner.getEditor().getText().length());
                } else {
                    spinner.getEditor().selectRange(hourLen + 1, minuteLen);
                }
            }

        },
        SECONDS {
            @Override
            LocalTime increment(LocalTime time, int steps) {
                return time.plusSeconds(steps);
            }

            @Override
            void select(final TimeSpinner spinner) {
                // Selects everything after the last colon.
                int minuteLen = spinner.getEditor().getText().lastIndexOf(':');
                spinner.getEditor().selectRange(minuteLen + 1, spinner.getEditor().getText().length());
            }

        };
        abstract LocalTime increment(LocalTime time, int steps);

        abstract void select(final TimeSpinner spinner);

        LocalTime decrement(LocalTime time, int steps) {
            return increment(time, -steps);
        }
    };

    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.HOURS);

    private LocalTimeStringConverter    timeConverter;

    private DateTimeFormatter           timeFormatter;

    public void set(final DateTimeFormatter formatter, final LocalTime time) {

        // The converter reads timeFormatter each time it is called, so the formatter is assigned
        // first.
        timeFormatter = formatter;
        timeConverter = new LocalTimeStringConverter();
        setValueFactory(new TimeSpinnerValueFactory(time));

        // Rejects any edit whose resulting text is not up to two digits, a colon, up to two digits
        // and an optional second colon group. For example, typing 12:3a is refused, and the first
        // colon can never be deleted because text without it fails the pattern.
        TextFormatter<LocalTime> textFormatter = new TextFormatter<>(timeConverter,
            time,
            chg -> chg.getControlNewText().matches("[0-9]{0,2}:[0-9]{0,2}(:[0-9]{0,2})?") ? chg : null);

        getEditor().setTextFormatter(textFormatter);

        // A caret at or before the first colon selects HOURS, a caret up to a second colon selects
        // MINUTES, and a caret after it selects SECONDS.
        getEditor().addEventHandler(InputEvent.ANY, event -> {
            int caretPos = getEditor().getCaretPosition();
            int hourLen = getEditor().getText().indexOf(':');
            int minuteLen = getEditor().getText().indexOf(':', hourLen + 1);

            if (hourLen < 0 || caretPos <= hourLen) {
                mode.set(Mode.HOURS);
            } else {
                if (minuteLen < 0 || caretPos <= minuteLen) {
                    mode.set(Mode.MINUTES);
                } else {
                    mode.set(Mode.SECONDS);
                }
            }
        });

        // fromString returns null for empty or unparsable text, and the editor is then reset to
        // the current value's formatted text.
        getEditor().focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (! newVal) {
                // Focus lost
                LocalTime parsedTime = textFormatter.getValueConverter().fromString(getEditor().getText());
                if (parsedTime != null) {
                    getValueFactory().setValue(parsedTime);
                } else {
                    String text = textFormatter.getValueConverter().toString(getValueFactory().getValue());
                    getEditor().setText(text);
                }
            }
        });

        // Fires only when the mode really changes, and selects that part of the text.
        mode.addListener((obs, oldMode, newMode) -> newMode.select(this));

    }

    private final class TimeSpinnerValueFactory extends SpinnerValueFactory<LocalTime> {
        TimeSpinnerValueFactory(LocalTime time) {
            this.setConverter(timeConverter);
            this.setValue(time);
        }

        /**
         * Exceptions, such as those from stepping a null value, are swallowed, and the value then
         * stays as it was.
         */
        @Override
        public void decrement(int steps) {
            try {
                setValue(mode.get().decrement(getValue(), steps));
                mode.get().select(TimeSpinner.this);
            } catch (Exception e) {
                // cannot decrement
            }
        }

        @Override
        public void increment(int steps) {
            try {
                setValue(mode.get().increment(getValue(), steps));
                mode.get().select(TimeSpinner.this);
            } catch (Exception e) {
                // cannot increment
            }
        }
    }

    /**
     * Null times render as an empty string, and empty or unparsable text converts to null instead
     * of throwing.
     */
    private final class LocalTimeStringConverter extends StringConverter<LocalTime> {

        @Override
        public String toString(LocalTime time) {
            if (time != null) {
                return timeFormatter.format(time);
            } else {
                return "";
            }
        }

        @Override
        public LocalTime fromString(String string) {
            if (string != null && ! string.isEmpty()) {
                try {
                    return LocalTime.parse(string, timeFormatter);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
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

}
