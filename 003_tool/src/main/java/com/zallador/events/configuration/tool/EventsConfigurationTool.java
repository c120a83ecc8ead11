/*
 * Command-line program that loads an event routing configuration from a folder and runs one
 * command against it: it can list, show, create, update or delete UM messaging services, list or
 * show service groups, add or remove a service in a group, and read or set a group's local
 * store-and-forward setting. main picks the command from the first argument and checks the exact
 * argument count. It then calls setEventRoutingConfigurationPath, which loads the configuration
 * into the shared static instance, and prints the string that the matching instance method
 * returns. Each report is framed by header and footer lines from outputHeader and outputFooter.
 * Changes go through saveService, saveServiceGroup or removeService, and the validation messages
 * those calls return are printed inside the footer. The static show_usage flag lets main tell
 * whether any command matched.
 */
package com.zallador.events.configuration.tool;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class provides java functions to manage DES configuration.<br>
 *
 */
public class EventsConfigurationTool {

	/**
	 * Number of spaces to use for formating the usage command output
	 */
	private static final int SPACES_LENGHT = 10;

	/**
	 * Length of the longest command name in the tool
	 */
	private static final int LONGEST_COMMAND_LENGHT = 43;

	/**
	 * Command name for list service groups
	 */
	protected static final String LIST_SERVICEGROUPS = "list-servicegroups";

	/**
	 * Command name for list services
	 */
	protected static final String LIST_SERVICES = "list-services";

	/**
	 * Command name for create UM service
	 */
	public static final String CREATE_UM_SERVICE = "create-um-service";

	/**
	 * Command name for remove service
	 */
	protected static final String REMOVE_SERVICE = "remove-service";

	/**
	 * Command name for add service
	 */
	protected static final String ADD_SERVICE = "add-service";

	/**
	 * Command name for delete UM service
	 */
	private static final String DELETE_UM_SERVICE = "delete-um-service";

	/**
	 * Command name for get UM service
	 */
	protected static final String GET_UM_SERVICE = "get-um-service";

	/**
	 * Command name for update UM service URL
	 */
	protected static final String UPDATE_UM_SERVICE_URL = "update-um-service-url";

	/**
	 * Command name for update UM service description
	 */
	protected static final String UPDATE_UM_SERVICE_DESCRIPTION = "update-um-service-description";

	/**
	 * Command name for get servicegroup
	 */
	protected static final String GET_SERVICE_GROUP = "get-servicegroup";

	/**
	 * Command name for set the use of local Store&Forward queue of the specified
	 * service group
	 */
	protected static final String USE_LOCAL_STORE_AND_FORWARD_QUEUE = "use-local-store-and-forward-queue";

	/**
	 * Command name for get the currently configured use of local Store&Forward
	 * queue of the specified service group
	 */
	protected static final String GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE = "get-use-local-store-and-forward-queue-value";

	/**
	 * Sub folder for the DES configuration
	 */
	private static final String RELATIVE_CONFIG_PATH = "DigitalEventServices";

	/**
	 * Shared instance that main works through; setEventRoutingConfigurationPath stores the loaded
	 * configuration in it before any command method runs on it.
	 */
	private static EventsConfigurationTool eventsConfigurationTool = new EventsConfigurationTool();

	/**
	 * Platform line separator, used both to end report lines and to join validation messages.
	 */
	private static String SEP = System.getProperty("line.separator");

	/**
	 * Starts true and is cleared by setEventRoutingConfigurationPath or usage(). When it is still
	 * true after the command chain, no command matched, so main prints either the usage text or an
	 * unknown-command message.
	 */
	private static boolean show_usage = true;

	/**
	 * Set together with filePersistedConfiguration in setConfiguration. It stays null until
	 * setConfiguration runs, so each command method needs the configuration loaded first.
	 */
	private EventRoutingConfiguration eventRoutingConfiguration;

	/**
	 * Persisted view taken from the same configuration object. listServicesInternal uses it to
	 * list service names and read each service's stored settings.
	 */
	private PersistedConfiguration filePersistedConfiguration;

