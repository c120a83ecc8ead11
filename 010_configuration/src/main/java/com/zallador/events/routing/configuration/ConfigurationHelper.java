package com.zallador.events.routing.configuration;

import com.zallador.events.routing.configuration.impl.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that helps to locate the configuration stored for Digital Event Services regardless of the underlying
 * runtime.
 */

public final class ConfigurationHelper 
{

	/**
	 * JVM property that is used to locate the configuration directory.
	 */
	public static final String CONFIGURATION_DIRECTORY = "com.zallador.events.routing.configuration.directory";

	/**
	 * JVM property that is used by OSGi - if available - to locate the OSGi installation directory.
	 */
	public static final String OSGI_INSTALL_DIR = "osgi.install.area";

	private static final Logger log = LoggerFactory.getLogger( ConfigurationHelper.class );


	/**
	 * Utility class -- prevent instantiation
	 */
	private ConfigurationHelper() {
	}


	/**
	 * Retrieves the root directory where the configuration of Digital Edge Router is stored. The target directory 
	 * depends on what runtime Digital Edge Router is deployed to:
	 * <ul>
	 * <li>If an OSGi runtime is detected then the root folder of the configuration will be located inside the 
	 * 'configuration' subdirectory of the runtime's installation directory. In other words, the lookup algorithm is:
	 * <ol>
	 *     <li><code>InstallDirectoryOfTheRuntime</code>/configuration</li>
	 * </ol>
	 * </li>
	 * <li>When Digital Edge Router is deployed to a non-OSGi runtime then the root folder of the configuration 
	 * can be derived from the value of the 'com.zallador.events.routing.configuration.directory' 
	 * JVM property. In other words, the lookup algorithm is:
	 * <ol>
	 *     <li><code>{@value #CONFIGURATION_DIRECTORY}</code> JVM property</li>
	 * </ol>
	 * </li>
	 * </ul>
	 * @return An instance of a {@link File} that points to the root folder of the configuration.
	 * @throws EventRoutingConfigurationException If the root configuration folder cannot be obtained.
	 */
	public static File getConfigurationDirectory() throws EventRoutingConfigurationException
	{
		// The OSGi install area wins: when it is set, CONFIGURATION_DIRECTORY is never read, even
		// if that property is also set.
		String rootConfigurationDirectory = System.getProperty( OSGI_INSTALL_DIR );
		if (rootConfigurationDirectory==null)
		{
			// The guard avoids building the concatenated message when debug logging is off.
			if (log.isDebugEnabled())
			{
				log.debug( "Digital Event Services is running inside a non-OSGi runtime as the '" + OSGI_INSTALL_DIR
					+ "' system property is not configured." );
			}

			// Check the runtime configuration directory JVM property in place of the OSGi install.area.
			rootConfigurationDirectory = System.getProperty( CONFIGURATION_DIRECTORY );
			if (rootConfigurationDirectory==null)
			{
				if (log.isDebugEnabled())
				{
					log.debug( "Mandatory property '{}' has not been specified", CONFIGURATION_DIRECTORY );
				}
				// Without either property there is no fallback directory, so the lookup fails
				// instead of guessing one.
				throw new EventRoutingConfigurationException( Messages.getMessage( "DEVDERCE0084",
					CONFIGURATION_DIRECTORY ) );
			}
			if (log.isDebugEnabled())
			{
				log.debug( "{} as specified via the '{}' system property will be used for a root configuration "
					+ "directory of Digital Event Services.", rootConfigurationDirectory, CONFIGURATION_DIRECTORY );
			}

			// In the non-OSGi branch the property value is the configuration root itself; no
			// 'configuration' subdirectory is appended.
			File rootConfig = handleFileUrl( rootConfigurationDirectory );
			return rootConfig;
		}
		
		if (log.isDebugEnabled())
		{
			log.debug( "Digital Event Services is running inside an OSGi runtime as the '{}' system property is "
				+ "configured. Its value - {} - will be used to compute the root configuration directory.",
				OSGI_INSTALL_DIR, rootConfigurationDirectory );
		}
		// '{INSTALL_DIR}/configuration'
		File osgiInstallDir = handleFileUrl( rootConfigurationDirectory );
		// Example: an install area of 'file:/opt/rt/' yields the directory /opt/rt/configuration.
		return osgiInstallDir.toPath().resolve( "configuration" ).toFile();
	}


	/**
	 * Deals with file URLs. Paths may contain spaces, which have to be escaped as "%20" before the value can be
	 * turned into a URI.
	 * 
	 * @param configurationDir the configured directory, either a file URL or a plain path
	 * @return <code>configurationDir</code> converted to a File object
	 * @throws EventRoutingConfigurationException on malformed URLs
	 */
	private static File handleFileUrl( String configurationDir ) throws EventRoutingConfigurationException 
	{
		// We are using URIs; hence even if we get windows paths, we have always "/" in there. 
		if (configurationDir.startsWith( "file" ))
		{
			// URL.toURI throws URISyntaxException on a raw space, so spaces are escaped first;
			// e.g. 'file:/C:/my dir' becomes 'file:/C:/my%20dir'.
			try 
			{
				// Replace " " with %20 if needed.
				String preparedConfig = configurationDir.replace( " ", "%20" );
				return new File( new URL(preparedConfig).toURI());
			} 
			catch (MalformedURLException | URISyntaxException e)
			{
				if (log.isDebugEnabled())
				{
					log.debug( "Failed to process root configuration directory of Digital Event Services.", e );
				}
				throw new EventRoutingConfigurationException( Messages.getMessage( "DEVDERCE0085" ), e );
			}
		}

		// Any value not starting with 'file' is taken as a plain path; a relative one resolves
		// against the working directory.
		return new File( configurationDir);
	}
}
