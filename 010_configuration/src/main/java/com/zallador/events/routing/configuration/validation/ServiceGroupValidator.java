package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check properties of an existing or new {@link ServiceGroup} for validity.
 */
public interface ServiceGroupValidator {
	/**
	 * Checks if the data of the given ServiceGroup is valid.
	 * 
	 * @param newGroup
	 *            the new ServiceGroup
	 * @return ValidationMessages describing all errors found or an empty Collection if the ServiceGroup is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateNewServiceGroup(final ServiceGroup newGroup) throws EventRoutingConfigurationException;

	/**
	 * Checks if the given new ServiceGroup is valid.<br>
	 * In addition to the problems that a check for a new ServiceGroup would reveal, the check against an existing definition also checks for problems caused by the
	 * current configuration of the ServiceGroup (such as being in use by an installed Event Routing component instance or being associated to Event Types).<br>
	 * Note that there might also be configuration data on ServiceGroups that exist in the SecureStorage (and might use the same ServiceGroup name) though they are
	 * not loaded in the current configuration because their Event Routing component instance is no longer installed. Changes to ServiceGroup definitions while
	 * Event Routing component instances that were connected to them are uninstalled are not prevented to allow for deletion of these unusable configuration
	 * entries. In all other cases, though, name or type changes to ServiceGroups not loaded in the current configuration are prevented if those would lead to
	 * possible configuration conflicts on the SecureStorage.
	 * 
	 * @param existingGroup
	 *            the ServiceGroup
	 * @param newGroup
	 *            the new definition of that ServiceGroup
	 * @return ValidationMessages describing all errors found or an empty Collection if the ServiceGroup is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateExistingServiceGroup(final ServiceGroup existingGroup, final ServiceGroup newGroup) throws EventRoutingConfigurationException;

	/**
	 * @param group
	 *            the ServiceGroup to be deleted
	 * @return ValidationMessages describing problems found with the deletion of that ServiceGroup in the current configuration; empty if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateDeleteServiceGroup(final ServiceGroup group) throws EventRoutingConfigurationException;

	/**
	 * Validates the EventType assignments made to the ServiceGroups in the given set.
	 * 
	 * @param serviceGroups
	 *            all ServiceGroups whose EventType assignments need to be validated
	 * @return a Collection of ValidationMessages describing all problems found; empty if none could be found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateTypesForAllGroups(final ServiceGroup... serviceGroups) throws EventRoutingConfigurationException;
}