	/**
	 * @param args
	 *            First command line argument must be one of the supported command.
	 *            The last one is the configuration location.
	 */
	public static void main(String[] args) {
		// Stays 0 for a matched command or for "help". The finally block passes it to System.exit,
		// so any exception caught below turns it into -1.
		int exitCode = 0;
		try {
			// 1 command line argument is needed at least
			if (args.length == 0) {
				// With no arguments, usage is printed and the process ends at once with -1.
				// System.exit does not return, so the finally block is not reached on this path.
				usage();
				System.exit(-1);
			}

			// Each branch follows the same order: check the exact argument count, resolve the
			// configuration path from the last argument, load it, then run the command. The load
			// must come first because the instance methods read the configuration fields it sets.
			// Its return value is printed first, which is an empty line or a warning.
			if (LIST_SERVICES.equals(args[0])) {
				checkArgCount(args, 2);
				Path configurationLocation = Paths.get(args[1]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.listServices());
			} else if (CREATE_UM_SERVICE.equals(args[0])) {
				// Five arguments are needed: command, service name, description, URL and path.
				// args[3] is passed as the url and args[2] as the description, matching the
				// argument order shown in the usage text.
				checkArgCount(args, 5);
				Path configurationLocation = Paths.get(args[4]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.createUmService(args[1], args[3], args[2]));
			} else if (UPDATE_UM_SERVICE_DESCRIPTION.equals(args[0])) {
				checkArgCount(args, 4);
				Path configurationLocation = Paths.get(args[3]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.updateUmServiceDescription(args[1], args[2]));
			} else if (UPDATE_UM_SERVICE_URL.equals(args[0])) {
				checkArgCount(args, 4);
				Path configurationLocation = Paths.get(args[3]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.updateUmServiceUrl(args[1], args[2]));
			} else if (DELETE_UM_SERVICE.equals(args[0])) {
				checkArgCount(args, 3);
				Path configurationLocation = Paths.get(args[2]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.deleteUmService(args[1]));
			} else if (GET_UM_SERVICE.equals(args[0])) {
				checkArgCount(args, 3);
				Path configurationLocation = Paths.get(args[2]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.getUmService(args[1]));
			} else if (LIST_SERVICEGROUPS.equals(args[0])) {
				checkArgCount(args, 2);
				Path configurationLocation = Paths.get(args[1]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.listServiceGroups());
			} else if (ADD_SERVICE.equals(args[0])) {
				checkArgCount(args, 5);
				Path configurationLocation = Paths.get(args[4]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.addService(args[1], args[2], args[3]));
			} else if (REMOVE_SERVICE.equals(args[0])) {
				checkArgCount(args, 4);
				Path configurationLocation = Paths.get(args[3]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.removeService(args[1], args[2]));
			} else if (GET_SERVICE_GROUP.equals(args[0])) {
				checkArgCount(args, 3);
				Path configurationLocation = Paths.get(args[2]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				// This command and the two store-and-forward commands also receive the
				// configuration path. getServiceGroup uses it only in its not-found message.
				System.out.println(eventsConfigurationTool.getServiceGroup(args[1], configurationLocation));
			} else if (USE_LOCAL_STORE_AND_FORWARD_QUEUE.equals(args[0])) {
				checkArgCount(args, 4);
				Path configurationLocation = Paths.get(args[3]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(
						eventsConfigurationTool.setUseLocalStoreAndForwardQueue(args[1], args[2], configurationLocation));
			} else if (GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE.equals(args[0])) {
				checkArgCount(args, 3);
				Path configurationLocation = Paths.get(args[2]);
				System.out.println(setEventRoutingConfigurationPath(configurationLocation));
				System.out.println(eventsConfigurationTool.getUseLocalStoreAndForwardQueue(args[1], configurationLocation));
			}
			// Loading a configuration clears show_usage, so this block runs only when no branch
			// matched. "help" in any letter case gives exit code 0; any other unmatched word gives
			// -1 plus an "unknown command" line, and both print the usage text.
			if (show_usage) {
				if ("help".equalsIgnoreCase(args[0])) {
					exitCode = 0;
				} else {
					exitCode = -1;
					System.out.println("unknown command : " + args[0]);
				}
				usage();
			}

		} catch (Throwable e) {
			// Any failure, including runtime exceptions such as class casts inside the commands,
			// is reported by stack trace and ends the process with -1.
			exitCode = -1;
			e.printStackTrace();
		} finally {
			System.exit(exitCode);
		}
	}

	/**
	 * The count includes the command word itself and must match exactly; extra arguments are
	 * rejected just like missing ones. For example, "list-services" with no path gives length 1,
	 * which is not 2, so usage is printed and the process exits with -1.
	 */
	private static void checkArgCount(String[] args, int expectedCount) {
		if (args.length != expectedCount) {
			usage();
			System.exit(-1);
		}
	}

	/**
	 * Sets the configuration location to the given path. This means all the
	 * configuration files are located under <em>configurationLocation</em>.
	 * 
	 * @param configurationLocation
	 *            Root path to the configuration files location.<br>
	 *            You may want to give here the path to the IntegrationServer
	 *            default configuration folder.
	 * @return Warning message if particular configuration is not found in given
	 *         folder
	 * @throws EventRoutingConfigurationException
	 *             The temporary encryption configuration folder could not be
	 *             created.
	 */
	static String setEventRoutingConfigurationPath(Path configurationLocation)
			throws EventRoutingConfigurationException {
		// An empty result makes main print a blank line before the command output.
		String result = "";
		// Clearing the flag here marks that a command matched, so main skips its unknown-command
		// handling.
		show_usage = false;

		// A missing folder or a missing DigitalEventServices subfolder only produces a warning.
		// Loading still goes ahead with the same path.
		if (!configurationLocation.toFile().exists()
				|| !configurationLocation.resolve(RELATIVE_CONFIG_PATH).toFile().exists()) {
			// create message
			result = createInvalidConfigWarning(configurationLocation);
		}
		// Stays null if the temporary folder cannot be created. The null check inside delete(Path)
		// then makes cleanup in the finally block do nothing.
		Path passmanConfig = null;
		try {
			passmanConfig = Files.createTempDirectory("EventsConfigurationTool").toAbsolutePath();
			// The system property is set before the provider is asked for the configuration, so
			// that loading sees this temporary folder as its encryption configuration location.
			System.setProperty("com.zallador.events.encryption.configuration.location", passmanConfig.toString());
			EventRoutingConfiguration eventRoutingConfiguration = EventRoutingConfigurationProvider
					.getEventRoutingConfiguration(configurationLocation);
			// Only the shared static instance receives the configuration, which is why main calls
			// the command methods through that instance.
			eventsConfigurationTool.setConfiguration(eventRoutingConfiguration);
		} catch (IOException e) {
			// Failure to create the temporary folder is wrapped, so callers see only the
			// configuration exception type declared here.
			throw new EventRoutingConfigurationException(e);
		} finally {
			try {
				// Cleanup runs whether loading succeeds or fails. It makes up to 5 attempts with
				// 200 ms between them, so it waits at most 4 × 200 = 800 ms. A final failure is
				// only printed, so it never hides the load result or a load exception.
				delete(passmanConfig, 5, 200);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Configures the IS configuration to use
	 * 
	 * @param eventRoutingConfiguration
	 */
	public void setConfiguration(EventRoutingConfiguration eventRoutingConfiguration) {
		this.eventRoutingConfiguration = eventRoutingConfiguration;
		// The cast requires the configuration to be a ConfigurationPropertiesProvider; any other
		// implementation throws ClassCastException here, before either command can use it.
		this.filePersistedConfiguration = ((ConfigurationPropertiesProvider) eventRoutingConfiguration)
				.getPersistedConfiguration();
	}

	/**
	 * Lists the available services
	 *
	 * @return the message containing all the services
	 * @throws EventRoutingConfigurationException
	 */
	public String listServices() throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(LIST_SERVICES);
		// Names come from the key set of a HashMap, so the order in which they are listed is not
		// defined.
		listServicesInternal().keySet().stream().forEach(s -> output.append("    ").append(s).append(SEP));
		outputFooter(output, LIST_SERVICES);
		return output.toString();
	}

	/**
	 * Builds a map from each persisted service name to its settings object. The service's stored
	 * type name is looked up in the provider's type map, and that type's configuration class is
	 * used to read the settings. Persistence errors are rewrapped as
	 * EventRoutingConfigurationException.
	 */
	private Map<String, Object> listServicesInternal() throws EventRoutingConfigurationException {
		try {
			Map<String, Object> result = new HashMap<String, Object>();
			Map<String, ServiceType> serviceTypeMap = ((ConfigurationPropertiesProvider) eventRoutingConfiguration)
					.getServiceTypeMap();
			for (String serviceName : filePersistedConfiguration.listServiceNames()) {
				String serviceTypeName = filePersistedConfiguration.getServiceTypeName(serviceName);
				ServiceType serviceType = serviceTypeMap.get(serviceTypeName);
				Object service = filePersistedConfiguration.getService(serviceName,
						serviceType.getServiceConfigurationObjectClass());
				result.put(serviceName, service);
			}
			return result;
		} catch (PersistedConfigurationException e) {
			throw new EventRoutingConfigurationException(e);
		}
	}

	/**
	 * Creates an Universal Messaging service
	 *
	 * @param name
	 * @param url
	 * @param description
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String createUmService(String name, String url, String description) throws EventRoutingConfigurationException {
		// The header is started before the settings are built. Validation problems do not abort
		// anything; they come back from saveService and are printed in the footer.
		StringBuilder output = outputHeader(CREATE_UM_SERVICE, name);

		MessagingSettings umService = new MessagingSettings();
		MessagingSettings.Messaging messaging = new MessagingSettings.Messaging();
		messaging.setAlias(name);
		// The new service is saved enabled, with the name as its alias and a provider of type "UM"
		// pointing at the given URL.
		messaging.setEnabled(Boolean.TRUE);
		MessagingSettings.Messaging.Provider provider = new MessagingSettings.Messaging.Provider();
		provider.setURL(url);
		provider.setType("UM");
		messaging.setProvider(provider);
		messaging.setDescription(description);
		umService.setMessaging(messaging);

		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveService(umService);
		outputFooter(output, messages, CREATE_UM_SERVICE, name);
		return output.toString();
	}

	/**
	 * Joins the text of each message with line separators. An empty collection gives an empty
	 * string, so the footer then shows a blank line before its end marker.
	 */
	private static String messageToString(Collection<ValidationMessage> messages) {
		return messages.stream().map(ValidationMessage::getMessage).collect(Collectors.joining(SEP));
	}

	/**
	 * Change the Universal Messaging service description
	 *
	 * @param name
	 * @param description
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String updateUmServiceDescription(String name, String description) throws EventRoutingConfigurationException {

		StringBuilder output = outputHeader(UPDATE_UM_SERVICE_DESCRIPTION, name);

		// The whole service map is loaded and then searched by name. On a miss the not-found error
		// is returned in place of the header already built, so that output has no header or
		// footer.
		MessagingSettings umService = (MessagingSettings) listServicesInternal().get(name);
		if (umService == null) {
			return createServiceNotFoundError(name);
		}
		umService.getMessaging().setDescription(description);

		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveService(umService);
		outputFooter(output, messages, UPDATE_UM_SERVICE_DESCRIPTION, name);
		return output.toString();

	}

	/**
	 * Change the Universal Messaging service URL
	 *
	 * @param name
	 * @param url
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String updateUmServiceUrl(String name, String url) throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(UPDATE_UM_SERVICE_URL, name);

		// The provider object is changed in place and set back on the settings before saving. The
		// service description and other fields are kept as loaded.
		MessagingSettings umService = (MessagingSettings) listServicesInternal().get(name);
		if (umService == null) {
			return createServiceNotFoundError(name);
		}
		MessagingSettings.Messaging.Provider umProvider = umService.getMessaging().getProvider();
		umProvider.setURL(url);
		umService.getMessaging().setProvider(umProvider);
		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveService(umService);
		outputFooter(output, messages, UPDATE_UM_SERVICE_URL, name);
		return output.toString();
	}

	/**
	 * Set the use of local Store&Forward queue of the specified service group
	 *
	 * @param serviceGroupName
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String setUseLocalStoreAndForwardQueue(String serviceGroupName, String useLocalStoreAndForwardQueue,
			Path configuration) throws EventRoutingConfigurationException {
		// Unlike the other commands, the header and footer name the requested value, not the
		// service group.
		StringBuilder output = outputHeader(USE_LOCAL_STORE_AND_FORWARD_QUEUE, useLocalStoreAndForwardQueue);

		ServiceGroup serviceGroup = eventRoutingConfiguration.getServiceGroup(serviceGroupName);
		if (serviceGroup == null) {
			return createServiceGroupNotFoundError(serviceGroupName);
		}
		UseLocalStoreAndForwardQueue useEventsStorage = null;
		try {
			// An unknown value is signalled by an InternalError from convert. It is caught here so
			// that the command returns an error line and the group is left unchanged.
			useEventsStorage = UseLocalStoreAndForwardQueue.convert(useLocalStoreAndForwardQueue);
		} catch (java.lang.InternalError internalError) {
			return "ERROR  Use local store&forward queue value \"" + useLocalStoreAndForwardQueue + "\" is unknown. "
					+ "Use local store&forward queue value \"" + useLocalStoreAndForwardQueue
					+ "\" is not updated in service group \"" + serviceGroupName + "\"" + SEP;
		}
		// The new value is written to the in-memory group and then saved as a whole through
		// saveServiceGroup; the returned validation messages go into the footer.
		serviceGroup.setUseLocalStoreAndForwardQueue(useEventsStorage);
		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveServiceGroup(serviceGroup);
		outputFooter(output, messages, USE_LOCAL_STORE_AND_FORWARD_QUEUE, useLocalStoreAndForwardQueue);
		return output.toString();
	}

	/**
	 * Get the currently configured use of local Store&Forward queue of the
	 * specified service group
	 *
	 * @param serviceGroupName
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String getUseLocalStoreAndForwardQueue(String serviceGroupName, Path configuration)
			throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE, serviceGroupName);

		ServiceGroup serviceGroup = eventRoutingConfiguration.getServiceGroup(serviceGroupName);
		if (serviceGroup == null) {
			return createServiceGroupNotFoundError(serviceGroupName);
		}
		// Prints the group name and the text value of its store-and-forward setting. The value is
		// read with getValue, so a group with no such setting would fail here.
		output.append("Service Group name: ").append(serviceGroup.getName()).append(SEP)
				.append("Use local Store&Forward queue: ").append(serviceGroup.getUseLocalStoreAndForwardQueue().getValue())
				.append(SEP);
		outputFooter(output, GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE, serviceGroupName);
		return output.toString();
	}

	/**
	 * parameter[0] is the command name and an optional parameter[1] is the subject. For example,
	 * ("get-um-service", "A") gives `----- get-um-service for "A" -----` followed by a line
	 * separator.
	 */
	private static StringBuilder outputHeader(String... parameter) {
		StringBuilder output = new StringBuilder();
		output.append("----- ").append(parameter[0]);
		appendingPotentialName(output, parameter);
		return output;
	}

	/**
	 * Writes the joined validation messages and a line break, then the same end marker that the
	 * other overload writes.
	 */
	private static void outputFooter(StringBuilder output, Collection<ValidationMessage> messages,
			String... parameter) {
		output.append(messageToString(messages)).append(SEP);
		outputFooter(output, parameter);
	}

	/**
	 * Mirrors the header, so ("list-services") ends the report with "----- End of list-services
	 * -----".
	 */
	private static void outputFooter(StringBuilder output, String... parameter) {
		output.append("----- End of ").append(parameter[0]);
		appendingPotentialName(output, parameter);
	}

	/**
	 * A name is added only when exactly two parameters are given; any other count leaves just the
	 * closing dashes and the line break.
	 */
	private static void appendingPotentialName(StringBuilder output, String... parameter) {
		if (parameter.length == 2)
			output.append(" for \"").append(parameter[1]).append('"');
		output.append(" -----").append(SEP);
	}

	/**
	 * Delete a service for given service name.
	 *
	 * @param name
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String deleteUmService(String name) throws EventRoutingConfigurationException {
		// The name is passed straight to removeService without checking that it exists first. Any
		// problem comes back as validation messages in the footer, not as the not-found error the
		// other commands use.
		StringBuilder output = outputHeader(DELETE_UM_SERVICE, name);
		Collection<ValidationMessage> messages = eventRoutingConfiguration.removeService(name);
		outputFooter(output, messages, DELETE_UM_SERVICE, name);
		return output.toString();
	}

	/**
	 * List service groups DES definitions
	 *
	 * @return a String with all services group names.
	 * @throws EventRoutingConfigurationException
	 */
	public String listServiceGroups() throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(LIST_SERVICEGROUPS);

		// Prints only each group's name, indented by four spaces, in the order listServiceGroups
		// returns.
		eventRoutingConfiguration.listServiceGroups().stream().map(ServiceGroup::getName)
				.forEach(s -> output.append("    ").append(s).append(SEP));
		outputFooter(output, LIST_SERVICEGROUPS);
		return output.toString();
	}

	/**
	 * Add service to service group events definition
	 *
	 * @param defaultServiceGroup
	 * @param name
	 * @param usageString
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String addService(String defaultServiceGroup, String name, String usageString)
			throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(ADD_SERVICE, name);
		// The group must exist before the usage is checked. A missing group and an unknown usage
		// each return a single error line without header or footer, and nothing is saved in either
		// case.
		ServiceGroup serviceGroup = eventRoutingConfiguration.getServiceGroup(defaultServiceGroup);
		if (serviceGroup == null) {
			return createServiceGroupNotFoundError(defaultServiceGroup);
		}
		// Here an unknown usage is reported by a null result. The store-and-forward converter
		// reports an unknown value by throwing instead.
		ServiceUsage usage = ServiceUsage.convert(usageString);
		if (usage == null) {
			return "ERROR  Service Usage \"" + usageString + "\" is unknown. " + "Service \"" + name
					+ "\" is not added to service group \"" + defaultServiceGroup + "\"" + SEP;
		}
		// The service name is added to the in-memory group, and the whole group is saved; the
		// save's validation messages are shown in the footer.
		serviceGroup.addService(name, usage);
		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveServiceGroup(serviceGroup);
		outputFooter(output, messages, ADD_SERVICE, name);
		return output.toString();
	}

	/**
	 * Remove service to service group events definition
	 *
	 * @param defaultServiceGroup
	 * @param name
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String removeService(String defaultServiceGroup, String name) throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(REMOVE_SERVICE, name);
		ServiceGroup serviceGroup = eventRoutingConfiguration.getServiceGroup(defaultServiceGroup);
		if (serviceGroup == null) {
			return createServiceGroupNotFoundError(defaultServiceGroup);
		}
		// The whole group is saved again after removal, so any validation messages from the save
		// are printed in the footer.
		serviceGroup.removeService(name);
		Collection<ValidationMessage> messages = eventRoutingConfiguration.saveServiceGroup(serviceGroup);
		outputFooter(output, messages, REMOVE_SERVICE, name);
		return output.toString();
	}

	/**
	 * Shows details of a Universal Messaging service.
	 *
	 * @param servicename
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String getUmService(String servicename) throws EventRoutingConfigurationException {
		// The full service map is loaded before the header is built, so a persistence failure
		// throws before any output exists.
		Map<String, Object> services = listServicesInternal();
		StringBuilder output = outputHeader(GET_UM_SERVICE, servicename);
		output.append("Service name: ").append(servicename).append(SEP);
		Object serviceSettings = services.get(servicename);
		if (serviceSettings == null) {
			return createServiceNotFoundError(servicename);
		}
		// Description and URL are printed only for MessagingSettings objects. Services of any
		// other type show just the name line inside the header and footer.
		if (MessagingSettings.class.isInstance(serviceSettings)) {
			MessagingSettings umServiceSettings = MessagingSettings.class.cast(serviceSettings);
			MessagingSettings.Messaging messaging = umServiceSettings.getMessaging();
			output.append("  Service configuration class: ").append(serviceSettings.getClass().getName()).append(SEP)
					.append("  Description: ").append(messaging.getDescription()).append(SEP).append("  URL: ")
					.append(messaging.getProvider().getURL()).append(SEP);
		}
		outputFooter(output, GET_UM_SERVICE, servicename);
		return output.toString();
	}

	/**
	 * Shows details of the configured service group.
	 *
	 * @param servicegroupname
	 * @param configurationLocation
	 * @return
	 * @throws EventRoutingConfigurationException
	 */
	public String getServiceGroup(String servicegroupname, Path configurationLocation)
			throws EventRoutingConfigurationException {
		StringBuilder output = outputHeader(GET_SERVICE_GROUP, servicegroupname);
		ServiceGroup serviceGroup = eventRoutingConfiguration.getServiceGroup(servicegroupname);
		// This not-found message names the absolute configuration path and differs from the shared
		// service-group error used by the other group commands.
		if (serviceGroup == null) {
			return "ERROR no service group found for " + servicegroupname + " in "
					+ configurationLocation.toAbsolutePath().toString();
		}
		// The report lists the description, the store-and-forward value, the event types with
		// three spaces of indent, and then each service as "name, usage" with four spaces of
		// indent.
		output.append("Service Group Name: ").append(serviceGroup.getName()).append(SEP).append("  Description: ")
				.append(serviceGroup.getDescription()).append(SEP)
				.append("  Use local Store&Forward queue: ").append(serviceGroup.getUseLocalStoreAndForwardQueue().getValue())
				.append(SEP).append("  Event types:").append(SEP);

		List<String> eventTypes = serviceGroup.listEventTypes();
		for (String eventType : eventTypes) {
			output.append("   ").append(eventType).append(SEP);
		}
		output.append("  Services:").append(SEP);
		List<ServiceEntry> services = serviceGroup.listServices();
		for (ServiceEntry service : services) {
			output.append("    ").append(service.getServiceName()).append(", ").append(service.getUsage().getValue())
					.append(SEP);
		}
		outputFooter(output, GET_SERVICE_GROUP, servicegroupname);
		return output.toString();
	}

	/**
	 * Returned in place of a report, so the message carries no header, footer or trailing line
	 * separator.
	 */
	private String createServiceNotFoundError(String servicename) {
		return "ERROR The service " + servicename + " does not exist. Use 'list-services' for a list of available services.";
	}

	private String createServiceGroupNotFoundError(String servicegroupname) {
		return "ERROR The service group " + servicegroupname
				+ " does not exist. Use 'list-servicegroups' for a list of available groups.";
	}

	/**
	 * Produced by setEventRoutingConfigurationPath when the folder or its DigitalEventServices
	 * subfolder is missing, and printed before the command output.
	 */
	private static String createInvalidConfigWarning(Path configurationLocation) {
		return "WARNING The specified path '" + configurationLocation
				+ "' does not contain a valid DigitalEventServices configuration";
	}

	/**
	 * Every line goes through generateLine, so the descriptions line up in one column.
	 * Continuation lines use blank or short names to stay in that column.
	 */
	private static void usage() {
		System.out.println("Usage:");
		System.out.println("    " + generateLine(LIST_SERVICES, "<configuration path>"));
		System.out.println("    " + generateLine(GET_UM_SERVICE, "<service name> <configuration path>"));
		System.out.println("    " + generateLine(CREATE_UM_SERVICE, "<service name> <um service description> <rname> <configuration path>"));
		System.out.println("    " + generateLine(UPDATE_UM_SERVICE_DESCRIPTION, "<service name> <um service description> <configuration path>"));
		System.out.println("    " + generateLine(UPDATE_UM_SERVICE_URL, "<service name> <rname> <configuration path>"));
		System.out.println("    " + generateLine(DELETE_UM_SERVICE, "<service name> <configuration path>"));
		System.out.println("    " + generateLine(LIST_SERVICEGROUPS, "<configuration path>"));
		System.out.println("    " + generateLine(GET_SERVICE_GROUP, "<service group name> <configuration path>"));
		System.out.println("    " + generateLine(ADD_SERVICE, "<service group name> <service name> <usage> <configuration path>"));
		System.out.println("    " + generateLine(REMOVE_SERVICE, "<service group name> <service name> <configuration path>"));
		System.out.println(
				"    " + generateLine(USE_LOCAL_STORE_AND_FORWARD_QUEUE,
						"<service group name> <use local store&forward queue value> <configuration path>"));
		System.out.println("    " + generateLine(GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE,
				"<service group name> <configuration path>"));
		System.out.println();
		System.out.println("Where commands:");
		System.out
				.println("  " + generateLine(LIST_SERVICES, ": list all services names known under the configuration path"));
		System.out.println("  " + generateLine(GET_UM_SERVICE, ": shows Universal Messaging service with"));
		System.out.println("  " + generateLine("  ",
				"the service name, the service description and the rname url to the configuration path"));
		System.out.println("  " + generateLine(CREATE_UM_SERVICE, ": add an Universal Messaging service with"));
		System.out.println("  " + generateLine("   ",
				"the service name, the service description and the rname url to the configuration path"));
		System.out.println("  "
				+ generateLine(UPDATE_UM_SERVICE_DESCRIPTION, ": updates the service description for an UM service name"));
		System.out.println("  " + generateLine(UPDATE_UM_SERVICE_URL, ": updates the rname url for an UM service name"));
		System.out.println("  " + generateLine(DELETE_UM_SERVICE,
				": deletes the um service for the given service name from the configuration"));
		System.out.println("  "
				+ generateLine(LIST_SERVICEGROUPS, ": list all services group names known under the configuration path"));
		System.out.println(
				"  " + generateLine(GET_SERVICE_GROUP, ": show the details of the services group with"));
		System.out.println("  " + generateLine("",
				"the event types and services specified in the service group"));
		System.out.println("  " + generateLine(ADD_SERVICE, ": an existing service is added to the service group with"));
		System.out.println("  " + generateLine("   ", "the given service usage in the configuration"));
		System.out.println("  "
				+ generateLine(REMOVE_SERVICE, ": removes a service from the service group in the configuration"));
		System.out.println("  "
				+ generateLine(USE_LOCAL_STORE_AND_FORWARD_QUEUE, ": updates the use of local Store&Forward queue of the specified service group in the configuration"));
		System.out.println("  "
				+ generateLine(GET_USE_LOCAL_STORE_AND_FORWARD_QUEUE, ": shows the currently configured use of local Store&Forward queue of the specified service group in the configuration"));
		System.out.println();
		System.out.println("Parameters are mandatory for the commands:");
		System.out.println("  " + generateLine("configuration path", ": Path to DES configuration folder"));
		System.out.println("  " + generateLine("service name", ": name of the service identifying"));
		System.out.println("  " + generateLine("um service description", ": description of the service"));
		System.out.println("  " + generateLine("rname", ": an UM server url"));
		System.out.println("  " + generateLine("service group name", ": name of the service group"));
		// The allowed values are read from the enum constants, so this text follows whatever
		// getValue returns for them.
		System.out.println("  " + generateLine("usage", ": usage of the service allowed values : "
				+ ServiceUsage.DESTINATION_ONLY.getValue() + ", " + ServiceUsage.SOURCE_AND_DESTINATION.getValue()
				+ " or " + ServiceUsage.SOURCE_ONLY.getValue()));
		System.out.println("  " + generateLine("use local store&forward queue value",
				": use local Store&Forward queue allowed values : " + UseLocalStoreAndForwardQueue.YES.getValue() + " or "
						+ UseLocalStoreAndForwardQueue.NO.getValue()));
		System.out.println();
		System.out.println("For example:");
		System.out.println(
				"  java -jar C:/ZallaDor/common/lib/events-configuration-tool.jar create-um-service UniversalMessaging9200 \"Second UM on port 9020\" \"nsp://localhost:9020\" C:/ZallaDor/profiles/IS_default/configuration");
		System.out.println();
		// Marks usage as already printed, the same way a matched command marks itself.
		show_usage = false;
	}

	/**
	 * Retries the recursive delete up to attempts times, sleeping sleep milliseconds after each
	 * failure except the last; the final failure is rethrown. If the thread is interrupted, the
	 * interrupt flag is restored and the loop goes on to the next attempt.
	 */
	private static void delete(Path path, int attempts, int sleep) throws IOException {
		for (int i = 0; i < attempts; i++) {
			try {
				delete(path);
				break;
			} catch (IOException e) {
				if (i < (attempts - 1)) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * A null or missing path is ignored. Otherwise the tree is walked so that files are deleted
	 * first and each directory only after its contents, because Files.delete fails on a directory
	 * that is not empty.
	 */
	private static void delete(Path path) throws IOException {
		if (path != null && Files.exists(path)) {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					// A non-null exception means listing this directory failed, so it is rethrown
					// instead of trying to delete a directory that may still hold entries.
					if (e == null) {
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					} else {
						throw e;
					}
				}
			});
		}
	}

	private static String generateLine(String name, String details) {
		StringBuilder line = new StringBuilder();
		// Pads the name so that details start 53 characters after the name's start, since 43 + 10
		// = 53. The constant 43 equals the length of
		// "get-use-local-store-and-forward-queue-value", so that name gets 10 spaces and "rname"
		// gets 48. A name longer than 53 would make the count negative, and limit would throw
		// IllegalArgumentException.
		int emptySpacesCount = LONGEST_COMMAND_LENGHT - name.length() + SPACES_LENGHT;
		line.append(name);
		Stream.generate(() -> ' ').limit(emptySpacesCount).forEach(line::append);
		line.append(details);
		return line.toString();
	}

}
