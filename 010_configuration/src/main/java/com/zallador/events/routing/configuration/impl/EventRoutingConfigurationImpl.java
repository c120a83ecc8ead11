/*
 * Exposes the event routing configuration API over a file-based persisted configuration rooted in
 * one directory, covering event type settings, services, service groups, runtime settings,
 * truststores and keystores. Save and delete paths first run a validator built around this same
 * instance, then change the in-memory persisted model and write that section back to disk. Service
 * objects are encrypted before storage and decrypted when listed, using a DES text encryptor keyed
 * by the absolute configuration directory, and store passwords are encrypted under per-alias
 * handles. Checked persistence, routing and encryption failures are mostly rethrown as
 * EventRoutingConfigurationException. A service type provider must be set before any service
 * method runs, and repositories must be set before the delivery QoS lookup.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.encryption.DesTextEncryptor;
import com.zallador.events.encryption.EncryptionException;
import com.zallador.events.encryption.TextEncryptorProvider;
import com.zallador.events.routing.configuration.EffectiveEventTypeReliability;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.EventTypes;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfigurationFactory;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.Truststore;
import com.zallador.events.routing.configuration.impl.validation.EventTypesValidatorImpl;
import com.zallador.events.routing.configuration.impl.validation.KeystoreValidatorImpl;
import com.zallador.events.routing.configuration.impl.validation.RuntimeValidatorImpl;
import com.zallador.events.routing.configuration.impl.validation.ServiceGroupValidatorImpl;
import com.zallador.events.routing.configuration.impl.validation.ServiceValidatorImpl;
import com.zallador.events.routing.configuration.impl.validation.TruststoreValidatorImpl;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ServiceTypeProvider;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.Capacity;
import com.zallador.events.routing.configuration.validation.EventTypesValidator;
import com.zallador.events.routing.configuration.validation.RuntimeValidator;
import com.zallador.events.routing.configuration.validation.ServiceGroupValidator;
import com.zallador.events.routing.configuration.validation.ServiceValidator;
import com.zallador.events.routing.configuration.validation.StorageLocation;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the public configuration API and as the ConfigurationPropertiesProvider handed to
 * every validator, so validators read configuration back through this same object.
 */
public class EventRoutingConfigurationImpl implements EventRoutingConfiguration, ConfigurationPropertiesProvider {
    private static final Logger log = LoggerFactory.getLogger(EventRoutingConfigurationImpl.class);
    /**
     * Passed as the instance id to every service validation made from this class.
     */
    private static final String UNKNOWN_INSTANCE_ID = "";
    /**
     * Passed as the runtime component id to every service validation made from this class,
     * alongside UNKNOWN_INSTANCE_ID.
     */
    private static final String UNKNOWN_RUNTIME_COMPONENT_ID = "";
    /**
     * Joined with a keystore alias to form its encryptor handle, e.g. alias "ks1" gives
     * "des.keystore.ks1", so a keystore never shares a handle with a truststore of the same alias.
     */
    private static final String DES_KEYSTORE_HANDLE_PREFIX = "des.keystore.";
    private static final String DES_TRUSTSTORE_HANDLE_PREFIX = "des.truststore.";
    /**
     * Must be set through setServiceTypeProvider before any service, service type or service
     * listing method runs, because those methods dereference it directly.
     */
    private ServiceTypeProvider serviceTypeProvider;
    /**
     * Filled on the first getServiceTypeMap call from the provider's service types and reused as
     * is afterwards.
     */
    private Map<String, ServiceType> serviceTypeMap;
    /**
     * Created in the constructor; its sections are changed in place and then written with the
     * matching save method, e.g. getEventTypes followed by saveEventTypes.
     */
    private PersistedConfiguration persistedConfiguration;
    /**
     * Field initializers run before the constructor body, so each validator receives this while
     * configDir and persistedConfiguration are still unset; the fields are protected so subclasses
     * can swap validators.
     */
    protected ServiceGroupValidator serviceGroupValidator = new ServiceGroupValidatorImpl(this);
    protected ServiceValidator serviceValidator = new ServiceValidatorImpl(this);
    protected RuntimeValidator runtimeValidator = new RuntimeValidatorImpl(this);
    protected EventTypesValidator eventTypeValidator = new EventTypesValidatorImpl(this);
    protected KeystoreValidatorImpl keystoreValidator = new KeystoreValidatorImpl(this);
    protected TruststoreValidatorImpl truststoreValidator = new TruststoreValidatorImpl(this);
    /**
     * Set through setRepositories and read only through getRepositories, which the delivery QoS
     * lookup relies on.
     */
    private Repositories repositories;
    /**
     * Its absolute form is the handle prefix passed to the text encryptor provider.
     */
    private Path configDir;

