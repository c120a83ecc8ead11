package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;
import java.util.Map;

/**
 * Interface to check EventTypes for validity.
 */
public interface EventTypesValidator {

	/**
	 * Checks if the given EventType settings are valid.
	 * 
	 * @param eventTypeName
	 *            the EventType
	 * @param eventTypeSettings
	 *            the settings
	 * @return ValidationMessages describing all errors found or an empty Collection if the given settings are valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateEventTypeSettings(final String eventTypeName, final EventTypeSettings eventTypeSettings) throws EventRoutingConfigurationException;

	/**
	 * Checks if the given EventType settings are valid.
	 * 
	 * @param allEventTypeSettings
	 *            all EventType settings
	 * @return ValidationMessages describing all errors found or an empty Collection if the given settings are valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateAllEventTypeSettings(final Map<String, EventTypeSettings> allEventTypeSettings) throws EventRoutingConfigurationException;
}
