/*
 * Keeps the event-routing configuration as JSON files under a DigitalEventServices folder inside a
 * given location. That folder holds per-type folders of service files, a servicegroups folder with
 * the group container and event type file, keystore and truststore folders, and a runtime
 * configuration file. The constructor derives all these paths, then either fills a missing folder
 * from a classpath zip or checks that the required files exist, and it creates one RunWatchdog
 * with a handler for each watched file or folder. The group, event type and runtime configuration
 * getters re-read their file into a cached field, and the matching save methods write that field
 * back, so callers change the returned object and then save it. Registering a listener chains it
 * into a preparation listener, that listener into a watchdog handler, and the handler into the
 * shared RunWatchdog.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.EventTypeChangeListener;
import com.zallador.events.routing.configuration.EventTypes;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfigurationListener;
import com.zallador.events.routing.configuration.ServiceChangeListener;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.impl.runwatchdog.EventTypesWatchdogListener;
import com.zallador.events.routing.configuration.impl.runwatchdog.FileWatchdogHandler;
import com.zallador.events.routing.configuration.impl.runwatchdog.RunWatchdog;
import com.zallador.events.routing.configuration.impl.runwatchdog.RuntimeConfigurationWatchdogListener;
import com.zallador.events.routing.configuration.impl.runwatchdog.ServiceGroupsWatchdogListener;
import com.zallador.events.routing.configuration.impl.runwatchdog.ServicesWatchdogListener;
import com.zallador.events.routing.configuration.impl.runwatchdog.SubfolderWatchdogHandler;
import com.zallador.events.routing.configuration.impl.runwatchdog.WatchdogException;
import com.zallador.events.routing.configuration.impl.runwatchdog.WatchdogHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.WatchKey;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages services, service groups, event types, keystores, truststores and the runtime
 * configuration persisted to the filesystem.
 *
 */
public class FilePersistedConfiguration implements PersistedConfiguration {

    /**
     * Classpath resource name of the zip that createDefaultConfig extracts; every resource on the
     * class loader with this name is extracted in turn.
     */
    private static final String RESOURCES_CONFIGURATION = "resources/configuration/DefaultConfig.zip";
    /**
     * Static and shared by all instances; DEBUG_ENABLED below is read from it once.
     */
    private static Logger log = LoggerFactory.getLogger(FilePersistedConfiguration.class);

    /**
     * Evaluated once when the class loads, so changing the log level later does not switch the
     * guarded debug blocks on or off.
     */
    private static final boolean DEBUG_ENABLED = log.isDebugEnabled();

    private static final String JSON_SUFFIX = "json";
    /**
     * Evaluates to ".json"; it is used to build file names and, through NameLister, as the
     * case-sensitive suffix filter.
     */
    private static final String JSON_EXTENSION = "." + JSON_SUFFIX;
    /**
     * File name prefixes per kind, e.g. a service named orders is stored as service-orders.json,
     * and NameLister strips the prefix again when listing.
     */
    private static final String SERVICE_PREFIX = "service-";
    private static final String KEYSTORE_PREFIX = "keystore-";
    private static final String TRUSTSTORE_PREFIX = "truststore-";
    /**
     * Subfolder of configLocation that holds everything; isEmptyConfig treats the configuration as
     * empty exactly when this folder does not exist.
     */
    private static final String RELATIVE_PATH = "DigitalEventServices";

    /**
     * Number of failed attempts that are tolerated: the constructor rethrows on the 11th failure,
     * i.e. after the first try plus ten retries.
     */
    private final static int MAX_TRIALS_FOR_CREATE_DEFAULT_CONFIGURATION = 10;

    /**
     * Static, so one monitor is shared by every instance loaded by this class loader: it
     * serializes default-config creation in the constructor and the reads and writes of the event
     * types file, and the retry loop waits on it.
     */
    private static Object defaultConfigLock = new Object();

    /**
     * Util class for finding the list of file names for a given type (services, keystores, truststores)
     */
    private final static class NameLister extends SimpleFileVisitor<java.nio.file.Path> {
        /**
         * Collects matches in visit order; duplicates are kept, so the same service name in two
         * type folders appears twice.
         */
        private final List<String> nameList = new ArrayList<>();
        private final String prefix;
        private final String extension;

        /**
         * Only created by list below, which runs one walk per instance so the list starts empty.
         */
        private NameLister(final String prefix, final String extension) {
            this.prefix = prefix;
            this.extension = extension;
        }

        private List<String> getList() {
            return nameList;
        }

        @Override
        public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) {
            java.nio.file.Path fileName = file.getFileName();
            if (fileName != null) {
                // Both tests look at the bare file name, not the path; the suffix test is
                // case-sensitive, so service-a.JSON is not listed.
                if (fileName.toString().startsWith(prefix) && fileName.toString().endsWith(extension)) {
                    // Strips prefix and extension: for keystore-main.json (18 chars), prefix
                    // keystore- (9) and .json (5) give substring(9, 13) = "main".
                    nameList.add(fileName.toString().substring(prefix.length(),
                            fileName.toString().length() - extension.length()));
                }
            }
            // CONTINUE lets walkFileTree descend into every subfolder, which is how the service
            // list covers each service type folder.
            return FileVisitResult.CONTINUE;
        }

