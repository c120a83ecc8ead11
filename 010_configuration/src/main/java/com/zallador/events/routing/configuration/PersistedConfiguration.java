package com.zallador.events.routing.configuration;

import java.nio.file.Path;
import java.util.List;

/**
 * <p>
 * The PersistedConfiguration interface is a combination interface for the EventTypes Settings of a certain configuration
 * containing all EventTypeSettings. You can obtain an implementation of this interface with the
 * PersistedConfigurationFactory. This interface provides type-handling (EventTypes, ServiceGroups,...),
 * sub-binding instances (EventTypes with EventTypeSettings,...) and some helping methods.
 *</p>
 *  <p>
 * At the points where a persisted configuration object is used all changes in this object will take affect immediately.
 * Meaning that e.g. when a configuration value is changed in the runtime configuration all the engines which make use
 * of this value will be notified.
 * </p>
 *
 */
public interface PersistedConfiguration {

	/**
	 * Name of the default service group; per EventRoutingConfiguration it can be neither modified
	 * nor removed.
	 */
	public static final String DEFAULT_SERVICE_GROUP_NAME = "Default";
	/**
	 * Service name of the In-Process service; ServiceEntry.isInProcess marks entries for it.
	 */
	public static final String IP_SERVICE_NAME = "In-Process";
	/**
	 * A relative path with '/' separators. It shares its name but not its value with
	 * RuntimeConfiguration.DEFAULT_STORAGE_LOCATION, which is the marker string 'Default', so the
	 * two constants are not interchangeable.
	 */
	public static final String DEFAULT_STORAGE_LOCATION="DigitalEventServices/runtime/storage";
	
	// start of eventType handling

	/**
	 * <p>
	 * Gets the stored event types object. It can be changed and stored later with saveEventTypes(). <br/>
	 * If the event types object for the configuration not saved yet or does not exist an empty object will
	 * be created on demand.
	 *</p>
	 *  <p>
	 * @return returns the event types object for the configuration.
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 *  <p>
	 * @see #saveEventTypes()
	 *</p>
	 */
	public EventTypes getEventTypes() throws PersistedConfigurationException;

	/**
	 * <p>
	 * Stores the in memory state of the EventTypes object. Might throw an exception if the underlying storage
	 * cannot be written.
	 *</p>
	 *  <p>
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
        void saveEventTypes() throws PersistedConfigurationException;

	/**
	 * <p>
	 * Checks if an instance of EventTypes exists in backing source of truth.
	 *</p>
	 *  <p>
	 * @return exists boolean
	 *</p>
	 */
	boolean isEventTypesStored();

	// end of eventType handling

	// start of service handling

	/**
	 * <p>
	 * Stores a service object.
	 *</p>
	 *  <p>
	 * @param name the name of the service object to save
	 * @param type the type name of the service object under which the entry is stored
	 * @param service the service object to save
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public void saveService(String name, String type, Object service) throws PersistedConfigurationException;

	/**
	 * <p>
	 * Remove services. If the specified service is not configured returns false.
	 *</p>
	 * <p>
	 * @param name - name of the service to be removed.
	 * @return true if the adapter was deleted, false if the adapter did not exist.
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public boolean deleteService(String name) throws PersistedConfigurationException;

	/**
	 * <p>
	 * lists the names of all adapters
	 *</p>
	 *  <p>
	 * @return the list of names of the configured adapters.
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public List<String> listServiceNames() throws PersistedConfigurationException;

	/**
	 * <p>
	 * lists the names of all adapters belonging to a group, sorted by name
	 *</p>
	 *  <p>
	 * @return the list of names of the all adapters, which belong to the group sorted by name
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public List<String> listServiceNames(String type) throws PersistedConfigurationException;

	/**
	 * <p>
	 * gets the stored service object with the given service id.
	 *</p>
	 *  <p>
	 * @param name the name of the service object.
	 * @param type the class type of the service object
	 * @return the service object with the given name and the given class type
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public Object getService(String name, Class<?> type) throws PersistedConfigurationException;

	/**
	 * Returns the service type name (serialization friendly) of the stored service configuration.
	 * 
	 * @param name
	 * @return service type string name
	 * @throws PersistedConfigurationException - if the service did not exist
	 */
	public String getServiceTypeName(String name) throws PersistedConfigurationException;

	/**
	 * <p>
	 * Factory method for creating new service groups. The object can then be stored with saveServiceGroups().
	 *</p>
	 *  <p>
	 * @see #getServiceGroups()
	 * @see #saveServiceGroups()
	 *</p>
	 */
	public ServiceGroup createServiceGroup(String name);

	/**
	 * <p>
	 * Gets the service groups object. It can be changed and stored later with saveServiceGroups().
	 *</p>
	 * <p>
	 * @return service group object containing the stored service groups
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public ServiceGroups getServiceGroups() throws PersistedConfigurationException;

	/**
	 * <p>
	 * Stores the in memory state of the service groups object. Might throw an exception if the underlying storage
	 * cannot be written.
	 *</p>
	 * <p>
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public void saveServiceGroups() throws PersistedConfigurationException;

	/**
	 * Returns the source service entry for an event type from the persisted configuration. In this method the event 
	 * type settings are retrieved from the persisted configuration and *not* from DES.
	 * 
	 * @param eventTypeName name of the event type that is used to find the configuration
	 * @return source service entry for given event type
	 * @throws IllegalStateException if the event type has not been configured yet
	 * @throws PersistedConfigurationException if the configuration could not be retrieved properly
	 */
	public ServiceEntry getSourceService(String eventTypeName) throws PersistedConfigurationException;

