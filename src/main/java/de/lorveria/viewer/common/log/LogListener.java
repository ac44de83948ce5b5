/*
 * Callbacks a LogDispatcher listener provides: per-message notification and shutdown.
 */
package de.lorveria.viewer.common.log;

import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;

public interface LogListener {
    
    public void exit();

    public void logChanged(LogLevel level);
}
