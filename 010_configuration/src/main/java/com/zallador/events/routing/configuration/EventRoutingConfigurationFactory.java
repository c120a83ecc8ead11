package com.zallador.events.routing.configuration;

import java.nio.file.Path;

/**
 * This factory interface has been defined in order to be able to obtain EventRoutingConfiguration instances without
 * explicitly providing the configuration location.
 *
 */
public interface EventRoutingConfigurationFactory {
	/**
	 * Resolves the location itself, unlike the Path overload, which needs an already configured
	 * location.
	 */
	EventRoutingConfiguration createEventRoutingConfiguration() throws EventRoutingConfigurationException;
	/**
	 * Creates a handler for the configuration at the specified path. A call to this method implies that the
	 * configuration at this location has been configured prior to this call (e.g. via Digital Event Services).
	 */
	EventRoutingConfiguration createEventRoutingConfiguration (Path configPath) throws EventRoutingConfigurationException;
	
	/**
	 * Covers settings that are not specific to routing, such as the license.
	 */
	CommonConfiguration createCommonConfiguration (Path configPath) throws EventRoutingConfigurationException;
}