        /**
         * A missing folder yields an empty list instead of an error; an IOException during the
         * walk is wrapped in PersistedConfigurationException.
         */
        private static List<String> list(final java.nio.file.Path loc, final String prefix,
                final String extension) throws PersistedConfigurationException {
            if (loc.toFile().exists()) {
                NameLister nameLister = new NameLister(prefix, extension);
                try {
                    Files.walkFileTree(loc, nameLister);
                } catch (IOException e) {
                    throw new PersistedConfigurationException(e);
                }
                return nameLister.getList();
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Location on filesystem where the configuration is persisted.
     */
    private java.nio.file.Path configLocation;
    // true while the extraction of the default configuration has not completed
    private boolean defaultConfigIncomplete;
    /**
     * These folder paths are fixed in the constructor from configLocation, always in absolute
     * form.
     */
    private final java.nio.file.Path servicesLocation;
    private final java.nio.file.Path serviceGroupsLocation;
    private final java.nio.file.Path keystoreLocation;

    private final java.nio.file.Path truststoreLocation;
    // the service groups
    private ServiceGroups theServiceGroupsContainer = new ServiceGroupsImpl();
    // the service groups file
    private final java.nio.file.Path serviceGroupsContainerFile;

    // the runtime configuration
    private RuntimeConfiguration runtimeConfiguration = new RuntimeConfigurationImpl();
    // the runtime configuration file
    private java.nio.file.Path runtimeConfigurationFile;

    // the file watch dog handlers
    private FileWatchdogHandler eventTypeServiceGroupWatchdogHandler;
    /**
     * Handlers are created in the constructor, but they are added to runWatchdog only by the
     * register methods below.
     */
    private FileWatchdogHandler runtimeConfigurationFileWatchdogHandler;
    private FileWatchdogHandler eventTypesAssignmentsFileWatchdogHandler;

    /**
     * Watches the service type subfolders and their JSON files below servicesLocation.
     */
    private SubfolderWatchdogHandler serviceJsonFilesWatchdogHandler;

    /**
     * Fans service file changes out to the registered ServiceChangeListeners; when its listener
     * list becomes empty the subfolder handler drops it.
     */
    private final ServicesWatchdogListener serviceJsonChangePreparationListener =
            new ServicesWatchdogListener();
    /**
     * Holds event type listeners keyed by event type name for changes to service-groups.json.
     */
    private final ServiceGroupsWatchdogListener serviceGroupWatchdogListener =
            new ServiceGroupsWatchdogListener();
    /**
     * Holds RuntimeConfigurationListeners notified for changes to configuration.json.
     */
    private final RuntimeConfigurationWatchdogListener runtimeConfigurationWatchDogListener =
            new RuntimeConfigurationWatchdogListener();
    // the listener for the event types file
    private final EventTypesWatchdogListener eventTypesAssignmentsListener =
            new EventTypesWatchdogListener();
    /**
     * Single watchdog per instance, shared by all four handlers; it is exposed through
     * getRunWatchdog.
     */
    private RunWatchdog runWatchdog;



    // the event types
    private EventTypes eventTypes = new EventTypesImpl();
    /**
     * eventtypes.json, which lives in the servicegroups folder next to service-groups.json.
     */
    private java.nio.file.Path eventTypesFile;


    /**
     * @param configLocation The configlocation that should be used
     * @throws PersistedConfigurationException
     */
    public FilePersistedConfiguration(java.nio.file.Path configLocation)
            throws PersistedConfigurationException {
        // Delegates with checkEmptyConfig set to true, so a missing configuration is created and
        // an existing one is checked.
        this(configLocation, true);
    }

    /**
     * @param configLocation The configlocation that should be used
     * @param checkEmptyConfig if true an empty directory will be filled with the default configuration,
     *                         and an existing one is checked for the required folders and files;
     *                         if false no check is done
     * @throws PersistedConfigurationException
     */
    public FilePersistedConfiguration(java.nio.file.Path configLocation,
            final boolean checkEmptyConfig) throws PersistedConfigurationException {
        // Stored as given, possibly relative; every derived path below uses its absolute form.
        this.configLocation = configLocation;

        // E.g. configLocation /opt/cfg gives /opt/cfg/DigitalEventServices/configuration.json,
        // .../services, .../servicegroups/service-groups.json, .../servicegroups/eventtypes.json,
        // .../keystores and .../truststores.
        java.nio.file.Path runtimeConfigurationLocation = Paths.get(
                configLocation.toAbsolutePath().toString(), RELATIVE_PATH);

        runtimeConfigurationFile =
                Paths.get(runtimeConfigurationLocation.toString(), "configuration.json");
        servicesLocation =
                Paths.get(configLocation.toAbsolutePath().toString(), RELATIVE_PATH, "services");
        serviceGroupsLocation =
                Paths.get(configLocation.toAbsolutePath().toString(), RELATIVE_PATH, "servicegroups");
        serviceGroupsContainerFile =
                Paths.get(serviceGroupsLocation.toAbsolutePath().toString(), "service-groups.json");
        eventTypesFile =
                Paths.get(serviceGroupsLocation.toAbsolutePath().toString(), "eventtypes.json");
        keystoreLocation =
                Paths.get(configLocation.toAbsolutePath().toString(), RELATIVE_PATH, "keystores");
        truststoreLocation =
                Paths.get(configLocation.toAbsolutePath().toString(), RELATIVE_PATH, "truststores");

        // Logs only the services and service groups paths, and only when debug logging was enabled
        // at class load.
        dumpConfigurationLocations();

        // With false, neither creation nor the existence checks run, so a missing file only shows
        // up later when it is read or watched.
        if (checkEmptyConfig) {
            // create a synchronized block so it is ensured that only one instance
            // creates the default configuration when the config directory is empty
            synchronized (defaultConfigLock) {
                // Checked inside the lock so that a second instance on the same location sees the
                // folder the first one created and goes to the checks instead.
                if (isEmptyConfig()) {
                    // directory that contains the configuration is empty; so create the default config
                    boolean creationSuccessful = false;
                    // Counts failed attempts; creationSuccessful ends the loop.
                    int failCounter = 0;
                    // retry the creation - at most 10 more times, waiting 5ms between the trials
                    while (!creationSuccessful) {
                        try {
                            // After a partial failure the folder may exist already, but
                            // createDefaultConfig set defaultConfigIncomplete, so the next attempt
                            // extracts again instead of skipping.
                            createDefaultConfig();
                            creationSuccessful = true;
                            log.debug("creation of the default configuration succeeded!");
                        } catch (PersistedConfigurationException e) {
                            failCounter++;
                            log.debug("try creating the default configuration failed for the " + failCounter
                                    + ".time!");
                            // failCounter > 10: attempts 1 to 10 fail and are retried, and the
                            // 11th failure rethrows the last exception.
                            if (failCounter > MAX_TRIALS_FOR_CREATE_DEFAULT_CONFIGURATION) {
                                throw e;
                            } else {
                                try {
                                    // wait releases defaultConfigLock for up to 5 ms, so other
                                    // threads may enter blocks synchronized on it in between.
                                    defaultConfigLock.wait(5);
                                } catch (InterruptedException e1) {
                                    // Restores the interrupt flag before wrapping, so callers can
                                    // still see that the thread was interrupted.
                                    Thread.currentThread().interrupt();
                                    throw new PersistedConfigurationException(e1);
                                }
                            }
                        }
                    }
                } else {
                    // Only the services and servicegroups folders and the three JSON files are
                    // required; the keystore and truststore folders are not checked.
                    checkFolder(servicesLocation);
                    checkFolder(serviceGroupsLocation);
                    checkFile(runtimeConfigurationFile);
                    checkFile(eventTypesFile);
                    checkFile(serviceGroupsContainerFile);
                }
            }
        }

        // create the watchdog to register the listener on the needed file(s)
        runWatchdog = new RunWatchdog();
        // Handlers are built even when checkEmptyConfig is false, using the absolute file paths
        // derived above.
        this.eventTypeServiceGroupWatchdogHandler =
                new FileWatchdogHandler(runWatchdog, serviceGroupsContainerFile.toFile(), true);
        // The two regular expressions accept names not starting with a dot and names ending in
        // .json in any letter case.
        this.serviceJsonFilesWatchdogHandler =
                new SubfolderWatchdogHandler(runWatchdog, servicesLocation, "[^.].*",
                        ".*\\.[jJ][sS][oO][nN]", true);
        this.runtimeConfigurationFileWatchdogHandler =
                new FileWatchdogHandler(runWatchdog, runtimeConfigurationFile.toFile(), true);
        this.eventTypesAssignmentsFileWatchdogHandler =
                new FileWatchdogHandler(runWatchdog, eventTypesFile.toFile(), true);
    }

    /**
     * Throws with message key DEVDERCE0114 and the absolute path when the folder is absent.
     */
    private void checkFolder(final java.nio.file.Path folderPath) throws PersistedConfigurationException {
        if (!Files.exists(folderPath)) {
            throw new PersistedConfigurationException(Messages.getMessage("DEVDERCE0114",
                    folderPath.toAbsolutePath().toString()));
        }
    }

    /**
     * Same as checkFolder but with message key DEVDERCE0115 for a missing file.
     */
    private void checkFile(final java.nio.file.Path filePath) throws PersistedConfigurationException {
        if (!Files.exists(filePath)) {
            throw new PersistedConfigurationException(Messages.getMessage("DEVDERCE0115",
                    filePath.toAbsolutePath().toString()));
        }
    }

    /**
     * Returns the location as passed to the constructor, which may be relative.
     */
    @Override
    public java.nio.file.Path getLocation() {
        return configLocation;
    }

    /**
     * Extracts the default zip into configLocation; called only from the constructor's retry loop
     * while defaultConfigLock is held.
     */
    private void createDefaultConfig() throws PersistedConfigurationException {
        log.info("Start creating default configuration...");
        // Runs when the folder is missing or an earlier attempt on this instance did not finish;
        // otherwise it only logs.
        if (isEmptyConfig() || defaultConfigIncomplete) {
            log.info("empty default configuration found; so create a new one");
            // Set before extracting so that, if extraction throws, the next attempt still runs
            // even though files now exist.
            defaultConfigIncomplete = true;
            ClassLoader cl = getClass().getClassLoader();
            try {
                // getResources returns every match on the class path; they are extracted in order,
                // and a later one overwrites files with the same entry names.
                Enumeration<URL> resources = cl.getResources(RESOURCES_CONFIGURATION);
                while (resources.hasMoreElements()) {
                    try (InputStream configStream = resources.nextElement().openStream()) {
                        if (configStream != null) {

                            try (ZipInputStream configAsJar = new ZipInputStream(configStream)) {

                                ZipEntry entry = configAsJar.getNextEntry();
                                while (entry != null) {
                                    // Entry names are resolved against configLocation, so the
                                    // paths inside the zip decide where files land.
                                    final java.nio.file.Path filePath = Paths.get(
                                            configLocation.toAbsolutePath().toString(), entry.getName());
                                    if (!entry.isDirectory()) {
                                        try {
                                            // Files.copy reads the current zip entry to its end;
                                            // REPLACE_EXISTING overwrites files from an earlier
                                            // resource or attempt.
                                            Files.copy(configAsJar, filePath,
                                                    StandardCopyOption.REPLACE_EXISTING);
                                        } catch (AccessDeniedException accessDenied) {
                                            // On AccessDeniedException the copy waits 100 ms and
                                            // then tries once more in the finally block; an
                                            // exception from that second copy propagates as an
                                            // IOException.
                                            log.debug("not yet ready??",accessDenied);
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException interrupted) {
                                                interrupted.printStackTrace();
                                            } finally {
                                                Files.copy(configAsJar, filePath,
                                                        StandardCopyOption.REPLACE_EXISTING);
                                            }
                                        }
                                    } else {
                                        // createDirectories also creates missing parent folders,
                                        // so entry order inside the zip does not matter for
                                        // folders.
                                        Files.createDirectories(filePath);
                                    }
                                    // Closing the entry before getNextEntry moves the stream to
                                    // the next entry.
                                    configAsJar.closeEntry();
                                    entry = configAsJar.getNextEntry();
                                }
                            }
                        } else // configStream is null 
                        {
                            throw new PersistedConfigurationException(Messages.getMessage("DEVDERCE0002"));
                        }
                    }
                }
            } catch (IOException ioException) {
                // The wrapped exception reaches the constructor's retry loop;
                // defaultConfigIncomplete stays true for the next attempt.
                log.info("exception while creating default configuration!", ioException);
                throw new PersistedConfigurationException(ioException);
            }
            // Reset only after every resource has been extracted without an IOException.
            defaultConfigIncomplete = false;
        }
        log.info("default configuration created");
    }

    /**
     * Checks if the given configuration directory of the PersistedConfiguration is empty or not.
     * 
     * @return true if it is empty otherwise false.
     */
    private boolean isEmptyConfig() {
        // Only checks that the DigitalEventServices folder exists, not what it contains; an
        // existing empty folder counts as not empty and then fails the checks.
        java.nio.file.Path rootPath = Paths.get(configLocation.toAbsolutePath().toString(), RELATIVE_PATH);
        return !rootPath.toFile().exists();
    }



    /**
     * Replaces the cached container only when the file exists; otherwise the previous one,
     * initially an empty ServiceGroupsImpl, stays.
     */
    private void unmarshalServiceGroups() throws PersistedConfigurationException {
        if (Files.exists(serviceGroupsContainerFile)) {
            theServiceGroupsContainer = (ServiceGroups) JsonMarshalling.unmarshal(
                    serviceGroupsContainerFile.toFile(), ServiceGroupsImpl.class);
        }
    }

    @Override
    public void saveService(String serviceName, String serviceType, Object jaxbObject)
            throws PersistedConfigurationException {
        // Services are grouped in one subfolder per service type; it is created on demand with
        // createDirectory, which requires servicesLocation to exist.
        java.nio.file.Path serviceTypeLocationAsPath =
                Paths.get(servicesLocation.toAbsolutePath().toString(), serviceType);
        if (!Files.exists(serviceTypeLocationAsPath)) {
            try {
                Files.createDirectory(serviceTypeLocationAsPath);
            } catch (IOException e) {
                throw new PersistedConfigurationException(e);
            }
        }
        // E.g. service orders of type rest becomes services/rest/service-orders.json.
        File filename =
                Paths.get(servicesLocation.toAbsolutePath().toString(), serviceType,
                        SERVICE_PREFIX + serviceName + JSON_EXTENSION).toFile();
        JsonMarshalling.marshal(jaxbObject, filename);
    }

    @Override
    public Object getService(String serviceName, Class<?> clazz)
            throws PersistedConfigurationException {
        // Located by file name anywhere FileFinder searches under servicesLocation; null when no
        // file is found.
        java.nio.file.Path filePath = findServiceFile(serviceName);
        return filePath == null ? null : JsonMarshalling.unmarshal(filePath.toFile(), clazz);
    }

    @Override
    public boolean deleteService(String name) throws PersistedConfigurationException {
        // Found through FileFinder under servicesLocation; returns false when no file is found and
        // true after deleting it.
        java.nio.file.Path file =
                FileFinder.find(servicesLocation, SERVICE_PREFIX + name + JSON_EXTENSION);

        if (file != null) {
            try {
                Files.delete(file);
                return true;
            } catch (IOException e) {
                throw new PersistedConfigurationException(e);
            }
        }
        return false;
    }

    @Override
    public List<String> listServiceNames() throws PersistedConfigurationException {
        // Walks the whole services tree, so names from every type folder are returned together.
        return NameLister.list(servicesLocation, SERVICE_PREFIX, JSON_EXTENSION);
    }

    @Override
    public List<String> listServiceNames(String serviceTypeName)
            throws PersistedConfigurationException {
        // Only the given type's folder; an unknown type gives an empty list because NameLister
        // returns one for a missing folder.
        return NameLister.list(Paths.get(servicesLocation.toString(), serviceTypeName), SERVICE_PREFIX,
                JSON_EXTENSION);
    }

    @Override
    public ServiceGroup createServiceGroup(String name) {
        // Creates the group in memory only; it is neither added to the container nor saved.
        return new ServiceGroupImpl(name);
    }


    @Override
    public String getServiceTypeName(String serviceName) throws PersistedConfigurationException {
        java.nio.file.Path filePath = findServiceFile(serviceName);
        // The service file's parent folder name is the service type, because saveService stores
        // files under services/<type>.
        return filePath == null ? null : filePath.getParent().getFileName().toString();
    }

    private java.nio.file.Path findServiceFile(String serviceName) throws PersistedConfigurationException {
        String filename = SERVICE_PREFIX + serviceName + JSON_EXTENSION;
        return FileFinder.find(servicesLocation, filename);
    }

    /**
     * Picks the source service for an event type from the service groups read fresh from disk.
     */
    @Override
    public ServiceEntry getSourceService(String eventTypeName) throws PersistedConfigurationException {
        ServiceGroups serviceGroups = getServiceGroups();
        // Groups are checked in listServiceGroups order; the first group listing the event type
        // decides the result.
        for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
            // find the correct service group that contains the event type
            for (String et : serviceGroup.listEventTypes()) {
                if (et.equals(eventTypeName)) {
                    // found the service group for the event type
                    for (ServiceEntry serviceEntry : serviceGroup.listServices()) {
                        ServiceUsage usage = serviceEntry.getUsage();
                        if ((usage == ServiceUsage.SOURCE_AND_DESTINATION)
                                || (usage == ServiceUsage.SOURCE_ONLY)) {
                            // The first entry whose usage is SOURCE_ONLY or SOURCE_AND_DESTINATION
                            // wins, e.g. entries A (DESTINATION_ONLY), B (SOURCE_ONLY) return B.
                            return serviceEntry;
                        }
                    }
                    // Returns null here without looking at the Default group; the fallback below
                    // applies only when no group lists the event type.
                    return null;
                }
            }
        }
        // Fallback: the group named Default supplies the source when the event type is assigned to
        // no group.
        for (ServiceEntry serviceEntry : serviceGroups.getServiceGroup("Default").listServices()) {
            ServiceUsage usage = serviceEntry.getUsage();
            if ((usage == ServiceUsage.SOURCE_AND_DESTINATION) || (usage == ServiceUsage.SOURCE_ONLY)) {
                return serviceEntry;
            }
        }
        return null;
    }

