package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check a {@link Truststore} for validity.
 */
public interface TruststoreValidator {
	/**
	 * Checks if the data of the given {@link Truststore} is valid.
	 * 
	 * @param newTruststore
	 *            the new Truststore
	 * @return ValidationMessages describing all errors found or an empty Collection if the Truststore is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateNewTruststore(final Truststore newTruststore) throws EventRoutingConfigurationException;

	/**
	 * Checks if the given new {@link Truststore} is valid.
	 * 
	 * @param existingTruststore
	 *            the truststore
	 * @param newTruststore
	 *            the new Truststore that is supposed to replace the existing one
	 * @return ValidationMessages describing all errors found or an empty Collection if the Truststore is valid
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateExistingTruststore(final Truststore existingTruststore, final Truststore newTruststore) throws EventRoutingConfigurationException;

	/**
	 * @param truststore
	 *            the truststore supposed to be deleted
	 * @return ValidationMessages describing problems found with the deletion of that Truststore in the current configuration; empty if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateDeleteTruststore(final Truststore truststore) throws EventRoutingConfigurationException;
}
