package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check properties of an existing or new Service for validity.
 */
public interface ServiceValidator {
	/**
	 * Checks if the given Event Routing component configuration properties are valid for saving them with a given Service.
	 * 
	 * @param newProperties
	 *            the new Event Routing component configuration properties
	 * @param serviceType
	 *            the type of the Service whose Event Routing component configuration properties need to be checked (must not be null)
	 * @param newServiceType
	 *            the new type of the Service (might be different from the actual type if the Service type is currently changed; must not be null)
	 * @param instanceName
	 *            the instance name doing the keystore/truststore check must be given if it can be expected that there is already an instance that is currently
	 *            routing events for the given Service instance
	 * @param serviceName
	 *            the name of the Service
	 * @return ValidationMessages describing all errors found or an empty Collection if the given properties are valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateExistingService(final Object newProperties, final Object serviceType, final ServiceType newServiceType,
			final String instanceName,
			final String serviceName) throws EventRoutingConfigurationException;

	/**
	 * Checks if the data of the given Service definition is valid.
	 * 
	 * @param serviceProperties
	 *            the Event Routing component configuration properties of the new Service
	 * @param type
	 *            the type of the new Service
	 * @param instanceName
	 *            the name of the potential instance (needed to validate destinations referenced by the instance)
	 * @param serviceName
	 *            the name of the Service
	 * @return ValidationMessages describing all errors found or an empty Collection if the Service definition is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateNewService(final Object serviceProperties, final ServiceType type, final String instanceName, final String serviceName)
			throws EventRoutingConfigurationException;

	/**
	 * Checks if the given Service can be deleted from the current configuration.
	 * 
	 * @param properties
	 *            the Event Routing component configuration properties of the new Service
	 * @param type
	 *            the type of the new Service
	 * @param instanceName
	 *            the name of the instance using this Service
	 * @param serviceName
	 *            the name of the Service
	 * @return ValidationMessages describing all problems found with the Service deletion of an empty Collection if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateServiceDeletion(final Object properties, final ServiceType type, final String instanceName, final String serviceName)
			throws EventRoutingConfigurationException;
}