    /**
     * Mirrors getSourceService but collects every destination: for entries A (SOURCE_ONLY), B
     * (DESTINATION_ONLY), C (SOURCE_AND_DESTINATION) it returns [B, C].
     */
    @Override
    public List<ServiceEntry> getDestinationServices(String eventTypeName)
            throws PersistedConfigurationException {
        List<ServiceEntry> destinationServices = new ArrayList<>();
        ServiceGroups serviceGroups = getServiceGroups();
        for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
            // find the correct service group that contains the event type
            if (serviceGroup.listEventTypes().contains(eventTypeName)) {
                // found the correct service group
                for (ServiceEntry serviceEntry : serviceGroup.listServices()) {
                    ServiceUsage usage = serviceEntry.getUsage();
                    if ((usage == ServiceUsage.SOURCE_AND_DESTINATION)
                            || (usage == ServiceUsage.DESTINATION_ONLY)) {
                        destinationServices.add(serviceEntry);
                    }
                }
                // Returns the list from the first matching group, which may be empty; Default is
                // not consulted then.
                return destinationServices;
            }
        }
        // Fallback to the group named Default when no group lists the event type.
        for (ServiceEntry serviceEntry : serviceGroups.getServiceGroup("Default").listServices()) {
            ServiceUsage usage = serviceEntry.getUsage();
            if ((usage == ServiceUsage.SOURCE_AND_DESTINATION) || (usage == ServiceUsage.DESTINATION_ONLY)) {
                destinationServices.add(serviceEntry);
            }
        }
        return destinationServices;
    }

    @Override
    public ServiceGroups getServiceGroups() throws PersistedConfigurationException {
        // Re-reads the file on every call, so edits made to a previously returned container are
        // replaced when the file exists.
        unmarshalServiceGroups();
        return theServiceGroupsContainer;
    }

    @Override
    public void saveServiceGroups() throws PersistedConfigurationException {
        // Writes whatever container is cached; callers edit the object returned by
        // getServiceGroups and then call this.
        JsonMarshalling.marshal(theServiceGroupsContainer, serviceGroupsContainerFile.toFile());
    }

    private void dumpConfigurationLocations() {
        if (DEBUG_ENABLED) {
            log.debug("Persisted configuration locations:");
            log.debug("servicesLocation - {}", servicesLocation);
            log.debug("serviceGroupsLocation - {}", serviceGroupsLocation);
        }
    }

    @Override
    public RuntimeConfiguration getRuntimeConfiguration() throws PersistedConfigurationException {
        // Re-read on each call, as for the service groups; the cached default
        // RuntimeConfigurationImpl is returned when no file exists.
        unmarshalRuntimeConfiguration();
        return runtimeConfiguration;
    }

    @Override
    public EventTypes getEventTypes() throws PersistedConfigurationException {
        // Reads the event types file, if present, before returning the cached object.
        unmarshalEventTypes();
        return eventTypes;
    }

    private void unmarshalEventTypes() throws PersistedConfigurationException {
        if (Files.exists(eventTypesFile)) {
            // synchronized because of concurrent reading and writing of the event types file
            synchronized (defaultConfigLock) {
                eventTypes = (EventTypes) JsonMarshalling.unmarshal(eventTypesFile.toFile(),
                        EventTypesImpl.class);
            }

        }
    }

    @Override
    public void saveEventTypes() throws PersistedConfigurationException {
        synchronized (defaultConfigLock) {
            // Writes the cached event types under the same lock that unmarshalEventTypes uses.
            JsonMarshalling.marshal(eventTypes, eventTypesFile.toFile());
        }
    }

    @Override
    public void saveRuntimeConfiguration() throws PersistedConfigurationException {
        // Writes the cached runtime configuration; unlike the event types, this is not done under
        // defaultConfigLock.
        JsonMarshalling.marshal(this.runtimeConfiguration, runtimeConfigurationFile.toFile());
    }

    private void unmarshalRuntimeConfiguration() throws PersistedConfigurationException {
        if (Files.exists(runtimeConfigurationFile)) {
            // Replaces the cached configuration only when the file exists.
            runtimeConfiguration = (RuntimeConfiguration) JsonMarshalling.unmarshal(
                    runtimeConfigurationFile.toFile(), RuntimeConfigurationImpl.class);
        }
    }

    @Override
    public boolean isRuntimeConfigurationStored() {
        // True only when configuration.json exists; its content is not checked.
        return runtimeConfigurationFile.toFile().exists();
    }

    @Override
    public boolean isEventTypesStored() {
        // True only when eventtypes.json exists.
        return eventTypesFile.toFile().exists();
    }

    @Override
    public List<String> listKeystoreNames() throws PersistedConfigurationException {
        // Lists aliases from keystore-*.json files anywhere below the keystore folder.
        return NameLister.list(keystoreLocation, KEYSTORE_PREFIX, JSON_EXTENSION);
    }

    @Override
    public void saveKeystore(Keystore keystore) throws PersistedConfigurationException {
        // The file name is built from the keystore's alias, e.g. alias main gives
        // keystores/keystore-main.json directly in the keystore folder.
        File filename =
                Paths.get(keystoreLocation.toAbsolutePath().toString(),
                        KEYSTORE_PREFIX + keystore.getAlias() + JSON_EXTENSION).toFile();
        JsonMarshalling.marshal(keystore, filename);
    }

    @Override
    public Keystore getKeystore(String alias) throws PersistedConfigurationException {
        // Looks only directly in the keystore folder and returns null when the file is missing.
        File keystoreFile =
                Paths.get(keystoreLocation.toAbsolutePath().toString(), KEYSTORE_PREFIX + alias
                        + JSON_EXTENSION).toFile();
        if (keystoreFile.exists()) {
            return (Keystore) JsonMarshalling.unmarshal(keystoreFile, KeystoreImpl.class);
        } else {
            return null;
        }
    }

    @Override
    public void deleteKeystore(String name) throws PersistedConfigurationException {
        // Located through FileFinder; when no file is found the method returns without error.
        java.nio.file.Path file =
                FileFinder.find(keystoreLocation, KEYSTORE_PREFIX + name + JSON_EXTENSION);
        if (file != null) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                throw new PersistedConfigurationException(e);
            }
        }
    }

    @Override
    public List<String> listTruststoreNames() throws PersistedConfigurationException {
        // Lists aliases from truststore-*.json files anywhere below the truststore folder.
        return NameLister.list(truststoreLocation, TRUSTSTORE_PREFIX, JSON_EXTENSION);
    }

    @Override
    public void saveTruststore(Truststore truststore) throws PersistedConfigurationException {
        // Same naming as keystores, e.g. alias ca gives truststores/truststore-ca.json.
        File filename =
                Paths.get(truststoreLocation.toAbsolutePath().toString(),
                        TRUSTSTORE_PREFIX + truststore.getAlias() + JSON_EXTENSION).toFile();
        JsonMarshalling.marshal(truststore, filename);
    }

    @Override
    public Truststore getTruststore(String alias) throws PersistedConfigurationException {
        // Looks only directly in the truststore folder and returns null when the file is missing.
        File truststoreFile =
                Paths.get(truststoreLocation.toAbsolutePath().toString(), TRUSTSTORE_PREFIX + alias
                        + JSON_EXTENSION).toFile();
        if (truststoreFile.exists()) {
            return (Truststore) JsonMarshalling.unmarshal(truststoreFile, TruststoreImpl.class);
        } else {
            return null;
        }
    }

    @Override
    public void deleteTruststore(String name) throws PersistedConfigurationException {
        // Located through FileFinder; when no file is found the method returns without error.
        java.nio.file.Path file =
                FileFinder.find(truststoreLocation, TRUSTSTORE_PREFIX + name + JSON_EXTENSION);
        if (file != null) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                throw new PersistedConfigurationException(e);
            }
        }
    }

    /**
     * Registers a listener for receiving notifications about any changes to any configuration of every
     * service.
     *
     * @param serviceChangeListener the service change listener.
     * @throws PersistedConfigurationException in case of errors during the registration.
     */
    @Override
    public void registerServiceChangeListener(final ServiceChangeListener serviceChangeListener)
            throws PersistedConfigurationException {
        // Only the debug log is guarded; registration below always runs.
        if (DEBUG_ENABLED) {
            log.debug("registerServiceChangeListener listener : {} ", serviceChangeListener);
        }
        try {
            // Order matters: the caller's listener joins the preparation listener, which is
            // attached to the subfolder handler, which is then added to runWatchdog.
            serviceJsonChangePreparationListener.registerListener(serviceChangeListener);
            serviceJsonFilesWatchdogHandler.registerListener(serviceJsonChangePreparationListener);
            runWatchdog.add(serviceJsonFilesWatchdogHandler);
            if (DEBUG_ENABLED) {
                log.debug(
                        "registerServiceChangeListener serviceJsonChangePreparationListener : {}  serviceJsonFilesWatchdogHandler : {}   runWatchdog : {}  ",
                        serviceJsonChangePreparationListener, serviceJsonFilesWatchdogHandler, runWatchdog);
            }
        } catch (WatchdogException e) {
            // A WatchdogException from attaching or adding is logged with message key DEVDERCE0094
            // and rethrown wrapped.
            log.error(Messages.getMessage("DEVDERCE0094", "registerServiceChangeListener"), e);
            throw new PersistedConfigurationException(e);
        }
    }

    /**
     * Unregisters the given service change listener.
     *
     * @param serviceChangeListener the service change listener to be unregistered.
     */
    @Override
    public void unregisterServiceChangeListener(final ServiceChangeListener serviceChangeListener) {
        // The handler's listener is detached only when the last service listener is removed; the
        // handler is not removed from runWatchdog here.
        if (DEBUG_ENABLED) {
            log.debug("unregisterServiceChangeListener listener : {} ", serviceChangeListener);
        }
        // remove it from the preparation listener
        serviceJsonChangePreparationListener.unregisterListener(serviceChangeListener);
        // if no listener are registered anymore the subfolder watch dog handler can be unregistered
        if (serviceJsonChangePreparationListener.getListeners().isEmpty()) {
            serviceJsonFilesWatchdogHandler.unregisterListener();
        }
    }

    @Override
    public void registerEventTypeChangeListener(final String eventTypeName,
            final EventTypeChangeListener eventTypeListener) throws PersistedConfigurationException {
        // Logs the event type and listener only when debug is enabled.
        if (DEBUG_ENABLED) {
            log.debug("registerEventTypeChangeListener eventTypeName : {}  eventTypeListener : {} ",
                    eventTypeName, eventTypeListener);
        }
        // Both arguments are checked before any listener state changes.
        Assert.notNull(eventTypeName, "eventTypeName");
        Assert.notNull(eventTypeListener, "eventTypeListener");

        // The same listener goes into both the service-groups and the event types listener, so a
        // change to either file reaches it for that event type.
        serviceGroupWatchdogListener.addListener(eventTypeName, eventTypeListener);
        eventTypesAssignmentsListener.addListener(eventTypeName, eventTypeListener);
        // Attaches both listeners to their file handlers; a WatchdogException is logged and
        // rethrown wrapped, and the handlers are then not added.
        try {
            eventTypeServiceGroupWatchdogHandler.registerListener(serviceGroupWatchdogListener);

            eventTypesAssignmentsFileWatchdogHandler.registerListener(eventTypesAssignmentsListener);
        } catch (WatchdogException e) {
            log.error(Messages.getMessage("DEVDERCE0094", "registerEventTypeChangeListener"), e);
            throw new PersistedConfigurationException(e);
        }
        // add the handlers to the RunWatchdog
        runWatchdog.add(eventTypeServiceGroupWatchdogHandler, eventTypesAssignmentsFileWatchdogHandler);
    }


    /**
     * Unregisters the given event type listener.
     *
     * @param eventTypeName the event type related to the change listener.
     * @param eventTypeListener the event type listener itself.
     */
    @Override
    public void unregisterEventTypeChangeListener(final String eventTypeName,
            final EventTypeChangeListener eventTypeListener) {
        // Logs the event type and listener only when debug is enabled.
        if (DEBUG_ENABLED) {
            log.debug(
                    "unregisterEventTypeChangeListener eventTypeName : {}  eventTypeListener : {} ",
                    eventTypeName, eventTypeListener);
        }
        // Both arguments are checked before any listener is removed.
        Assert.notNull(eventTypeName, "eventTypeName");
        Assert.notNull(eventTypeListener, "eventTypeListener");

        // remove the listener from the eventTypesAssignmentsListener
        eventTypesAssignmentsListener.removeListener(eventTypeName, eventTypeListener);

        // when the eventTypesAssignmentsListener is empty the watch handler can be unregistered
        if (eventTypesAssignmentsListener.getListeners().isEmpty()) {
            // the eventypesAssignment watchdog handler can be unregistered
            eventTypesAssignmentsFileWatchdogHandler.unregisterListener();
        }

        // remove the listener from the ServiceGroupWatchdogListener
        serviceGroupWatchdogListener.removeListener(eventTypeName, eventTypeListener);

        // when the serviceGroupWatchdogListener is empty the watch handler can be unregistered
        if (serviceGroupWatchdogListener.getListeners().isEmpty()) {
            // the service group watchdog handler can be unregistered
            eventTypeServiceGroupWatchdogHandler.unregisterListener();
        }
        // Each file handler's listener is detached independently, once its own listener set is
        // empty.
        if (DEBUG_ENABLED) {
            log.debug("Event type listener for event type {} unregistered!", eventTypeName);
        }
    }


    @Override
    public void registerRuntimeConfigurationListener(final RuntimeConfigurationListener listener)
            throws PersistedConfigurationException {
        // The listener is added before the handler registration below, which may still throw.
        runtimeConfigurationWatchDogListener.addListener(listener);
        if (DEBUG_ENABLED) {
            log.debug("registerRuntimeConfigurationListener listener : {} ", listener);
        }
        try {
            // add the listener to the file watch handler
            runtimeConfigurationFileWatchdogHandler
                    .registerListener(runtimeConfigurationWatchDogListener);
        } catch (WatchdogException e) {
            // A WatchdogException is logged with DEVDERCE0094 and rethrown wrapped, before the
            // handler is added to runWatchdog.
            log.error(Messages.getMessage("DEVDERCE0094", "registerRuntimeConfigurationListener"), e);
            throw new PersistedConfigurationException(e);
        }
        // add the handler to the watch dog
        runWatchdog.add(runtimeConfigurationFileWatchdogHandler);
        if (DEBUG_ENABLED) {
            // Debug-only: waits for the watchdog thread to start and logs the result, so this wait
            // never happens when debug is off.
            boolean waitUntilThreadIsStarted = runWatchdog.waitUntilThreadIsStarted(10);
            log.debug(
                    "registerRuntimeConfigurationListener runWatchdog : {}   runWatchdog started : {}   runtimeConfigurationFileWatchdogHandler : {} ",
                    runWatchdog, waitUntilThreadIsStarted, runtimeConfigurationFileWatchdogHandler);

            // Logs every handler under each watch key the watchdog holds.
            for (Map.Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry : runWatchdog.getWatchKeyMap()
                    .entrySet()) {
                List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
                for (WatchdogHandler watchdogHandler : watchdogHandlerList) {
                    log.debug("runwatchdog watchdogHandler : {}   watchkey : {} ", watchdogHandler,
                            watchKeyEntry.getKey());
                }
            }
        }
    }


    @Override
    public void unregisterRuntimeConfigurationListener(final RuntimeConfigurationListener listener) {
        if (DEBUG_ENABLED) {
            log.debug("Unregister Runtime Configuration change listener... {}", listener);
        }
        // Removes the listener; the file handler keeps watching while other runtime listeners
        // remain.
        runtimeConfigurationWatchDogListener.removeListener(listener);

        // When no runtime listener remains, the handler's listener is detached; the handler stays
        // added to runWatchdog.
        if (runtimeConfigurationWatchDogListener.getListeners().isEmpty()) {
            // unregister the listener from the file watch handler
            runtimeConfigurationFileWatchdogHandler.unregisterListener();
        }
        if (DEBUG_ENABLED) {
            log.debug("Runtime Configuration change listener unregistered!");
        }
    }

    /**
     * Exposes the shared runtime configuration listener that holds every registered
     * RuntimeConfigurationListener.
     */
    public RuntimeConfigurationWatchdogListener getRuntimeConfigurationWatchDogListener() {
        return runtimeConfigurationWatchDogListener;
    }

    /**
     * Exposes the single watchdog that the register methods add handlers to.
     */
    public RunWatchdog getRunWatchdog() {
        return runWatchdog;
    }

}