    /**
     * Create configuration from scratch.
     *
     * @param configDir folder with the persisted configuration
     * @throws PersistedConfigurationException
     */
    public EventRoutingConfigurationImpl(Path configDir) throws PersistedConfigurationException {
        // Stored before the factory call; if the factory throws PersistedConfigurationException,
        // the constructor fails and no instance exists.
        this.configDir = configDir;
        persistedConfiguration = PersistedConfigurationFactory.createFilePersistedConfiguration(configDir);
    }

    /**
     * Sets the service type provider.
     */
    public void setServiceTypeProvider(ServiceTypeProvider serviceTypeProvider) {
        this.serviceTypeProvider = serviceTypeProvider;
    }

    /**
     * Gets the service type provider.
     */
    public ServiceTypeProvider getServiceTypeProvider() {
        return this.serviceTypeProvider;
    }

    /**
     * Sets the repositories.
     */
    public final void setRepositories(Repositories repositories) {
        this.repositories = repositories;
    }

    /**
     * Fetches the encryptor from TextEncryptorProvider on every call instead of caching it, and
     * wraps EncryptionException as PersistedConfigurationException so callers handle one exception
     * type.
     */
    public DesTextEncryptor getTextEncryptor() throws PersistedConfigurationException {
        try {
            // Using the absolute path means "conf" started from working directory "/work" and
            // "/work/conf" yield the same prefix, and therefore the same encryptor.
            String uniqueHandlePrefix = this.configDir.toAbsolutePath().toString();
            return TextEncryptorProvider.getTextEncryptor(uniqueHandlePrefix);
        } catch (EncryptionException e) {
            throw new PersistedConfigurationException(e);
        }
    }

    /**
     * Creates an EventTypeSettings instance.
     */
    @Override
    public EventTypeSettings createEventTypeSettings() {
        return new EventTypeSettingsImpl();
    }

