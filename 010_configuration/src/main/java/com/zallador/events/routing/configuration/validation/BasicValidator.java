package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Base class defining functionality that is shared by all more specific Validators used by the Configuration Validation Engine.
 */
public class BasicValidator {
	/**
	 * The instance ID of the union of all runtime-relevant Event Routing properties.
	 */
	public static final String RUNTIME_INSTANCE_ID = "RuntimeConfiguration";
	/**
	 * The instance ID of the associations between {@link EventType}s and {@link Service} (/ {@link ServiceGroup}).
	 */
	public static final String SERVICE_GROUP_ASSIGNMENT_INSTANCE_ID = "EventTypeAssociations";

	/**
	 * Common configuration properties and methods needed by most of the more specific Validators
	 */
	protected ConfigurationPropertiesProvider erConfig;

	/**
	 * Creates a new BasicValidator.
	 * 
	 * @param erConfig
	 *            provides details about the current configuration
	 */
	public BasicValidator(final ConfigurationPropertiesProvider erConfig) {
		this.erConfig = erConfig;
	}

	/**
	 * @param oldName
	 * @param newName
	 * 
	 * @return true if the old name is null and the new one is not or if the names are different (case-insensitive) or false otherwise
	 */
	public boolean nameChanged(final String oldName, final String newName) {
		// A null old name counts as changed only when the new name is set. Otherwise the
		// comparison ignores case, so "Foo" to "foo" is no change, while "Foo" to null is.
		if (oldName == null) {
			return newName != null;
		}
		return !oldName.equalsIgnoreCase(newName);
	}

	/**
	 * Checks if the given name is null or empty.
	 * 
	 * @param name
	 *            the name to check
	 * @param errorMessage
	 *            the message identifying the object whose name is to be checked
	 * @param logger
	 *            the logger to use for logging any errors
	 * @throws RoutingException
	 */
	public static void checkEmptyName(final String name, final String errorMessage, final Logger logger) throws RoutingException {
		if ((name == null) || name.isEmpty()) {
			throwCVE(errorMessage, logger);
		}
	}

	/**
	 * Logs the given error message and throws it as a {@link RoutingException}.
	 * 
	 * @param errorMessage
	 *            the message to log and to throw
	 * @param logger
	 *            the logger to use for logging any errors
	 * @throws RoutingException
	 */
	public static void throwCVE(final String errorMessage, final Logger logger) throws RoutingException {
		// Always throws after logging, so every check that calls this stops at the first problem.
		logger.error(Messages.getMessage("DEVDERCE0078", errorMessage));
		throw new RoutingException(errorMessage);
	}

	/**
	 * A name must start with an ASCII letter, which also rules out the empty string. For example,
	 * "svc-1.a" matches, while "1svc" and "svc_1" do not.
	 */
	protected static final Pattern URI_FRIENDLY_PATTERN = Pattern.compile("^[a-zA-Z]+[\\[a-zA-Z0-9-\\.]*$");

	/**
	 * Checks if the given service name is valid.
	 * 
	 * @param serviceName
	 *            the name to check
	 * @param logger
	 *            the logger to use for logging any errors
	 * @throws RoutingException
	 *             if the given string is not a valid Service name
	 */
	public static void checkValidName(final String serviceName, final Logger logger) throws RoutingException {
		// The null test must come first because the matcher cannot take null.
		if ((serviceName == null) || !URI_FRIENDLY_PATTERN.matcher(serviceName).matches()) {
			throwCVE(Messages.getMessage("DEVDERCE0079", serviceName), logger);
		}
	}

	/**
	 * Checks if the given String is unique (case-insensitive) in the given List of Strings.
	 * 
	 * @param nameToCheck
	 *            the name to check
	 * @param presentNames
	 *            all present names
	 * @param errorMessage
	 *            the message identifying the object with the given name
	 * @param logger
	 *            the logger to use for logging any errors
	 * @throws RoutingException
	 *             if the given name is not unique in the configuration
	 */
	public static void checkUniqueName(final String nameToCheck, final List<String> presentNames, final String errorMessage, final Logger logger)
			throws RoutingException {
		// Ignores case, so "Alpha" is rejected when "ALPHA" is present. A null nameToCheck never
		// matches, and a null entry in presentNames throws NullPointerException.
		for (final String name : presentNames) {
			if (name.equalsIgnoreCase(nameToCheck)) {
				throwCVE(errorMessage, logger);
			}
		}
	}

	/**
	 * Checks if the given new instance ID is unique per Event Routing component in the given configuration.
	 * 
	 * @param persistedConfiguration
	 *            points to the stored configuration
	 * @param newInstanceId
	 *            the new instance's name
	 * @param errorMessage
	 *            the message identifying the instance with the given ID
	 * @param logger
	 *            the logger to use for logging any errors
	 * @throws RoutingException
	 *             if the given instance name is not unique per Event Routing component in the given configuration
	 * @throws PersistedConfigurationException
	 */
	public static void checkEventRoutingUniqueInstanceName(final PersistedConfiguration persistedConfiguration, final String newInstanceId, final String errorMessage,
			final Logger logger) throws PersistedConfigurationException, RoutingException {
		// Unlike checkUniqueName, this lookup is exact and case-sensitive, because it uses
		// HashSet.contains.
		if (getAllInstanceIds(persistedConfiguration).contains(newInstanceId)) {
			throwCVE(errorMessage, logger);
		}
	}

	// returns all Event Routing instance IDs maintained in the current configuration (In-Process, shared configuration entries and all Service/ServiceGroup names)
	private static Collection<String> getAllInstanceIds(final PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException {
		// The three reserved IDs are always included, so no Service or ServiceGroup can take them.
		// The set also merges a name used by both a Service and a group.
		final Collection<String> instanceIds = new HashSet<String>();
		instanceIds.add("In-Process");
		instanceIds.add(RUNTIME_INSTANCE_ID);
		instanceIds.add(SERVICE_GROUP_ASSIGNMENT_INSTANCE_ID);
		instanceIds.addAll(persistedConfiguration.listServiceNames());
		instanceIds.addAll(persistedConfiguration.getServiceGroups().listServiceGroupNames());
		return instanceIds;
	}
}
