package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Interface to check a license for validity.
 */
public interface LicenseValidator {
	/**
	 * Checks if the data of the given license is valid.
	 * 
	 * @param id
	 *            the ID of the license, needed to recognize an Event Type Reliability license.
	 * @param data
	 *            the path to the file holding the license data
	 * @return ValidationMessages describing all errors found or an empty Collection if the license is not expired
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> validateExistingLicense(final String id, final String data)
			throws EventRoutingConfigurationException;
}
