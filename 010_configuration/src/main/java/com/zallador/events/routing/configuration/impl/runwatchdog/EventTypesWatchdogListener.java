package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.EventTypeChangeListener;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.EventTypes;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.impl.EventTypesImpl;
import com.zallador.events.routing.configuration.impl.JsonMarshalling;
import com.zallador.events.routing.configuration.impl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener which is called from the {@link FileWatchdogHandler}.
 * It compares the persisted byte content of the watched file (i.e. the serialization of
 * the object) with the new content and calls the registered listeners by the difference. It works
 * based on the eventtypes listed in the previous content and the eventtypes listed in the new
 * content.
 * <p>
 * The listeners of an event type will be called if one of these changes occur:
 * <ul>
 * 	<li>Configuration of the event type is new: The onSettingsChanged() method of the listener
 * 		is called with the new settings and null as old settings.
 * 	<li>Configuration of the event type is removed: The onSettingsChanged() method of the listener
 * 		is called with null as the new settings and the previous settings as the old settings.
 *  <li>Configuration of the event type is established but other settings have changed: The onSettingsChanged() method of the listener
 * 		is called with the new settings and the previous settings as the old settings.
 * </ul>
 * 
 *
 */
public class EventTypesWatchdogListener extends AbstractFileWatchdogListener {
	private static final Logger log = LoggerFactory.getLogger(EventTypesWatchdogListener.class);

	public EventTypesWatchdogListener() {
	}

	/**
	 * Called when the contents of the watched file has changed. This listener
	 * registers at this event and provokes the call of all registered listeners
	 * for event types setting changes.
	 * 
	 *
	 * @param previousContent
	 *            byte[] from the previous content of the watched file;
	 *            <code>null</code> if not available
	 * @param currentContent
	 *            byte[] current content of the watched file
	 */
	@Override
	public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
		if (log.isDebugEnabled()) {
			log.debug(">>> filecontent changed");
		}
		// Null or empty new content is logged and ignored, and no listener is called.
		if ((currentContent == null) || (currentContent.length == 0)) {
			log.error(Messages.getMessage("DEVDERCE0006"));
			return;
		}

		EventTypes previousEventTypes;
		EventTypes currentEventTypes;
		// Without previous content, a new EventTypesImpl stands in for the previous state. Types
		// missing from it are reported as new, with null as old settings.
		if ((previousContent == null) || (previousContent.length == 0) ) {
			previousEventTypes = new EventTypesImpl();
		} else {
			try {
				previousEventTypes = (EventTypes) JsonMarshalling.unmarshallFromByteArray(previousContent, EventTypesImpl.class);
			} catch (PersistedConfigurationException e) {
				log.error(Messages.getMessage("DEVDERCE0007"), e);
				// If either document cannot be parsed, no listener is called at all.
				return;
			}
		}
		// Both documents must parse before any callback runs. Removed types are then reported
		// first, new types second and changed types last.
		try {
			currentEventTypes = (EventTypes) JsonMarshalling.unmarshallFromByteArray(currentContent, EventTypesImpl.class);
		} catch (PersistedConfigurationException e) {
			log.error(Messages.getMessage("DEVDERCE0008"), e);
			return;
		}
		// Check for event types which exists only in previous settings
		callListenersForPreviousEventTypesOnly(previousEventTypes, currentEventTypes);

		// Check for event types which exists only in current event type settings
		callListenersForCurrentEventTypesOnly(previousEventTypes, currentEventTypes);

