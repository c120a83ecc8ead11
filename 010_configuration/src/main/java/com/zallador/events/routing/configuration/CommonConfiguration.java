package com.zallador.events.routing.configuration;

import java.nio.file.Path;

/**
 * <p>
 * The CommonConfiguration interface is a generic configuration interface for things that are not specifically WM or CD.
 *
 */
public interface CommonConfiguration {
	/**
	 * Returns the current license as a string; updateLicense takes a new one from the given path.
	 */
	String getLicense () throws EventRoutingConfigurationException;
	void updateLicense (Path licensePath) throws EventRoutingConfigurationException;
}
