/*
 * A tree node for one point in time. Its display name is the timestamp formatted through
 * TimeZoneFormatter with the given pattern, and the raw milliseconds stay available through
 * getTimestamp.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.io.TimeZoneFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateNode extends BaseNode implements Node2 {

    private Long timestamp = null;
    
    public DateNode(Long timestamp, SimpleDateFormat dateFormat) {
        super();
        this.timestamp = timestamp;
        // timestamp must not be null, since it is unboxed here.
        setName(new TimeZoneFormatter(dateFormat).format(new Date(timestamp.longValue())));
    }

    public Long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
