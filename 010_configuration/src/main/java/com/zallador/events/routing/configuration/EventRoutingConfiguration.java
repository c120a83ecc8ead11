package com.zallador.events.routing.configuration;

import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.type.repository.RepositoryException;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Event configuration interface providing methods for handling general runtime configuration such as overall storage 
 * settings as well as services for event types and service groups.
 * </p><p>
 * See the documentation of the extending interfaces for further details.
 * <p>
 */
public interface EventRoutingConfiguration {

	/**
	 * Key of the system property under which the encryption configuration location is looked up.
	 */
	String PROP_ENCRYPTION_LOCATION="com.zallador.events.encryption.configuration.location";
	/**
	 * Built with File.separator, so the separator follows the platform:
	 * 'common/DigitalEventServices/security/passman' on Unix and the same with backslashes on
	 * Windows. The path is relative and names no root, so it has to be resolved against some base
	 * directory before use.
	 */
	String ENCRYPTION_LOCATION="common"+File.separator+"DigitalEventServices"+File.separator+"security"+File.separator+"passman";

	/**
	 * <p>
	 * creates a new empty settings object.
	 *</p>
	 *  <p>
	 * @return new EventTypeSettings object
	 *</p>
	 */
	public EventTypeSettings createEventTypeSettings();
	
	/**
	 * <p>
	 * returns the setting for an event type. If no explicit setting for the event type is present the default values
	 * are taken.
	 *</p>
	 * <p>
	 * @param eventType the event type to query the settings
	 * @return the settings for an event type
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public EventTypeSettings getEventTypeSettings(String eventType) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Stores the settings for an event type.
	 *</p>
	 *  <p>
	 * @param eventType the event type to store the settings to
	 * @param settings the settings to store
	 * @return List of errors if any
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public Collection<ValidationMessage> saveEventTypeSettings(String eventType, EventTypeSettings settings) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Remove event type settings. If the specified event type is not configured an error will be thrown.
	 * </p>
	 * <p>
	 * @param eventType the event type to remove the settings of
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public void removeEventTypeSettings(String eventType) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieve a list of all event types for which settings have been configured.
	 *</p>
	 * <p>
	 * @return event types list
	 *</p>
	 */
	public List<String> getEventTypes() throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieve all event type settings. The objects of the response map will be instances of EventTypeSettings.
	 *</p>
	 * <p>
	 * @return all event type settings 
	 *</p>
	 */
	public Map<String,EventTypeSettings> getAllEventTypeSettings() throws EventRoutingConfigurationException;


