/*
 * Exposes the licenseValidator field inherited from CommonConfigurationImpl through the
 * ExtendedCommonConfiguration interface. Construction from the configuration directory is left to
 * the superclass.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.spm.ExtendedCommonConfiguration;
import com.zallador.events.routing.configuration.validation.LicenseValidator;

import java.nio.file.Path;

public class ExtendedCommonConfigurationImpl extends CommonConfigurationImpl implements ExtendedCommonConfiguration {

	public ExtendedCommonConfigurationImpl(Path configDir) {
		super(configDir);
	}

	@Override
	public LicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

}
