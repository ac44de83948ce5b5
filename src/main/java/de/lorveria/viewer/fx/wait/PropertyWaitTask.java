package de.lorveria.viewer.fx.wait;

import javafx.beans.property.BooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Polls every delayMillis until the property becomes true, then fires the handler. If the property
 * is already true, it succeeds at once without sleeping.
 */
public class PropertyWaitTask extends Task<Void> {

	long delayMillis = 1000;

	private BooleanProperty property;

	public PropertyWaitTask(long delayMillis, BooleanProperty property,
			EventHandler<WorkerStateEvent> finishedFunction) {
		this.delayMillis = delayMillis;
		this.property = property;
		this.setOnSucceeded(finishedFunction);
	}

	@Override
	protected Void call() throws Exception {
		try {
			// waits while the property is false; a null value ends the wait
			while (property.getValue() != null && !property.getValue()) {
				Thread.sleep(delayMillis);
			}
		} catch (InterruptedException interruptedException) {
			// an interruption just ends the wait early
		}
		return null;
	}

}