    /**
     * Saves new or replaces existing settings of an event type.
     *
     * @param settings  event type settings
     * @return list of validation messages
     */
    @Override
    public Collection<ValidationMessage> saveEventTypeSettings(String eventType, EventTypeSettings settings)
            throws EventRoutingConfigurationException {
        try {
            // Validation runs first, so a validator exception stops the save; the returned
            // messages do not block the save and are handed back after the write.
            Collection<ValidationMessage> validationMessages = eventTypeValidator.validateEventTypeSettings(eventType, settings);

            // Adds or replaces the entry for this event type in the in-memory model, then writes
            // the whole event types section.
            persistedConfiguration.getEventTypes().addEventTypeSettings(eventType, settings);
            persistedConfiguration.saveEventTypes();

            return validationMessages;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Removes the settings of an event type.
     */
    @Override
    public void removeEventTypeSettings(String eventType) throws EventRoutingConfigurationException {
        try {
            EventTypes eventTypes = persistedConfiguration.getEventTypes();
            // The section is written only when the removal reports a change, so removing an
            // unknown event type touches nothing on disk.
            if (eventTypes.removeEventTypeSettings(eventType)) {
                persistedConfiguration.saveEventTypes();
            }
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Lists names of configured event types.
     *
     * @return configured event type names
     */
    @Override
    public List<String> getEventTypes() throws EventRoutingConfigurationException {
        try {
            EventTypes eventTypes = persistedConfiguration.getEventTypes();
            // Unlike getAllEventTypeSettings, this does not check isEventTypesStored first.
            return eventTypes.getEventTypes();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Retrieves all event types settings.
     *
     * @return event types settings map
     * @throws EventRoutingConfigurationException
     */
    @Override
    public Map<String, EventTypeSettings> getAllEventTypeSettings() throws EventRoutingConfigurationException {

        // Refuses to read when no event types section has been stored yet, instead of returning an
        // empty map.
        if (!persistedConfiguration.isEventTypesStored()) {
            throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0036"));
        }

        // A HashMap, so the iteration order of the returned settings is unspecified.
        Map<String, EventTypeSettings> eventTypesSettings = new HashMap<String, EventTypeSettings>();

        try {
            EventTypes eventTypes = persistedConfiguration.getEventTypes();
            List<String> eventTypesInConfiguration = eventTypes.getEventTypes();
            for (String eventTypeName : eventTypesInConfiguration) {
                // One lookup per configured name, so the map has exactly the names listed by
                // getEventTypes.
                eventTypesSettings.put(eventTypeName, eventTypes.getEventTypeSettings(eventTypeName));
            }
            return eventTypesSettings;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Gets event type settings
     */
    @Override
    public EventTypeSettings getEventTypeSettings(String eventTypeName) throws EventRoutingConfigurationException {
        try {
            return persistedConfiguration.getEventTypes().getEventTypeSettings(eventTypeName);
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Persists service instance.
     *
     * @param service instance
     */
    @Override
    public <T> Collection<ValidationMessage> saveService(T service) throws EventRoutingConfigurationException {
        Collection<ValidationMessage> messages = Collections.emptyList();
        // The service type is resolved from the object's runtime class; an unrecognized class
        // fails before storage is read.
        ServiceType serviceType = serviceTypeProvider.getServiceTypeForClass(service.getClass());
        if (serviceType == null) {
            throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0037", service.getClass()));
        }
        try {
            String serviceName = serviceType.getServiceName(service);
            // Compares against the names of all service types, so a name absent everywhere counts
            // as a new service.
            List<String> serviceNames = persistedConfiguration.listServiceNames();
            if (!serviceNames.contains(serviceName)) {
                serviceValidator.validateNewService(service, serviceType, UNKNOWN_INSTANCE_ID, UNKNOWN_RUNTIME_COMPONENT_ID);
            } else {
                // A name that exists but not under this service type is rejected, e.g. "db1"
                // stored under type A cannot be saved as a service of type B, which keeps names
                // unique across types.
                List<String> existingServiceNames = persistedConfiguration.listServiceNames(serviceType.getName());
                if (!existingServiceNames.contains(serviceName)) {
                    throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0038", serviceName, serviceType.getName()));
                }
                // Loads the stored object of the same type so the validator can compare the old
                // and new versions.
                Object oldService = persistedConfiguration.getService(serviceName, serviceType.getServiceConfigurationObjectClass());
                serviceValidator.validateExistingService(oldService, service, serviceType, UNKNOWN_INSTANCE_ID, UNKNOWN_RUNTIME_COMPONENT_ID);
            }
            String serviceTypeName = serviceType.getName();
            // Encryption follows validation so validators see the plain values; the object
            // returned by the service type replaces the local reference and is what gets stored.
            service = (T) serviceType.encrypt(service, getTextEncryptor());

            persistedConfiguration.saveService(serviceName, serviceTypeName, service);

            return messages;
        } catch (PersistedConfigurationException | RoutingException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Deletes service if it is not in use.
     *
     * @param serviceName service name
     * @return list of messages
     * @throws EventRoutingConfigurationException
     */
    @Override
    public Collection<ValidationMessage> removeService(String serviceName) throws EventRoutingConfigurationException {
        Collection<ValidationMessage> messages = Collections.emptyList();
        // Locates the service by loading and decrypting every configured service of every type; an
        // unknown name leaves messages empty and returns without error.
        Map<String, Object> services = listServices();
        Object service = services.get(serviceName);
        if (service != null) {
            ServiceType serviceType = serviceTypeProvider.getServiceTypeForClass(service.getClass());
            if (serviceType == null) {
                throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0037", service.getClass()));
            } else {
                try {
                    // Deletion validation comes before the delete so a rejected service stays
                    // stored; the passman cleanup runs after the delete, so a failure there leaves
                    // the service already removed.
                    serviceValidator.validateServiceDeletion(service, serviceType, UNKNOWN_INSTANCE_ID, UNKNOWN_RUNTIME_COMPONENT_ID);
                    persistedConfiguration.deleteService(serviceName);
                    //
                    // remove passman entries associated with the deleted service
                    //
                    serviceType.onServiceDelete(serviceName, getTextEncryptor());
                } catch (PersistedConfigurationException | RoutingException e) {
                    log.debug("", e);
                    throw new EventRoutingConfigurationException(e);
                }
            }
        }
        return messages;
    }

    /**
     * @return service instance or null
     */
    @Override
    public Object getService(String name) throws EventRoutingConfigurationException {
        try {
            // Finds the type name stored for this service, loads all services of that type
            // decrypted, and returns the named one or null when the map lacks it.
            String serviceTypeName = persistedConfiguration.getServiceTypeName(name);
            ServiceType serviceType = serviceTypeProvider.getServiceTypeForName(serviceTypeName);
            Map<String, ?> services = listServicesOfType(serviceType.getServiceConfigurationObjectClass());
            return services.get(name);
        } catch (PersistedConfigurationException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * List configured services.
     */
    @Override
    public Map<String, Object> listServices() throws EventRoutingConfigurationException {
        Map<String, Object> services = new HashMap<String, Object>();
        // Merges per-type maps keyed by service name; saveService refuses a name stored under
        // another type, which keeps keys from colliding here.
        for (ServiceType st : serviceTypeProvider.getServiceTypes()) {
            Map<String, ?> retrievedClassServices = listServicesOfType(st.getServiceConfigurationObjectClass());
            services.putAll(retrievedClassServices);
        }
        return services;
    }

    /**
     * Returns all services of the given class.
     */
    @Override
    public <T> Map<String, T> listServicesOfType(Class<T> clazz) throws EventRoutingConfigurationException {
        Map<String, T> services = new HashMap<String, T>();
        // The class must map to a service type, otherwise the call fails before storage is read.
        ServiceType serviceType = serviceTypeProvider.getServiceTypeForClass(clazz);

        if (serviceType == null) {
            throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0037", clazz));
        }

        try {
            // Each stored service is read, decrypted with the current encryptor and put under its
            // name; any single failure aborts the whole listing.
            List<String> serviceNames = persistedConfiguration.listServiceNames(serviceType.getName());
            for (String serviceName : serviceNames) {
                T service = (T) persistedConfiguration.getService(serviceName, clazz);
                service = (T) serviceType.decrypt(service, getTextEncryptor());
                services.put(serviceName, service);
            }
            return services;
        } catch (PersistedConfigurationException | RoutingException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * get service as string.
     */
    @Override
    public String getServiceAsString(String serviceName) throws EventRoutingConfigurationException {
        Map<String, Object> services = listServices();
        // Falls back to the name itself, so an unknown name "x" returns "x" rather than null.
        String serviceAsString = serviceName;
        Object service = services.get(serviceName);
        if (service != null) {
            ServiceType servicetype = serviceTypeProvider.getServiceTypeForClass(service.getClass());
            // Uses the type of the decrypted object found in listServices to render it.
            serviceAsString = servicetype.getServiceAsString(service);
        }
        return serviceAsString;
    }

    /**
     * Creates a new service group.
     *
     * @return new service group
     */
    @Override
    public ServiceGroup createServiceGroup(String serviceGroupName) throws EventRoutingConfigurationException {
        // "Default" is reserved and compared case-sensitively, so "default" is accepted; the
        // stored default group is reached through getDefaultServiceGroup.
        if ("Default".equals(serviceGroupName)) {
            String errorMessage = Messages.getMessage("DEVDERCE0093", "Default");
            log.debug(errorMessage);
            throw new EventRoutingConfigurationException(errorMessage);
        }
        // Only builds the object; nothing is stored until saveServiceGroup.
        return new ServiceGroupImpl(serviceGroupName);
    }

    /**
     * Returns service group with the given name.
     *
     * @return service group
     */
    @Override
    public ServiceGroup getServiceGroup(String serviceGroupName) throws EventRoutingConfigurationException {
        try {
            return persistedConfiguration.getServiceGroups().getServiceGroup(serviceGroupName);
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Returns the default service group.
     */
    @Override
    public ServiceGroup getDefaultServiceGroup() throws EventRoutingConfigurationException {
        return getServiceGroup("Default");
    }

    /**
     * Creates new or modifies existing service group.
     *
     * @return messages
     */
    @Override
    public Collection<ValidationMessage> saveServiceGroup(ServiceGroup serviceGroup) throws EventRoutingConfigurationException {

        try {
            // Whether a group with this name is already stored decides between new-group and
            // existing-group validation.
            ServiceGroup oldGroup = getServiceGroup(serviceGroup.getName());
            Collection<ValidationMessage> messages = oldGroup == null
                    ? serviceGroupValidator.validateNewServiceGroup(serviceGroup)
                    : serviceGroupValidator.validateExistingServiceGroup(oldGroup, serviceGroup);

            // validate the assigned event types

            Set<String> types = getEventTypesAssignedToOtherGroups(serviceGroup);

            // The set already holds the types of every other non-Default group, so add returns
            // false when another group owns the type or this group lists it twice, e.g. group B
            // listing "orders" already held by group A fails here.
            for (String et : serviceGroup.listEventTypes()) {
                if (!types.add(et)) {
                    throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0040", et));
                }
            }

            // Validation and the conflict check both precede this, so a rejected group leaves the
            // stored groups unchanged; the whole groups section is then written.
            ServiceGroups persistedGroups = persistedConfiguration.getServiceGroups();
            persistedGroups.addServiceGroup(serviceGroup);
            persistedConfiguration.saveServiceGroups();
            return messages;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Deletes service group.
     */
    @Override
    public void removeServiceGroup(String serviceGroupName) throws EventRoutingConfigurationException {
        try {
            // Deletion validation runs only for a stored group; for an absent name the removal and
            // write still run.
            ServiceGroup sg = getServiceGroup(serviceGroupName);
            if (sg != null) {
                serviceGroupValidator.validateDeleteServiceGroup(sg);
            }
            ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();
            serviceGroups.removeServiceGroup(serviceGroupName);
            persistedConfiguration.saveServiceGroups();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Lists service groups.
     *
     * @return list of service groups
     */
    @Override
    public List<ServiceGroup> listServiceGroups() throws EventRoutingConfigurationException {
        try {
            return persistedConfiguration.getServiceGroups().listServiceGroups();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Get runtime-wide configuration data.
     *
     * @return Runtime configuration
     * @throws EventRoutingConfigurationException if runtime configuration has not been saved yet
     */
    @Override
    public RuntimeConfiguration getRuntimeConfiguration() throws EventRoutingConfigurationException {

        // Refuses to return a configuration that was never saved rather than returning defaults.
        if (!persistedConfiguration.isRuntimeConfigurationStored()) {
            throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0041"));
        }

        try {
            return persistedConfiguration.getRuntimeConfiguration();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Saves runtime-wide configuration data.
     */
    @Override
    public Collection<ValidationMessage> saveRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) throws EventRoutingConfigurationException {

        try {
            // The storage location and both capacities are wrapped for the runtime validator,
            // whose messages are returned but never stop the save.
            Path storageLocation = runtimeConfiguration.getStorageLocationPath();
            StorageLocation newStorageLocation = new StorageLocation(storageLocation);
            Collection<ValidationMessage> messages = runtimeValidator.checkRuntimeConfigurationData(
                    newStorageLocation,
                    new Capacity(runtimeConfiguration.getDefaultInMemoryCapacity()),
                    new Capacity(runtimeConfiguration.getDefaultOnDiskCapacity()));

            // Copies five fields onto the persisted runtime object instead of replacing it, so any
            // other properties it holds are kept.
            RuntimeConfiguration persistedRuntimeConfiguration = persistedConfiguration.getRuntimeConfiguration();

            persistedRuntimeConfiguration.setStorageLocationPath(storageLocation);
            persistedRuntimeConfiguration.setDefaultInMemoryCapacity(runtimeConfiguration.getDefaultInMemoryCapacity());
            persistedRuntimeConfiguration.setDefaultOnDiskCapacity(runtimeConfiguration.getDefaultOnDiskCapacity());
            persistedRuntimeConfiguration.setSyncBatchSize(runtimeConfiguration.getSyncBatchSize());
            persistedRuntimeConfiguration.setSyncTimeout(runtimeConfiguration.getSyncTimeout());

            // Writes only the runtime section after all five fields are copied.
            persistedConfiguration.saveRuntimeConfiguration();

            return messages;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * The persisted configuration.
     *
     * @return persisted configuration
     */
    @Override
    public PersistedConfiguration getPersistedConfiguration() {
        return persistedConfiguration;
    }

    /**
     * @return event routing configuration
     */
    @Override
    public EventRoutingConfiguration getEventRoutingConfiguration() {
        // Lets validators reach the full configuration API through the provider interface.
        return this;
    }

    /**
     * Returns the map of service type name to ServiceType instance
     *
     * @return map of ServiceType instances
     */
    @Override
    public Map<String, ServiceType> getServiceTypeMap() {
        // Lazy load.
        if (serviceTypeMap == null) {
            // Keyed by service type name; if two types share a name, the one listed later wins
            // because HashMap.put replaces the value.
            serviceTypeMap = new HashMap<String, ServiceType>();
            for (ServiceType st : this.serviceTypeProvider.getServiceTypes()) {
                serviceTypeMap.put(st.getName(), st);
            }
        }
        return serviceTypeMap;
    }

    /**
     * Returns the repositories object.
     *
     * @return repositories handle
     */
    @Override
    public Repositories getRepositories() {
        return this.repositories;
    }

    /**
     * Collects the event types of every stored group except Default and any group whose name
     * matches one in except; saveServiceGroup passes the group being saved so re-saving it does
     * not clash with its own stored types.
     */
    protected Set<String> getEventTypesAssignedToOtherGroups(final ServiceGroup... except) throws PersistedConfigurationException {

        Set<String> exceptNames = new HashSet<String>();
        for (ServiceGroup sg : except) {
            exceptNames.add(sg.getName());
        }

        Set<String> eventTypes = new HashSet<String>();
        List<ServiceGroup> existingServiceGroups = persistedConfiguration.getServiceGroups().listServiceGroups();
        for (ServiceGroup existingServiceGroup : existingServiceGroups) {
            // Default is matched by exact name, so its stored event types never count as assigned
            // elsewhere.
            if ("Default".equals(existingServiceGroup.getName())) {
                // the default group can have any event type assigned
                continue;
            }
            if (exceptNames.contains(existingServiceGroup.getName())) {
                continue;
            }
            eventTypes.addAll(existingServiceGroup.listEventTypes());
        }

        return eventTypes;
    }

    /**
     * Combines the repository's delivery QoS with user reliability settings: without settings the
     * repository QoS decides; with settings but no repository QoS the setting decides, unless it
     * is FollowPreference; with both, the helper computes the result.
     */
    @Override
    public EffectiveEventTypeReliability getEffectiveDeliveryQualityOfService(String eventType)
            throws RepositoryException, PersistedConfigurationException {

        // Needs repositories to be set; the type info is read before the settings because both
        // branches below use its QoS.
        EventTypeInfoLike eventTypeInfo = getRepositories().getTypeRepository().getEventTypeInfo(eventType);
        EventTypeInfoLike.DeliveryQoS deliveryQoS = eventTypeInfo.getDeliveryQoS();

        EventTypes eventTypes = persistedConfiguration.getEventTypes();
        EventTypeSettings eventTypeSettings = eventTypes.getEventTypeSettings(eventType);

        // Absent settings mean the repository QoS is converted directly, whatever it is.
        if (eventTypeSettings == null) {
            // no reliability settings. deliver according to whatever delivery QoS is specified in the type repository
            return EventTypeReliabilityHelper.convertFrom(eventTypeInfo.getDeliveryQoS());
        }

        // we have user settings about event type reliability

        EventTypeSettings.EventTypeReliability reliability = eventTypeSettings.getReliability();

        // FollowPreference has nothing to follow without a repository QoS, so it is rejected as a
        // repository error rather than guessed.
        if (deliveryQoS == null) {
            // no delivery QoS specified in the type repository
            if (EventTypeSettings.EventTypeReliability.FollowPreference == reliability) {
                throw new RepositoryException(Messages.getMessage("DEVDERCE0058", eventType));
            }
            return EventTypeReliabilityHelper.convertFrom(reliability);
        }

        // Reached only when both a repository QoS and user reliability exist.
        return EventTypeReliabilityHelper.calculateEffectiveEventTypeReliability( //
                eventTypeInfo.getDeliveryQoS(), reliability);
    }

    // ----------------------------------------------------
    // (1) TRUSTSTORE
    // ----------------------------------------------------

    @Override
    public Collection<ValidationMessage> saveTruststore(Truststore truststore) throws EventRoutingConfigurationException {

        // Validates, encrypts the password under the truststore's handle, then stores; storage and
        // encryption failures are wrapped.
        try {

            String alias = truststore.getAlias();

            // getTruststore checks the alias syntax first, so a malformed alias fails before
            // validation, and an existing store comes back with its password decrypted for
            // comparison.
            Truststore oldTruststore = getTruststore(alias);
            Collection<ValidationMessage> messages;
            if (oldTruststore == null) {
                messages = truststoreValidator.validateNewTruststore(truststore);
            }
            else {
                messages = truststoreValidator.validateExistingTruststore(oldTruststore, truststore);
            }

            // Only non-empty passwords are encrypted; the encrypted text is set on the caller's
            // own object, so after saving, that object holds the ciphertext.
            String password = truststore.getPassword();
            if (password != null && !password.isEmpty()) {
                String handle = computeTruststorePassmanHandle(alias);
                truststore.setPassword(getTextEncryptor().encrypt(handle, password));
            }

            persistedConfiguration.saveTruststore(truststore);

            return messages;
        }
        catch (PersistedConfigurationException | EncryptionException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Returns empty messages and does nothing for an unknown name.
     */
    @Override
    public Collection<ValidationMessage> removeTruststore(String name) throws EventRoutingConfigurationException {

        Collection<ValidationMessage> messages = Collections.emptyList();

        Truststore truststore = getTruststore(name);
        if (truststore != null) {
            try {
                // The validator can reject deletion before anything is removed; the passman entry
                // under "des.truststore." plus the name is removed only after the stored
                // truststore is deleted.
                messages = truststoreValidator.validateDeleteTruststore(truststore);
                persistedConfiguration.deleteTruststore(name);
                //
                // remove passman entries associated with the deleted truststore
                //
                getTextEncryptor().delete(computeTruststorePassmanHandle(name));
            }
            catch (PersistedConfigurationException e) {
                log.debug("", e);
                throw new EventRoutingConfigurationException(e);
            }
        }

        return messages;
    }

    /**
     * Each alias is re-read through getTruststore, so every listed store is syntax-checked and has
     * its password decrypted.
     */
    @Override
    public List<Truststore> listTruststores() throws EventRoutingConfigurationException {

        try {
            List<Truststore> result = new ArrayList<>();
            for (String alias : persistedConfiguration.listTruststoreNames()) {
                result.add(getTruststore(alias));
            }
            return result;
        }
        catch (PersistedConfigurationException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Returns null when no truststore is stored under a syntactically valid alias.
     */
    @Override
    public Truststore getTruststore(String alias) throws EventRoutingConfigurationException {
        try {
            // Syntax is checked before any read, so a malformed alias throws even when nothing
            // would be found.
            truststoreValidator.validateNameSyntax(alias);
            Truststore truststore = persistedConfiguration.getTruststore(alias);
            if (truststore != null) {
                String password = truststore.getPassword();
                if (password != null && !password.isEmpty()) {
                    // Decryption takes only the stored text, while encryption in saveTruststore
                    // also takes the handle.
                    truststore.setPassword(getTextEncryptor().decrypt(password));
                }
            }
            return truststore;
        }
        catch (PersistedConfigurationException | EncryptionException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Builds an in-memory truststore only; it is neither validated nor stored until
     * saveTruststore.
     */
    @Override
    public Truststore createTruststore( //
            String name, String description, Path location, String password) {

        return new TruststoreImpl(name, description, location, password);
    }

    /**
     * Gives each truststore alias its own encryptor handle, e.g. "ts1" becomes
     * "des.truststore.ts1"; saveTruststore and removeTruststore must both use it so the cleanup
     * hits the entry that was written.
     */
    private String computeTruststorePassmanHandle(String alias) {
        return DES_TRUSTSTORE_HANDLE_PREFIX + alias;
    }

    // ----------------------------------------------------
    // (2) KEYSTORE
    // ----------------------------------------------------

    private String computeKeystorePassmanHandle(String alias) {
        // Same scheme as the truststore handle with the keystore prefix, e.g. "ks1" becomes
        // "des.keystore.ks1".
        return DES_KEYSTORE_HANDLE_PREFIX + alias;
    }

    /**
     * Follows the same validate, encrypt, store order as saveTruststore, with the keystore
     * validator and the keystore handle.
     */
    @Override
    public Collection<ValidationMessage> saveKeystore(Keystore keystore) throws EventRoutingConfigurationException {

        try {

            String alias = keystore.getAlias();

            // getKeystore validates the alias syntax and returns any existing keystore with its
            // password decrypted, which is what the existing-keystore validation compares against.
            Keystore oldKeystore = getKeystore(alias);
            Collection<ValidationMessage> messages;
            if (oldKeystore == null) {
                messages = keystoreValidator.validateNewKeystore(keystore);
            }
            else {
                messages = keystoreValidator.validateExistingKeystore(oldKeystore, keystore);
            }

            // Empty or null passwords are stored as given; others are replaced on the caller's
            // object by the encrypted text.
            String password = keystore.getPassword();
            if (password != null && !password.isEmpty()) {
                String handle = computeKeystorePassmanHandle(alias);
                keystore.setPassword(getTextEncryptor().encrypt(handle, password));
            }

            persistedConfiguration.saveKeystore(keystore);

            return messages;
        }
        catch (PersistedConfigurationException | EncryptionException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * An unknown name yields empty messages and no change.
     */
    @Override
    public Collection<ValidationMessage> removeKeystore(String name) throws EventRoutingConfigurationException {

        Collection<ValidationMessage> messages = Collections.emptyList();

        Keystore keystore = getKeystore(name);
        if (keystore != null) {
            try {
                // Deletion validation precedes the delete, and the passman entry is removed only
                // after the stored keystore is gone.
                messages = keystoreValidator.validateDeleteKeystore(keystore);
                persistedConfiguration.deleteKeystore(name);
                //
                // remove passman entries associated with the deleted keystore
                //
                getTextEncryptor().delete(computeKeystorePassmanHandle(name));
            }
            catch (PersistedConfigurationException e) {
                log.debug("", e);
                throw new EventRoutingConfigurationException(e);
            }
        }

        return messages;
    }

    /**
     * Every alias goes through getKeystore, so the returned keystores carry decrypted passwords.
     */
    @Override
    public List<Keystore> listKeystores() throws EventRoutingConfigurationException {

        try {
            List<Keystore> result = new ArrayList<>();
            for (String alias : persistedConfiguration.listKeystoreNames()) {
                result.add(getKeystore(alias));
            }
            return result;
        }
        catch (PersistedConfigurationException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Returns null when nothing is stored under a syntactically valid alias.
     */
    @Override
    public Keystore getKeystore(String alias) throws EventRoutingConfigurationException {
        try {
            // A malformed alias throws here before storage is consulted.
            keystoreValidator.validateNameSyntax(alias);
            Keystore keystore = persistedConfiguration.getKeystore(alias);
            if (keystore != null) {
                String password = keystore.getPassword();
                if (password != null && !password.isEmpty()) {
                    // The stored ciphertext is decrypted in place on the loaded keystore object
                    // before it is returned.
                    keystore.setPassword(getTextEncryptor().decrypt(password));
                }
            }
            return keystore;
        }
        catch (PersistedConfigurationException | EncryptionException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Creates a keystore object only; saveKeystore must be called to validate and persist it.
     */
    @Override
    public Keystore createKeystore( //
            String name, String description, Path location, String password) {

        return new KeystoreImpl(name, description, location, password);
    }
}
