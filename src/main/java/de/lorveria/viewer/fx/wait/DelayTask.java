/*
 * Background task that sleeps for the given milliseconds and then completes, so the success
 * handler set in the constructor runs on the JavaFX application thread.
 */
package de.lorveria.viewer.fx.wait;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

public class DelayTask extends Task<Void> {

	long delayMillis = 1000;

	public DelayTask(long delayMillis, EventHandler<WorkerStateEvent> finishedFunction) {
		this.delayMillis = delayMillis;
		this.setOnSucceeded(finishedFunction);
	}

	@Override
	protected Void call() throws Exception {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException interruptedException) {
			// an interruption just ends the delay early
		}
		return null;
	}

}
