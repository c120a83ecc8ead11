package com.zallador.events.routing.configuration.spm;

import com.zallador.events.routing.configuration.CommonConfiguration;
import com.zallador.events.routing.configuration.validation.LicenseValidator;

/**
 * A common configuration that additionally provides access to a license validator.
 */
public interface ExtendedCommonConfiguration extends CommonConfiguration {

	/**
	 * @return the validator for licenses
	 */
	public LicenseValidator getLicenseValidator();
}
