package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check all runtime-relevant data for validity.
 */
public interface RuntimeValidator {
	/**
	 * Checks existing runtime configuration data.<br>
	 * Note that the problems identified by such a check are not necessarily caused by data in the current configuration: <br>
	 * Since there might be (shared) configuration data in the EventStorage whose event types match event types known in the current configuration, these data is
	 * also taken into account while the check is performed.<br>
	 * This might lead to configuration validation issues that were not introduced by the current configuration, but were already present before and cannot be
	 * changed anymore since no configuration data matching that specific event type can be accessed anymore and therefore cannot be deleted or reconfigured to not
	 * conflict with the current configuration. This also means that validation issues caused by the current configuration might be not identified, if
	 * contradictory settings for the same event types were already set before. In case of validation issues caused by such pre-existing data, the pre-existing data
	 * must first be deleted.
	 * 
	 * @param inProcessEventStorage
	 *            the {@link StorageLocation} for the "In-Process" {@link SecureStorage}
	 * @param eventStoreCapacity
	 *            the {@link Capacity} setting for the maximum amount of space to be taken up on disk by all events in the {@link EventStore}
	 * @param defaultEventTypeCapacity
	 *            the default {@link Capacity} setting for the maximum amount of space to be taken up on disk by events of one event type
	 * @return a Collection of ValidationMessages describing problems found with the existing runtime data
	 *         <br>(usually just one message from log containing all error messages separated by line breaks; empty if no problems were found)
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> checkRuntimeConfigurationData(final StorageLocation inProcessEventStorage, final Capacity eventStoreCapacity,
			final Capacity defaultEventTypeCapacity) throws EventRoutingConfigurationException;
}
