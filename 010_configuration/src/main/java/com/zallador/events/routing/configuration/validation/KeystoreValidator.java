package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check a {@link Keystore} for validity.
 */
public interface KeystoreValidator {
	/**
	 * Checks if the data of the given {@link Keystore} is valid.
	 * 
	 * @param newKeystore
	 *            the new Keystore
	 * @return ValidationMessages describing all errors found or an empty Collection if the Keystore is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateNewKeystore(final Keystore newKeystore) throws EventRoutingConfigurationException;

	/**
	 * Checks if the given new {@link Keystore} is valid.
	 * 
	 * @param existingKeystore
	 *            the keystore
	 * @param newKeystore
	 *            the new Keystore that is supposed to replave the existing one
	 * @return ValidationMessages describing all errors found or an empty Collection if the Keystore is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateExistingKeystore(final Keystore existingKeystore, final Keystore newKeystore) throws EventRoutingConfigurationException;

	/**
	 * @param keystore
	 *            the keystore supposed to be deleted
	 * @return ValidationMessages describing problems found with the deletion of that Keystore in the current configuration; empty if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateDeleteKeystore(final Keystore keystore) throws EventRoutingConfigurationException;
}
