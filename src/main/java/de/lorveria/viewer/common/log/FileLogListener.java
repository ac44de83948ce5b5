/*
 * Writes each dispatched log line to a rotating file through java.util.logging, acting as a
 * listener on the LogDispatcher singleton. The constructor builds the logger once. After that,
 * logChanged pulls the dispatcher's current line whenever the level reaches this listener's own
 * minimum, and exit closes the file handler. If the file handler cannot be created, createLogger
 * returns null, so logChanged and exit do nothing.
 */
package de.lorveria.viewer.common.log;

import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FileLogListener implements LogListener {
    private Logger logger;
    private LogLevel minLevel;
    private FileHandler fileHandler;
    
    public FileLogListener(String fileName, LogLevel minLevel) {
        this.minLevel = minLevel;
        logger = createLogger(fileName);
    }

    private Logger createLogger(String fileName) {
        Logger result = Logger.getLogger(this.getClass().getName());
        
        fileHandler = null;
        try {
            // Up to 10 files rotate under the given name pattern, each capped at 1024000 bytes,
            // and true appends to an existing file instead of truncating it.
            fileHandler = new FileHandler(fileName, 1024000, 10, true);
        } catch (SecurityException se) {
            LogDispatcher.getInstance().log("Security Exception while creating log file: " + se.getMessage(), LogLevel.ERROR);
        } catch (IOException ioe) {
            LogDispatcher.getInstance().log("IO Exception while creating log file: " + ioe.getMessage(), LogLevel.ERROR);
        }
        
        if (fileHandler != null) {
            // The formatter writes only the message and a newline, because the dispatcher's line
            // already carries the timestamp and level.
            Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return record.getMessage() + "\n";
                }
            };
            fileHandler.setFormatter(formatter);
            result.addHandler(fileHandler);
            result.setLevel(Level.ALL);
            LogDispatcher.getInstance().log("Log file: " + fileName, LogLevel.INFO);
            return result;
        }
        
        return null;
    }

    @Override
    public void logChanged(LogLevel level) {
        if (logger != null) {
            // The comparison uses LogLevel declaration order. For example, a minLevel of WARNING
            // (ordinal 2) accepts ERROR (3) but drops INFO (1).
            if (level.ordinal() >= minLevel.ordinal()) {
                // Level.ALL matches the level set on the logger above, so the record is never
                // filtered there. The text is the dispatcher's buffer, which holds the line that
                // log has just built.
                logger.log(Level.ALL, LogDispatcher.getInstance().getContent());
            }
        }
    }

    @Override
    public void exit() {
        if (fileHandler != null) {
            fileHandler.close();
            logger.removeHandler(fileHandler);
        }
    }

}
