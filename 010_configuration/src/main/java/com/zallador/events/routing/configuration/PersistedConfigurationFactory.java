/*
 * Builds file-backed PersistedConfiguration instances from a Path or a File, and every entry point
 * ends in a FilePersistedConfiguration built on that location.
 */
package com.zallador.events.routing.configuration;

import com.zallador.events.routing.configuration.impl.FilePersistedConfiguration;

import java.io.File;
import java.nio.file.Path;

/**
 * <p>
 * A factory for PersistedConfiguration.
 *
 */
public class PersistedConfigurationFactory {

	public static PersistedConfiguration createFilePersistedConfiguration(Path path) throws PersistedConfigurationException {
		return new FilePersistedConfiguration(path);
	}

	public static PersistedConfiguration createFilePersistedConfiguration(File location) throws PersistedConfigurationException {
		// Converts to a Path so both static variants share one constructor; a null location throws
		// NullPointerException here.
		return new FilePersistedConfiguration(location.toPath());
	}

	/**
	 * Works through a factory instance and behaves exactly like the static File variant.
	 */
	public PersistedConfiguration createPersistedConfiguration(File location) throws PersistedConfigurationException {
		return createFilePersistedConfiguration(location);
	}
}