		// Check for event types which are contained in previous and in the current event types settings
		callListenersForChangedEventTypes(previousEventTypes, currentEventTypes);
	}

	/**
	 * Called when the watched file has been deleted; only logs an error.
	 * 
	 *
	 * @param content
	 *            byte[] from the existing file
	 */
	@Override
	public void onFileDelete(byte[] content) {
		log.error(Messages.getMessage("DEVDERCE0009"));
	}

	/**
	 * For all event type settings where the settings are different call the
	 * listeners with the old and the new eventtypesettings. This will be done
	 * only for event types which exist in the previous version of the json file
	 * and also in the current version.
	 * 
	 *
	 * @param previousEventTypes
	 * @param currentEventTypes
	 */
	private void callListenersForChangedEventTypes(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<String> previousEventTypesList = previousEventTypes.getEventTypes();
		List<String> currentAndPreviousEventTypesList = currentEventTypes.getEventTypes();
		// retainAll changes the list it is called on, so getEventTypes must hand out a fresh list
		// on each call; the other two methods read the same lists again. Example: previous [a,b]
		// and current [b,c] leave [b] here, [c] as new and [a] as removed.
		currentAndPreviousEventTypesList.retainAll(previousEventTypesList);
		// Only types that have listeners appear in the copy. Types nobody listens to are skipped.
		Map<String, List<EventTypeChangeListener>> eventTypeChangeListenersCopy = getEventTypeChangeListener(currentAndPreviousEventTypesList);

	    // Call the listeners for changed event types
	    for (Map.Entry<String, List<EventTypeChangeListener>> entry : eventTypeChangeListenersCopy.entrySet()) {
	    	String et = entry.getKey();
	    	EventTypeSettings oldSettings = previousEventTypes.getEventTypeSettings(et);
	    	EventTypeSettings newSettings = currentEventTypes.getEventTypeSettings(et);
			// oldSettings is taken to be non-null for a type listed in both documents. Settings
			// that are equal produce no callback.
			if (!oldSettings.equals(newSettings)) {
		    	List<EventTypeChangeListener> listeners = entry.getValue();
		    	for (EventTypeChangeListener listener : listeners) {
		    		listener.onSettingsChanged(newSettings, oldSettings);
		    	}
		    }
	   }
	}

	/**
	 * Call the listeners for all event types which are available in the
	 * current event types but not in the previous event types
	 *
	 * @param previousEventTypes
	 * @param currentEventTypes
	 */
	private void callListenersForCurrentEventTypesOnly(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<String> currentOnlyEventTypesList = currentEventTypes.getEventTypes();
		List<String> previousEventTypesList = previousEventTypes.getEventTypes();
		// removeAll drops every occurrence of a previous type, duplicates included.
		currentOnlyEventTypesList.removeAll(previousEventTypesList);
		Map<String, List<EventTypeChangeListener>> eventTypelisteners = getEventTypeChangeListener(currentOnlyEventTypesList);
		for (Map.Entry<String, List<EventTypeChangeListener>> entry : eventTypelisteners.entrySet()) {
			String et = entry.getKey();
			for (EventTypeChangeListener listener : entry.getValue()) {
				listener.onSettingsChanged(currentEventTypes.getEventTypeSettings(et), null);
			}
		}
	}

	/**
	 * Call the listeners for all event types which are available in the
	 * previous event types but not in the current event types anymore
	 * 
	 *
	 * @param previousEventTypes
	 * @param currentEventTypes
	 */
	private void callListenersForPreviousEventTypesOnly(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<String> previousOnlyEventTypesList = previousEventTypes.getEventTypes();
		List<String> currentEventTypesList = currentEventTypes.getEventTypes();
		previousOnlyEventTypesList.removeAll(currentEventTypesList);
		Map<String, List<EventTypeChangeListener>> eventTypelisteners = getEventTypeChangeListener(previousOnlyEventTypesList);
		for (Map.Entry<String, List<EventTypeChangeListener>> entry : eventTypelisteners.entrySet()) {
			String et = entry.getKey();
			List<EventTypeChangeListener> listeners = entry.getValue();
			for (EventTypeChangeListener listener : listeners) {
				// For a removed type the new settings are null and the old settings come from the
				// previous document.
				listener.onSettingsChanged(null, previousEventTypes.getEventTypeSettings(et));
			}
		}
	}

	/**
	 * For a given eventTypeList get the eventTypeListeners for each event type
	 * and return them within a map
	 * 
	 *
	 * @param eventTypeList
	 * @return map of event type names to copies of their listener lists
	 */
	private Map<String, List<EventTypeChangeListener>> getEventTypeChangeListener(List<String> eventTypeList) {
		Map<String, List<EventTypeChangeListener>> eventTypeChangeListenersCopy = new HashMap<>();
		// The lists are copied under the lock so callbacks run without holding it. A listener may
		// then add or remove listeners during its callback. Those changes take effect only from
		// the next file change.
		synchronized (eventTypeChangeListeners) {
            for (String et : eventTypeList){
                List<EventTypeChangeListener> listeners = eventTypeChangeListeners.get(et);
                if(listeners != null){
                    eventTypeChangeListenersCopy.put(et,new ArrayList<EventTypeChangeListener>(listeners));
                }
            }
		}
		return eventTypeChangeListenersCopy;
	}
}