	/**
	 * Returns the destination service entries for an event type from the persisted configuration. In this method the 
	 * event type settings are retrieved from the persisted configuration and *not* from DES.
	 * 
	 * @param eventTypeName name of the event type that is used to find the configuration
	 * @return list of destination service entries for the event type
	 * @throws IllegalStateException if the event type has not been configured yet
	 * @throws PersistedConfigurationException if the configuration could not be retrieved properly
	 */
	public List<ServiceEntry> getDestinationServices(String eventTypeName) throws PersistedConfigurationException;

	// end of service handling

	// start of RuntimeConfiguration handling

	/**
	 * <p>
	 * Gets the runtime configuration. If the runtime configuration is not saved yet or does not exist an empty object
	 * will be created on demand.
	 *</p>
	 *  <p>
	 * @return returns the runtime configuration
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public RuntimeConfiguration getRuntimeConfiguration() throws PersistedConfigurationException;

	/**
	 * <p>
	 * Stores the in memory state of the runtime configuration. Might throw an exception if the underlying storage cannot
	 * be written.
	 *</p>
	 *  <p>
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
	public void saveRuntimeConfiguration() throws PersistedConfigurationException;

	/**
	 * <p>
	 * Checks if a instance of RuntimeConfiguration exist in underlying source of truth.
	 *</p>
	 *  <p>
	 * @return returns if a instance of RuntimeConfiguration is stored
	 *</p>
	 */
	boolean isRuntimeConfigurationStored();

	/**
	 * <p>
	 * Register a runtime configuration listener which is notified each time the runtime configuration is changed. To
	 * store a runtime configuration just call the saveRuntimeConfiguration() method.
	 * @throws PersistedConfigurationException in case of an error<br/>
	 * @see #saveRuntimeConfiguration()
	 *</p>
	 */
	public void registerRuntimeConfigurationListener(RuntimeConfigurationListener listener) throws PersistedConfigurationException;

   /**
    * Unregister a runtime configuration listener.
    * <p>
    * @see #registerRuntimeConfigurationListener(RuntimeConfigurationListener)
    */
   public void unregisterRuntimeConfigurationListener(RuntimeConfigurationListener listener);

	/**
	 * Add a EventTypeChangeListener.
	 * 
	 * @param eventType the eventType to listen on
	 * @param l the EventTypeChangeListener. It notifies when the event type or its configuration is updated
	 */
	void registerEventTypeChangeListener (String eventType, EventTypeChangeListener l) throws PersistedConfigurationException;
	
	/**
	 * Unregister a EventTypeChangeListener.
	 * 
	 * @param eventType the eventType to listen on
	 * @param l the EventTypeChangeListener. It notifies when the event type or its configuration is updated
	 */
	void unregisterEventTypeChangeListener (String eventType, EventTypeChangeListener l);

	/**
	 * Add a ServiceChangeListener.
	 * 
	 * @param l the ServiceChangeListener. It notifies when the adapter configuration is changed
	 */
	void registerServiceChangeListener (ServiceChangeListener l) throws PersistedConfigurationException;

	/**
	 * Unregister a ServiceChangeListener.
	 * 
	 * @param l the ServiceChangeListener. It notifies when the adapter configuration is changed
	 */
	void unregisterServiceChangeListener (ServiceChangeListener l);
		
	/**
	 * Returns the location of the persisted configuration. This can be on the file system or other places.
	 */
	public Path getLocation ();

    /**
     * Keystores are keyed by alias: the getter, the name list and the delete method below all use
     * the alias of the stored keystore.
     */
    public void saveKeystore(Keystore ks) throws PersistedConfigurationException;
    /**
     * Takes the alias, not a file name or path.
     */
    public Keystore getKeystore(String ksAlias) throws PersistedConfigurationException;
    /**
     * Returns aliases only; each keystore has to be loaded with getKeystore.
     */
    public List<String> listKeystoreNames () throws PersistedConfigurationException;
    /**
     * Unlike deleteService, no boolean reports whether the alias existed.
     */
    public void deleteKeystore (String ksAlias) throws PersistedConfigurationException;

    /**
     * Truststore counterpart of the keystore methods above, keyed by alias in the same way.
     */
    public void saveTruststore(Truststore ts) throws
            PersistedConfigurationException;
    /**
     * Retrieves the named truststore.
     */
    public Truststore getTruststore(String tsAlias) throws PersistedConfigurationException;
    /**
     * Returns aliases only; each truststore has to be loaded with getTruststore.
     */
    public List<String> listTruststoreNames () throws PersistedConfigurationException;
    /**
     * Like deleteKeystore, reports nothing on whether the alias existed.
     */
    public void deleteTruststore (String tsAlias) throws PersistedConfigurationException;
}
