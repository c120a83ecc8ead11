/*
 * Reads and replaces the license file kept under a license subfolder of a configuration directory.
 * Both reading paths decode the file bytes with the license charset, and any I/O failure surfaces
 * as an EventRoutingConfigurationException.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.lic.LicenseManager;
import com.zallador.events.routing.configuration.CommonConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.impl.validation.LicenseValidatorImpl;
import com.zallador.events.routing.configuration.validation.LicenseValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CommonConfigurationImpl implements CommonConfiguration
{
	private static final String LICENSE_FOLDER = "license";
	private static final String LICENSE_FILENAME = "license.xml";
	
	/**
	 * Consulted by updateLicense before any file is copied.
	 */
	protected LicenseValidator licenseValidator = new LicenseValidatorImpl();
	private Path configDir;

	public CommonConfigurationImpl(Path configDir)
	{
		this.configDir=configDir;
	}
	
	@Override
	public String getLicense() throws EventRoutingConfigurationException
	{
		try
		{
			return getLicenseString(getInstalledLicensePath());
		}
		catch (IOException e)
		{
			throw new EventRoutingConfigurationException(e);
		}
	}
	
	private Path getInstalledLicensePath()
	{
		// For a configuration directory conf this resolves to conf/license/license.xml.
		return configDir.resolve(LICENSE_FOLDER).resolve(LICENSE_FILENAME);
	}
	
	private String getLicenseString(Path licensePath) throws IOException
	{
		byte[] licenseBytes = Files.readAllBytes(licensePath);
		return new String(licenseBytes, LicenseManager.CHARSET_FOR_LICENSES);
	}
	
	@Override
	public void updateLicense(Path newLicense) throws EventRoutingConfigurationException
	{
		try
		{
			licenseValidator.validateExistingLicense(null, getLicenseString(newLicense)); //would throw exception if invalid
			// Reached only if validation returns normally, so the installed license is overwritten
			// only by a file that passed validation; the new file is read once for validation and
			// again by the copy.
			Files.copy(newLicense, getInstalledLicensePath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new EventRoutingConfigurationException(e);
		}	
	}
	
}
