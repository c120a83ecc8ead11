package com.zallador.events.routing.configuration;

/**
 * <p>
 * Used to listen on configuration changes related to one specific event type
 *
 */
public interface EventTypeChangeListener {
	/**
	 * Called if the configuration for the event type changed.
	 * EventTypeSettings could be null which means the default settings must be used.
	 */
	void onSettingsChanged(EventTypeSettings before, EventTypeSettings after);
	/**
	 * Receives the source, destinations and queue setting for the event type before and after the
	 * change.
	 */
	void onEventTypeChanged(ChangedEventTypeEntry changedServiceEntry);
	/**
	 * No settings are passed, unlike the other callbacks.
	 */
	void onDelete();
}
