package com.zallador.events.routing.configuration;

import java.util.List;

/**
 * <p>
 * Main container for event type settings. Retrieve this object with PersistedConfiguration#getEventTypes and then
 * retrieve configurations for the event types with getEventTypeSettings. Save the event types configurations with
 * PersistedConfiguration#saveEventTypes.
 *</p>
 *  <p>
 * This value object serves as a facade for the eventTypes.xsd
 *</p>
 *
 */
public interface EventTypes {

	/**
	 * <p>
	 * creates a new empty settings object.
	 *</p>
	 *  <p>
	 * @return returns a new EventTypeSettings object.
	 *</p>
	 */
	public EventTypeSettings createEventTypeSettings();

	/**
	 * <p>
	 * returns the setting for an event type. If no explicit setting for the event type is present the default values
	 * are taken.
	 *</p>
	 * <p>
	 * @param eventType the event type to query the settings
	 * @return returns the settings for an event type
	 *</p>
	 */
	public EventTypeSettings getEventTypeSettings(String eventType);

	/**
	 * <p>
	 * Stores the settings for an event type.
	 *</p>
	 *  <p>
	 * @param eventType the event type to store the settings to
	 * @param settings the settings to store
	 *</p>
	 */
	public boolean addEventTypeSettings(String eventType, EventTypeSettings settings);

	/**
	 * <p>
	 * Deletes the settings for an event type.
	 *</p>
	 * <p>
	 * @param eventType the event type to delete the settings of
	 * @return true if the eventType could be deleted
	 *</p>
	 */
	public boolean removeEventTypeSettings(String eventType);

	/**
	 * <p>
	 * Retrieve a list of all event types for which settings have been configured.
	 *</p>
	 * <p>
	 * @return returns a list of all event types for which settings have been configured.
	 *</p>
	 */
	public List<String> getEventTypes();
}
