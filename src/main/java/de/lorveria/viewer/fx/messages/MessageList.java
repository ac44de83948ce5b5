/*
 * Wraps an observable list of messages and reports every change to it as a plain invalidation to
 * its own listeners, so observers learn that something changed but not what. Listeners are kept
 * once each in a Vector and called in the order they were added.
 */
package de.lorveria.viewer.fx.messages;

import java.util.Vector;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class MessageList implements Observable {

	private Vector<InvalidationListener> listeners = new Vector<InvalidationListener>();
	private ObservableList<Message2> messages = FXCollections.observableArrayList ();
	
	public MessageList() {
		messages.addListener(new ListChangeListener<Message2>(){

			
			@Override
			public void onChanged(Change<? extends Message2> c) {
				notifyListeners ( c );
			}
			
		});
	}
	
	
	public void addMessage(Message2 message) {
		messages.add(message);
	}
	
	/**
	 * Returns the live list, so changes made through it also notify the listeners.
	 */
	public ObservableList<Message2> getMessages() {
		return messages;
	}


	@Override
	public void addListener(InvalidationListener listener) {
		// Adding the same listener a second time has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}



	@Override
	public void removeListener(InvalidationListener listener) {
		listeners.remove(listener);		
	}
	
	
	private void notifyListeners(ListChangeListener.Change<? extends Message2> change) {
		// A listener must not add or remove listeners while being notified, since the Vector is
		// iterated directly.
		for (InvalidationListener listener : listeners ) {
			listener.invalidated(this);
		}
	}


	/**
	 * Clearing goes through the same list listener, so registered observers are invalidated as
	 * well.
	 */
	public void clearMessages() {
		messages.clear();		
	}
}
