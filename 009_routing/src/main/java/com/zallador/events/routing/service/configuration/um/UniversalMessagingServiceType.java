/*
 * Connects a Universal Messaging provider configuration, held as MessagingSettings, to the event
 * routing framework. Validation parses the provider URL and checks that the referenced keystore
 * and truststore aliases resolve in the EventRoutingConfiguration. Encryption and decryption
 * replace the auth password in place, with encryption keyed by a handle built from the service
 * alias. The remaining methods derive the name, description, display string, referenced stores and
 * restart decision from the same nested messaging, provider and auth objects. Accessors going
 * through getMessaging accept any object and yield null for other types, while encrypt, decrypt
 * and getAuth cast directly to MessagingSettings.
 */
package com.zallador.events.routing.service.configuration.um;

import static com.zallador.events.routing.service.configuration.um.Messages.DEV_ERSCUM_E_0000;
import static com.zallador.events.routing.service.configuration.um.Messages.DEV_ERSCUM_E_0001;
import static com.zallador.events.routing.service.configuration.um.Messages.DEV_ERSCUM_E_0002;
import static com.zallador.events.routing.service.configuration.um.Messages.getMessage;

import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.zallador.events.encryption.DesTextEncryptor;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings.Messaging;
import com.zallador.events.routing.configuration.service.AbstractServiceType;
import com.zallador.events.routing.configuration.service.ConfigObject;
import com.zallador.events.routing.configuration.service.ConfigurationTypeData;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniversalMessagingServiceType extends AbstractServiceType {
	private final static Logger log = LoggerFactory.getLogger(UniversalMessagingServiceType.class);

	/**
	 * Combined with the service alias to form the encryption handle, e.g. alias "orders" gives
	 * "des.umservice.orders".
	 */
	private final static String DES_UMSERVICE_PREFIX = "des.umservice.";

	/**
	 * The capability flags are constants: reliable and best-effort delivery are supported, the
	 * service can act as a source, and it is not externally configured.
	 */
	@Override
	public boolean supportsReliable() {
		return true;
	}

	@Override
	public boolean supportsBestEffort() {
		return true;
	}

	@Override
	public boolean isExternallyConfigured() {
		return false;
	}

	@Override
	public boolean canActAsSource() {
		return true;
	}

	@Override
	public String getName() {
		return "UniversalMessaging";
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public Class<?> getServiceConfigurationObjectClass() {
		return MessagingSettings.class;
	}

	@Override
	public Collection<ValidationMessage> validateConfigurationValues(final Object configObject,
			final String runtimeComponentId, final String instanceId, final EventRoutingConfiguration erc)
					throws RoutingException {

		// A non-MessagingSettings object, or one without a messaging block, skips every check and
		// validates as an empty list.
		final MessagingSettings.Messaging messaging = getMessaging(configObject);
		if (messaging != null) {
			final String serviceName = messaging.getAlias();
			final Messaging.Provider provider = messaging.getProvider();

			if (provider != null) {
				final String url = messaging.getProvider().getURL();

				// Constructing session attributes is used only to parse the URL; a parse failure
				// becomes a RoutingException carrying message E0000 with the parser's text.
				try {
					// check if url is OK
					new nSessionAttributes(url);
				} catch (final nIllegalArgumentException e) {
					log.debug("parsing of url '" + url + "' failed:", e);

					throw new RoutingException(getMessage(DEV_ERSCUM_E_0000, e.getMessage()), e);
				}

				String keystoreAlias = null;
				String truststoreAlias = null;

				final Messaging.Provider.Auth auth = provider.getAuth();
				if (auth != null)
					keystoreAlias = auth.getKeystoreAlias();

				final Messaging.Provider.Encryption encryption = provider.getEncryption();
				if (encryption != null)
					truststoreAlias = encryption.getTruststoreAlias();

				// Null or empty aliases are skipped; the first alias that does not resolve throws
				// with the alias and service name, so at most one missing store is reported per
				// call.
				try {
					if (keystoreAlias != null && !keystoreAlias.isEmpty()) {
						final Keystore keystore = erc.getKeystore(keystoreAlias);
						if (keystore == null)
							throw new RoutingException(getMessage(DEV_ERSCUM_E_0001, keystoreAlias, serviceName));
					}
					if (truststoreAlias != null && !truststoreAlias.isEmpty()) {
						final Truststore truststore = erc.getTruststore(truststoreAlias);
						if (truststore == null)
							throw new RoutingException(getMessage(DEV_ERSCUM_E_0002, truststoreAlias, serviceName));
					}
				} catch (final EventRoutingConfigurationException e) {
					throw new RoutingException(e);
				}
			}
		}
		// Problems are reported only by exceptions, so a successful validation always returns this
		// empty list.
		return Collections.emptyList();
	}

	@Override
	public Object encrypt(final Object configurationObject, final DesTextEncryptor textEncryptor)
			throws RoutingException {

		// Unlike getMessaging, this cast assumes the caller passes a MessagingSettings.
		final MessagingSettings umServiceConfig = (MessagingSettings) configurationObject;

		final Messaging.Provider provider = umServiceConfig.getMessaging().getProvider();

		if (provider != null) {
			final Messaging.Provider.Auth auth = provider.getAuth();

			try {
				if (auth != null) {
					final String password = auth.getPassword();

					if (password != null && !password.isEmpty()) {
						// The handle depends on the alias, so the same password under two aliases
						// is encrypted with different handles.
						final String handle = createPassmanHandle(umServiceConfig);
						// The encrypted value overwrites the password on the passed object, which
						// is then returned itself rather than a copy.
						auth.setPassword(textEncryptor.encrypt(handle, password));
					}
				}
			} catch (final Exception e) {
				// Any failure from the encryptor, checked or unchecked, is wrapped so callers only
				// see RoutingException.
				throw new RoutingException(e);
			}

		}
		return configurationObject;

	}

	private String createPassmanHandle(final MessagingSettings umServiceConfig) {
		return DES_UMSERVICE_PREFIX + umServiceConfig.getMessaging().getAlias();
	}

	@Override
	public Object decrypt(final Object configurationObject, final DesTextEncryptor textEncryptor)
			throws RoutingException {

		final MessagingSettings umServiceConfig = (MessagingSettings) configurationObject;

		final Messaging.Provider provider = umServiceConfig.getMessaging().getProvider();

		if (provider != null) {
			final Messaging.Provider.Auth auth = provider.getAuth();

			if (auth != null) {
				final String password = auth.getPassword();

				try {

					if (password != null && !password.isEmpty()) {
						// Decryption takes only the stored value, not the alias handle used when
						// encrypting.
						auth.setPassword(textEncryptor.decrypt(password));
					}

				} catch (final Exception e) {
					throw new RoutingException(e);
				}

			}
		}
		return configurationObject;
	}

	@Override
	public ConfigurationTypeData getConfigurationTypeData() {
		// A new anonymous instance with fixed identifiers and labels is built on every call.
		return new ConfigurationTypeData() {

			@Override
			public String getMimeType() {
				return "application/xml";
			}

			@Override
			public String getConfigurationTypeId() {
				return "COMMON-WMMESSAGING-DES";
			}

			@Override
			public String getConfigurationTypeDisplayName() {
				return "EventRouting Messaging based on webMethods Messaging";
			}

			@Override
			public String getConfigurationTypeDescription() {
				return "EventRouting Messaging based on webMethods Messaging";
			}

			@Override
			public String getConfigurationTypeCategoryId() {
				return "MESSAGING";
			}

			@Override
			public String getConfigurationTypeCategoryDisplayName() {
				return "Messaging Services";
			}
		};
	}

	@Override
	public String getServiceName(final Object configurationObject) {
		final MessagingSettings.Messaging messaging = getMessaging(configurationObject);
		// Null when the object is not MessagingSettings, including a null argument, since
		// instanceof is false for null.
		return messaging != null ? messaging.getAlias() : null;
	}

	private static MessagingSettings.Messaging getMessaging(final Object configurationObject) {
		if (configurationObject instanceof MessagingSettings) {
			final MessagingSettings msSetting = (MessagingSettings) configurationObject;
			return msSetting.getMessaging();
		}
		return null;
	}

	@Override
	public String getServiceDescription(final Object configurationObject) {
		final MessagingSettings.Messaging messaging = getMessaging(configurationObject);
		return messaging != null ? messaging.getDescription() : null;
	}

	@Override
	public String getServiceAsString(final Object service) {
		String serviceAsString = null;
		final Messaging messaging = getMessaging(service);
		if (messaging != null) {
			// For alias "orders" this yields "orders [" + URL + "]", or "orders [null]" when no
			// provider is set.
			serviceAsString = getServiceName(service) + " ["
					+ (messaging.getProvider() != null ? messaging.getProvider().getURL() : null) + "]";
		}
		return serviceAsString;
	}

	@Override
	public List<String> getInstancesViewColumnNames() {
		return null;
	}

	@Override
	public Map<ServiceType.PropertyOption, String> getMetaData(final String propertyName) {
		return null;
	}

	@Override
	public String getWebUiBinding() throws RoutingException {
		log.debug("getWebUiBinding started");
		final ClassLoader classLoader = getClass().getClassLoader();

		final StringBuilder sb = new StringBuilder();
		// The resource is read through this class's loader as UTF-8; lines are rejoined with '\n',
		// so every line, including the last, ends with a newline whatever the file used.
		try (InputStream is = classLoader.getResourceAsStream("messagingUmUiBinding.xml");
				InputStreamReader in = new InputStreamReader(is, Charset.forName("UTF-8"));
				BufferedReader reader = new BufferedReader(in);) {
			String line = reader.readLine();
			while (line != null) {
				sb.append(line).append('\n');
				line = reader.readLine();
			}
		} catch (final IOException e) {
			// The I/O failure is logged before being rethrown wrapped in RoutingException.
			log.error("", e);
			throw new RoutingException(e);
		}
		log.debug("getWebUiBinding bytes : {}", sb.length());
		return sb.toString();
	}

	@Override
	public List<String> getPropertyNames() {
		return null;
	}

	@Override
	public List<ConfigObject> getReferencedConfigObjects(final Object service) {
		// The list is mutable and holds at most two entries, keystore before truststore, with null
		// or empty aliases omitted.
		final List<ConfigObject> result = new ArrayList<>();

		String keystoreAlias = null;
		String truststoreAlias = null;

		final Messaging messaging = getMessaging(service);

		if (messaging != null) {
			final Messaging.Provider provider = messaging.getProvider();
			if (provider != null) {
				final Messaging.Provider.Auth auth = provider.getAuth();
				if (auth != null)
					keystoreAlias = auth.getKeystoreAlias();

				final Messaging.Provider.Encryption encryption = provider.getEncryption();
				if (encryption != null)
					truststoreAlias = encryption.getTruststoreAlias();
			}
		}
		if (keystoreAlias != null && !keystoreAlias.isEmpty())
			result.add(ConfigObject.from(ConfigObject.Type.KEYSTORE, keystoreAlias));

		if (truststoreAlias != null && !truststoreAlias.isEmpty())
			result.add(ConfigObject.from(ConfigObject.Type.TRUSTSTORE, truststoreAlias));

		return result;
	}

	@Override
	public boolean checkRestartRequiredOnServiceChange(final Object oldService, final Object newService)
			throws RoutingException {

		// If both sides have auth, a changed user or password triggers a restart; if only one side
		// has auth, a restart is needed only when that side has a non-null password, so auth added
		// or removed without a password does not restart.
		final Messaging.Provider.Auth oldAuth = getAuth(oldService);
		final Messaging.Provider.Auth newAuth = getAuth(newService);

		if (oldAuth != null && newAuth != null) {
			// Objects.equals treats two null values as equal, so a user going from null to null is
			// no change.
			if (!Objects.equals(oldAuth.getUser(), newAuth.getUser())
					|| !Objects.equals(oldAuth.getPassword(), newAuth.getPassword())) {
				return true;
			}
		} else if (oldAuth != null && oldAuth.getPassword() != null) {
			return true;
		} else if (newAuth != null && newAuth.getPassword() != null) {
			return true;
		}

		return false;
	}

	private Messaging.Provider.Auth getAuth(final Object configurationObject) {
		// Throws ClassCastException for objects that are not MessagingSettings, unlike the
		// null-tolerant getMessaging.
		final MessagingSettings umServiceConfig = (MessagingSettings) configurationObject;

		final Messaging messaging = umServiceConfig.getMessaging();

		if (messaging != null) {
			final Messaging.Provider provider = messaging.getProvider();
			if (provider != null)
				return provider.getAuth();
		}

		// Null here is treated by the restart check as no credentials on that side.
		return null;
	}
}