	/**
	 * <p>
	 * Centralizes methods for saving ServiceGroup, Truststore, Keystore, etc. which all implement
	 * a notion of a Security objects.
	 *</p>
	 * <p>
	 * @param serviceObject can be anything that has name and type defined in it.
	 * @return List of errors if any
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public <T> Collection<ValidationMessage> saveService(T serviceObject) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieves a JSON serialized representation of the specified service 
	 * </p><p>
	 * You probably don't want to use this method if you implement 
	 * AbstractServiceConfigurationOperationsExtension
	 *</p><p>
	 * @param serviceName name of the configured service
	 * @return string representing a target
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public String getServiceAsString(String serviceName) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Deletes a configured service entry identified by service name. Throws the exception if the service is referenced in service group or an event type
	 *</p>
	 * <p>
	 * @param serviceName to be removed from configuration
	 * @return List of error messages, nothing returned if removal OK
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public Collection<ValidationMessage> removeService(String serviceName) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieves the service entry that has the given service name.
	 *</p>
	 *  <p>
	 * @param serviceName the name of the service to retrieve the configuration
	 * @return requested service object
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public Object getService(String serviceName) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieves a map of all services available, maps service name to service instance.
	 *</p>
	 * <p>
	 * @return service instance objects map keyed by service name
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public Map<String,Object> listServices() throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Retrieves a map of all available services that are current of the given type , maps service name to service instance.
	 * </p>
	 * <p>
	 * @return map keyed by service name
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public <T> Map<String, T> listServicesOfType(Class<T> type) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * creates a new empty service group object
	 *</p>
	 *  <p>
	 * @return newly created service group
	 *</p>
	 */
	public ServiceGroup createServiceGroup(String name) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * returns a service group by its unique name.
	 *</p>
	 * <p>
	 * @param name the group name
	 * @return a service group by the given unique name
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public ServiceGroup getServiceGroup(String name) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * returns the default service group.
	 *</p>
	 * <p>
	 * @return the default service group
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public ServiceGroup getDefaultServiceGroup() throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Stores the given service group. Throws Message: "DEVDERCE0262" - Modifying the default service group is not 
	 * allowed.
	 *</p>
	 * <p>
	 * @param serviceGroup to be added/updated
	 * @return List of error messages, nothing returned if saving OK
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public Collection<ValidationMessage> saveServiceGroup(ServiceGroup serviceGroup) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Removes the given service group. Throws Message: "DEVDERCE0263" - Removing the default service group is not
	 * allowed.
	 *</p>
	 * <p>
	 * @param serviceGroupName service group to be removed
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public void removeServiceGroup(String serviceGroupName) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * Returns a list of service groups.
	 *</p>
	 * <p>
	 * @return returns a list of service groups
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public List<ServiceGroup> listServiceGroups() throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * get the runtime configuration object for manipulation.
	 *</p>
	 *  <p>
	 * @return the runtime configuration object
	 * @throws EventRoutingConfigurationException in case of an error
	 *</p>
	 */
	public RuntimeConfiguration getRuntimeConfiguration() throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * saves/updates the given runtime configuration. The runtime configuration has to be constructed by
	 * using EventRoutingConfiguration#getRuntimeConfiguration(). <br/> Note: Configuring the local-storage location 
	 * of DES (using ServerSettings) will not take an affect unless the Event Routing Handler JVM is restarted.
	 * It is not a dynamic setting. Even then, it may not take affect dependent upon the underlying system. 
	 *</p>
	 * <p>
	 * @param runtimeConfiguration runtime configuration to update 
	 * @return List of error messages, nothing returned if saving OK
	 * @throws EventRoutingConfigurationException in case of an error
	 * @see EventRoutingConfiguration#getRuntimeConfiguration
	 *</p>
	 */
	public Collection<ValidationMessage> saveRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) throws EventRoutingConfigurationException;

	/**
	 * <p>
	 * returns a value that indicates which reliability is effective for an individual event type.
	 * In case a reliability setting in EventTypeSettings is set to "followPreference", this method indicates which value 
	 * is actually used for message delivery by combining the value of EventTypeSetting and the onDiskCapacity setting:
	 * If onDiskCapacity is set to zero, In-Process storage is used for local replay and therefore reliability must be
	 * set to "Reliable" to support FollowPreference and all other settings for EventTypeSettings::reliability will be 
	 * ignored.
	 *</p>
	 *  <p>
	 * @param eventType the event type to check.
	 * @return the effective EventTypeReliability
	 * @throws RepositoryException in case of an error
	 * @throws PersistedConfigurationException in case of an error
	 *</p>
	 */
        public EffectiveEventTypeReliability getEffectiveDeliveryQualityOfService(String eventType) throws RepositoryException, PersistedConfigurationException;

    /**
     * Invalid input is reported through the returned validation messages rather than by throwing;
     * as with saveServiceGroup, nothing returned means the save succeeded. The exception is kept
     * for loading and saving errors.
     */
    public Collection<ValidationMessage> saveTruststore( Truststore target ) throws
            EventRoutingConfigurationException;
     
     /**
      * Removes the TrustStore for given target name from local storage.
      * 
      * @param targetName name of the target for the truststore that is to be removed.
      * 
      * @return List of error messages, nothing returned if removal OK
      * @throws EventRoutingConfigurationException loading/saving error
      */
     public Collection<ValidationMessage> removeTruststore( String targetName ) throws EventRoutingConfigurationException;
     
     /**
      * Lists all known truststores.
      * 
      * @return List entries of TrustStore info objects.
      * @throws EventRoutingConfigurationException loading/saving error
      */
     public List<Truststore> listTruststores() throws EventRoutingConfigurationException;
     
     /**
      * Retrieves the named truststore.
      */
     public Truststore getTruststore(String alias) throws EventRoutingConfigurationException;
     
     /**
      * Builds a truststore info object from given information.
      * 
      * @param alias
      * @param description
      * @param path
      * @param password
      * @return new TrustStore object
      */
    public Truststore createTruststore(String alias, String description, Path path, String password);

    /**
     * Keystore counterpart of saveTruststore, with the same return contract. Keystore and
     * Truststore declare the same members but are separate interfaces, so a keystore cannot be
     * saved as a truststore or the other way round. createKeystore takes the password as a plain
     * string and removeKeystore looks the entry up by the same name.
     */
    public Collection<ValidationMessage> saveKeystore( Keystore target ) throws
            EventRoutingConfigurationException;
     
     /**
      * Removes the KeyStore for given target name from local storage.
      * 
      * @param targetName name of the target for the keystore that is to be removed.
      * 
      * @return List of error messages, nothing returned if removal OK
      * @throws EventRoutingConfigurationException loading/saving error
      */
     public Collection<ValidationMessage> removeKeystore( String targetName ) throws EventRoutingConfigurationException;
     
     /**
      * Lists all known keystores.
      * 
      * @return List entries of KeyStore info objects.
      * @throws EventRoutingConfigurationException loading/saving error
      */
     public List<Keystore> listKeystores() throws EventRoutingConfigurationException;
     
     /**
      * Retrieves the named keystore.
      */
     public Keystore getKeystore(String alias) throws EventRoutingConfigurationException;
     
     /**
      * Builds a keystore info object from given information.
      * 
      * @param alias
      * @param description
      * @param path
      * @param password
      * @return new KeyStore object
      */
    public Keystore createKeystore(String alias, String description, Path path, String password);
}
