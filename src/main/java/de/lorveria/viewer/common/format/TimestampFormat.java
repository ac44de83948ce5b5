/*
 * Converts epoch-millisecond Long values to and from text with a caller-supplied SimpleDateFormat.
 * On failure parse returns null, while validate returns the parser's message.
 */
package de.lorveria.viewer.common.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampFormat extends ValueFormat<Long> {
    private SimpleDateFormat dateFormat;
    /**
     * Reused by every format call, which resets its time instead of allocating a new Date.
     */
    private Date scratchDate;

    public TimestampFormat(SimpleDateFormat dfmt) {
        dateFormat = dfmt;
        scratchDate = new Date(0);
    }

    public String format(Long fieldValue) {
        if (fieldValue == null) {
            return "";
        }

        scratchDate.setTime(fieldValue);

        return dateFormat.format(scratchDate);
    }

    public Long parse(final String item) {
        try {
            return dateFormat.parse(item).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns null when the text parses and the ParseException message otherwise, so a null result
     * means valid.
     */
    public String validate(final String item) {
        try {
            dateFormat.parse(item).getTime();

            return null;
        } catch (ParseException e) {
            return e.getMessage();
        }
    }
}
