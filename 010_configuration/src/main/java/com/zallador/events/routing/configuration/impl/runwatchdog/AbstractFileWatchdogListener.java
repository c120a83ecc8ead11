package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.EventTypeChangeListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An abstract class for watchdog listeners having a map whereby they can add individual listeners watching
 * for certain {@link EventTypeSettings}.
 * 
 *
 */
public abstract class AbstractFileWatchdogListener implements FileWatchdogListener {
	/** map holding the event types listeners for this type of listener */
	protected AbstractMap<String,List<EventTypeChangeListener>> eventTypeChangeListeners = new ConcurrentHashMap<String, List<EventTypeChangeListener>>();


	/**
	 * Add a listener for an event type settings
	 *
	 * @param eventTypeName
	 * @param eventTypeChangeListener
	 */
	public void addListener(String eventTypeName, EventTypeChangeListener eventTypeChangeListener){
		// Locking on the map is needed despite ConcurrentHashMap: the check-then-put and the
		// ArrayList mutation are not atomic. Subclasses lock the same object when reading lists.
		synchronized (eventTypeChangeListeners) {
			if (!eventTypeChangeListeners.containsKey(eventTypeName)) {
				eventTypeChangeListeners.put(eventTypeName, new ArrayList<>());
			}
			List<EventTypeChangeListener> listeners = eventTypeChangeListeners.get(eventTypeName);
			listeners.add(eventTypeChangeListener);
		}
	}

	/**
	 * Remove a listener for a event type settings
	 *
	 * @param eventTypeName
	 * @param eventTypeChangeListener
	 */
	public void removeListener(final String eventTypeName, final EventTypeChangeListener eventTypeChangeListener) {
		synchronized (eventTypeChangeListeners) {
			List<EventTypeChangeListener> listeners = eventTypeChangeListeners.get(eventTypeName);
			if (listeners != null) {
				listeners.remove(eventTypeChangeListener);
				// A type whose last listener is removed loses its entry, so no entry ever holds an
				// empty list.
				if (listeners.isEmpty()) {
					eventTypeChangeListeners.remove(eventTypeName);
				}
			}
		}
	}

	/**
	 * Get the map holding all the listeners of this listener type
	 *
	 * @return the map of event type names to their listeners
	 */
	public AbstractMap<String, List<EventTypeChangeListener>> getListeners() {
		// This returns the live map. Callers touching it or its lists should hold the same lock.
		return eventTypeChangeListeners;
	}
}
