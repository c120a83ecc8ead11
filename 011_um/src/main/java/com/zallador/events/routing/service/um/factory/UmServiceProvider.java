/*
 * Turns a MessagingSettings configuration object into a ready UmService. getService checks the
 * object's type through getMessaging, then reads the provider's optional encryption and auth
 * sections, resolving truststore and keystore aliases to locations and passwords through the
 * EventRoutingConfiguration. The collected values and the provider URL go into one
 * UmConfiguration, which is handed to the new UmService; any part that is absent stays null.
 * Configuration lookup failures reach callers only as EventRoutingException.
 */
package com.zallador.events.routing.service.um.factory;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.ServiceProvider;
import com.zallador.events.routing.service.um.Messages;
import com.zallador.events.routing.service.um.UmConfiguration;
import com.zallador.events.routing.service.um.UmService;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Universal Messaging ServiceProvider interface.
 */
public class UmServiceProvider implements ServiceProvider {

	private static final Logger log = LoggerFactory.getLogger(UmServiceProvider.class);

	public UmServiceProvider() {
		if (log.isDebugEnabled()) {
			log.debug("UmServiceProvider constructor");
		}
	}

	public Service getService(Object configurationObject, EventRoutingConfiguration erc) throws EventRoutingException {
		if (log.isDebugEnabled()) {
			log.debug("getService");
		}
		MessagingSettings.Messaging messaging = getMessaging(configurationObject);
		if (log.isDebugEnabled()) {
			log.debug("messaging: {}", messaging);
		}
		MessagingSettings.Messaging.Provider provider = messaging.getProvider();
		// All connection details start as null, so a missing encryption or auth section, or a
		// blank alias, passes null through to UmConfiguration.
		String keystoreLocation = null;
		String keystorePassword = null;
		String truststoreLocation = null;
		String truststorePassword = null;
		String keyAlias = null;
		String username = null;
		String password = null;
		try {
			// Obtain encryption details
			MessagingSettings.Messaging.Provider.Encryption encryption = provider.getEncryption();
			if (encryption != null) {
				String truststoreAlias = encryption.getTruststoreAlias();
				// A null or empty alias skips the truststore lookup and leaves both truststore
				// values null.
				if (truststoreAlias != null && !truststoreAlias.isEmpty()) {
					Truststore truststore = erc.getTruststore(truststoreAlias);
					Path location = truststore.getLocation();
					// A store with no location gives a null path string rather than the text
					// "null".
					truststoreLocation = location == null ? null : location.toString();
					truststorePassword = truststore.getPassword();
				}
			}

			// Obtain authentication details
			MessagingSettings.Messaging.Provider.Auth auth = provider.getAuth();
			if (auth != null) {
				String keystoreAlias = auth.getKeystoreAlias();
				if (keystoreAlias != null && !keystoreAlias.isEmpty()) {
					Keystore keystore = erc.getKeystore(keystoreAlias);
					Path location = keystore.getLocation();
					keystoreLocation = location == null ? null : location.toString();
					keystorePassword = keystore.getPassword();
				}
				// The key alias, user and password are read whenever an auth section exists, even
				// if no keystore alias was given.
				keyAlias = auth.getKeyAlias();
				username = auth.getUser();
				password = auth.getPassword();
			}
		} catch (EventRoutingConfigurationException e1) {
			// Wrapping the lookup failure keeps EventRoutingException as the only checked
			// exception that callers see.
			throw new EventRoutingException(e1);
		}

		/* Construct and return the UmConfiguration */
		UmConfiguration configuration = new UmConfiguration(provider.getURL(), keystoreLocation, keystorePassword, keyAlias, truststoreLocation,
				truststorePassword, username, password);
		if (log.isDebugEnabled()) {
			log.debug("UmConfiguration: {}", configuration);
		}
		// The provider keeps no per-call state, so each call builds a new service from the
		// configuration it has just assembled.
		UmService service = new UmService(configuration);
		if (log.isDebugEnabled()) {
			log.debug("UmService: {}", service);
		}
		return service;
	}

	/**
	 * Only a MessagingSettings instance is accepted; any other type fails with message
	 * DEVDERUE0033, which names the actual class and the expected class.
	 */
	private static MessagingSettings.Messaging getMessaging(Object configurationObject) throws EventRoutingException {
		if (configurationObject instanceof MessagingSettings) {
			MessagingSettings msSetting = (MessagingSettings) configurationObject;
			return msSetting.getMessaging();
		}
		throw new EventRoutingException(
				Messages.getMessage("DEVDERUE0033", configurationObject.getClass().getName(), MessagingSettings.class.getName()));
	}
}
