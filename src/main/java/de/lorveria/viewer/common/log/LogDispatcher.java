/*
 * A logging singleton: log builds one line with timestamp and level in a shared buffer, then
 * notifies each registered listener, which reads that line back through getContent. Messages below
 * the threshold are dropped before the buffer is touched, so getContent keeps returning the
 * previous line. The threshold starts at INFO and can be set directly or derived from the
 * application settings. Listeners must read the buffer inside logChanged, because the next
 * accepted call to log replaces it.
 */
package de.lorveria.viewer.common.log;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class LogDispatcher {
    /**
     * Thresholds compare ordinals, so the declaration order from DEBUG up to FATAL_ERROR defines
     * severity.
     */
    public enum LogLevel {
        DEBUG, INFO, WARNING, ERROR, FATAL_ERROR
    }

    private static LogDispatcher instance = new LogDispatcher();
    private StringBuilder buffer = new StringBuilder();

    private Vector<LogListener> listeners = new Vector<LogListener>();

    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside the synchronized log
     * method.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private LogLevel threshold = LogLevel.INFO;
    
    private LogDispatcher() {
    }

    public static LogDispatcher getInstance() {
        return instance;
    }
    
    public synchronized void log(String message, LogLevel level) {
        if (level.ordinal() >= threshold.ordinal()) {
            // Each accepted message replaces the previous content, which ends up in the form
            // "<timestamp>: WARNING: <message>".
            clearBuffer();
            buffer.append(timestampFormat.format(new Date()));
            buffer.append(": ");
            buffer.append(level);
            buffer.append(": ");
            buffer.append(message);
            listeners.forEach(l -> {
                l.logChanged(level);
            });
        }
    }

    private void clearBuffer() {
        buffer.delete(0, buffer.length());
    }

    /**
     * Duplicates are detected with equals, so a listener registered twice is still notified only
     * once per message.
     */
    public void addListener(LogListener logListener) {
        if (!listeners.contains(logListener)) {
            listeners.add(logListener);
        }
    }

    public String getContent() {
        return buffer.toString();
    }

    public void removeAllListeners() {
        listeners.removeAllElements();
    }

    public void setThreshold(LogLevel level) {
        this.threshold = level;
    }
    
    /**
     * Demo mode takes precedence and allows ERROR and above. Otherwise MP_WW or SP_WW allows INFO
     * and above, and any other product allows WARNING and above.
     */
    public void updateThreshold() {
        if (AppSettings.getInstance().isDemo()) {
            this.threshold = LogLevel.ERROR;
        } else if (AppSettings.getInstance().getProduct() == ProductType.MP_WW ||
                   AppSettings.getInstance().getProduct() == ProductType.SP_WW) {
            this.threshold = LogLevel.INFO;
        } else {
            this.threshold = LogLevel.WARNING;
        }
    }

}
