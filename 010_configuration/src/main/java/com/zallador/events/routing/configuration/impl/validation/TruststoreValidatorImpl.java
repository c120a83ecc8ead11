/*
 * Validates truststore definitions before they are created, edited or deleted. Creation and
 * editing both check the alias syntax and then the file location; creation also checks the alias
 * against the persisted configuration. Deletion scans every persisted service of every service
 * type for a truststore reference with the same alias. Rule breaches go to throwCVE with a
 * localized message. RoutingException and PersistedConfigurationException from the checks are
 * rewrapped as EventRoutingConfigurationException.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.ConfigObject;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.TruststoreValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of TruststoreValidator interface that provides methods
 * to perform validations on keystores (truststores)
 */
public class TruststoreValidatorImpl extends BasicValidator implements TruststoreValidator {

	private static Logger logger = LoggerFactory.getLogger(TruststoreValidatorImpl.class);

	public TruststoreValidatorImpl(ConfigurationPropertiesProvider erConfig) {
		super(erConfig);
	}

	@Override
	public Collection<ValidationMessage> validateNewTruststore(Truststore newTruststore)
			throws EventRoutingConfigurationException {
		try {
			String alias = newTruststore.getAlias();
			validateNameSyntax(alias);
			// Any truststore already persisted under this alias blocks creation, so two
			// truststores cannot share an alias.
			if (erConfig.getPersistedConfiguration().getTruststore(alias) != null) {
				throwCVE(Messages.getMessage("DEVDERCE0107", alias), logger);
			}

			return commonChecks(newTruststore);
		} catch (RoutingException | PersistedConfigurationException e) {
			throw new EventRoutingConfigurationException(e);
		}
	}

	@Override
	public Collection<ValidationMessage> validateExistingTruststore(Truststore oldTruststore, Truststore newTruststore)
			throws EventRoutingConfigurationException {
		try {
			// Unlike creation, this does not look the alias up in the persisted configuration, so
			// an edit that keeps the stored alias still passes.
			validateNameSyntax(newTruststore.getAlias());
			return commonChecks(newTruststore);
		} catch (RoutingException e) {
			throw new EventRoutingConfigurationException(e);
		}
	}

	@Override
	public Collection<ValidationMessage> validateDeleteTruststore(Truststore truststore)
			throws EventRoutingConfigurationException {
		try {
			PersistedConfiguration persistedConfiguration = erConfig.getPersistedConfiguration();
			Map<String, ServiceType> serviceTypeMap = erConfig.getServiceTypeMap();

			String truststoreAlias = truststore.getAlias();
			// A match needs both the TRUSTSTORE type and an equal id. For alias "ts1", a service
			// "https1" whose references include ConfigObject.from(TRUSTSTORE, "ts1") produces
			// DEVDERCE0108 with "ts1" and "https1", while a KEYSTORE reference with id "ts1" is
			// ignored. Service types that keep the AbstractServiceType default report no
			// references and so never block a deletion.
			for (ServiceType serviceType : serviceTypeMap.values()) {
				for (String serviceName : persistedConfiguration.listServiceNames(serviceType.getName())) {
					Object service = persistedConfiguration.getService(serviceName,
							serviceType.getServiceConfigurationObjectClass());
					List<ConfigObject> references = serviceType.getReferencedConfigObjects(service);
					for (ConfigObject co : references) {
						if (ConfigObject.Type.TRUSTSTORE == co.getConfigType() && truststoreAlias.equals(co.getId())) {
							throwCVE(Messages.getMessage("DEVDERCE0108", truststoreAlias, serviceName), logger);
						}
					}
				}
			}

			return Collections.emptyList();
		} catch (PersistedConfigurationException | RoutingException e) {
			throw new EventRoutingConfigurationException(e);
		}
	}

	/**
	 * The location must be set and must name an existing path that is not a directory. A null
	 * location gets DEVDERCE0110, and a bad path gets DEVDERCE0109 with its absolute form.
	 */
	private Collection<ValidationMessage> commonChecks(Truststore newTruststore) throws RoutingException {
		Path location = newTruststore.getLocation();
		if (location != null) {
			if (!Files.exists(location) || Files.isDirectory(location)) {
				throwCVE(Messages.getMessage("DEVDERCE0109", location.toAbsolutePath().toString()), logger);
			}
		} else {
			throwCVE(Messages.getMessage("DEVDERCE0110"), logger);
		}
		return Collections.emptyList();
	}

	public void validateNameSyntax(String alias) throws EventRoutingConfigurationException {
		try {
			String errorMessage = Messages.getMessage("DEVDERCE0106");
			// The empty-name check runs before toLowerCase, which would fail on a null alias.
			checkEmptyName(alias, errorMessage, logger);
			// "none" is reserved in any letter case, so "NONE" and "None" are rejected too.
			// Locale.US keeps the lowercasing independent of the default locale.
			if ("none".equals(alias.toLowerCase(Locale.US))) {
				throwCVE(Messages.getMessage("DEVDERCE0111", alias), logger);
			}
			checkValidName(alias, logger);
		} catch (RoutingException e) {
			throw new EventRoutingConfigurationException(e);
		}
	}
}
