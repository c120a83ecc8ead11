package com.zallador.events.routing.configuration.service;

import com.zallador.events.encryption.DesTextEncryptor;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service Type model interface - extend this interface and {@link AbstractServiceType} in order to define a new service type.
 */
public interface ServiceType {
    /**
     * Check if the service type is able to perform reliable delivery.
     * 
     * @return true if service type should process reliable delivery
     */
    public boolean supportsReliable();

    /**
     * Check if the service type supports best effort delivery.
     * 
     * @return true if service type should process best effort delivery
     */
    public boolean supportsBestEffort();

    /**
     * Check if the service type is able to deliver events to external consumers.
     * 
     * @return true if service type should produce external deliveries
     */
    public boolean isExternallyConfigured();

    /**
     * Check if the service type can act as a source for event routing.
     * 
     * @return true if service type can be used to produce events
     */
    public boolean canActAsSource();
    
    /**
     * Lists event formats supported by the consumers that can be used with this
     * service.
     * @return list of event formats
     */
    public List<String> listAcceptedEventFormats();
    
    /**
     * List formats of events produced by the service.
     * @return list of event formats
     */
    public List<String> listEventFormats();

    /**
     * Provides the unique name for the managed service type.
     * 
     * @return name of the service type
     */
    public String getName();

    /**
     * Provides a service type's display name.
     * 
     * @return the display name string of the service type
     */
    public String getDisplayName();

    /**
     * Provides the class used as a representation of the data object for
     * this service configuration.
     * 
     * @return class implemented by managed service configuration
     */
    public Class<?> getServiceConfigurationObjectClass();

    /**
     * Performs the configuration parameter validation.
     * 
     * @param configurationObject
     *            configuration object to be validated
     * @param instanceName
     *            first identifying argument of the validation
     * @param operation
     *            second identifying argument of the validation
     * @return validation messages for particular configuration details
     * @throws RoutingException
     */
    public Collection<ValidationMessage> validateConfigurationValues(
                               Object configurationObject, String instanceName, String operation)
                               throws RoutingException;
    
    /**
     * Performs the configuration parameter validation.
     * 
     * @param configurationObject
     *            configuration object to be validated
     * @param instanceName
     *            first identifying argument of the validation
     * @param operation
     *            second identifying argument of the validation
     * @param deliveryInstances event routing configuration
     * @return validation messages for particular properties
     * @throws RoutingException
     */
    public Collection<ValidationMessage> validateConfigurationValues(
            Object configurationObject, String instanceName, String operation,
            EventRoutingConfiguration deliveryInstances) throws RoutingException;

    /**
     * Provides configuration type data.
     * 
     * @return service type data
     */
    public ConfigurationTypeData getConfigurationTypeData();

    /**
     * Get service name from given dataObject
     * @param service
     * @return service name as string
     */
    public String getServiceName(Object service);

    /**
     * Get service description from given dataObject
     * @param service
     * @return service description as string
     */
    public String getServiceDescription(Object service);

    /**
     * This method provides the list of Names of all service instance properties
     * (used for configuration instance creation/updating).
     * 
     * @return list of configuration properties names
     */
    public List<String> getPropertyNames();

    /**
     * This method provides the list of configuration properties Names which
     * should be shown in configuration instance basic view (in columns defined
     * in configurationInstancesView).
     * 
     * @see com.zallador.events.routing.configuration.service.ServiceType#getWebUiBinding()
     * 
     * @return list of configuration properties names
     */
    public List<String> getInstancesViewColumnNames();

    /**
     * This method is responsible for providing property descriptors used in a
     * WebUI binding file (Service Type UI descriptor). There is a
     * fixed set of allowed options:
     * <ul>
     * <li>PROPERTY_IS_SECURE (property will be marked as password type field).</li>
     * <li>PROPERTY_IS_REQUIRED (property will be marked as mandatory).</li>
     * <li>PROPERTY_DISPLAYNAME (property display name which will be shown in
     * UI).</li>
     * </ul>
     * 
     * @param configurationProperty
     *            property name
     * @return map of property options to values
     */
    public Map<PropertyOption, String> getMetaData(String configurationProperty);

    /**
     * Create string representing a Service Type UI descriptor file (UI binding
     * file).
     * 
     * @return string format of the XML file.
     * @throws RoutingException
     */
    public String getWebUiBinding() throws RoutingException;

    /**
     * This method is responsible for returning the encrypted form of the service
     * implemented by this service type.
     * 
     * @param service the data object that describes the service by containing the
     * service's configuration parameters
     * @return the encrypted form of this service
     * @throws RoutingException
     */
    public Object encrypt(Object service, DesTextEncryptor encryptor) throws RoutingException;

    /**
     * This method is responsible for returning the decrypted form of the service
     * implemented by this service type.
     * 
     * @param service the data object that describes the service by containing the
     * service's configuration parameters
     * @return the decrypted form of this service
     * @throws RoutingException
     */
    public Object decrypt(Object service, DesTextEncryptor encryptor) throws RoutingException;

    /**
     * Notifies the target that a service of specific instance name is being deleted
     * 
     * @param serviceName - instance name of the service being deleted
     * @throws RoutingException
     */
    public void onServiceDelete(String serviceName, DesTextEncryptor decryptor) throws RoutingException;
    
    /**
     * Provides a string representation of the service.
     * 
     * @param service the data object describing the service
     * @return string representing the service
     */
    public String getServiceAsString(Object service);
    
    /**
     * Retrieves configuration objects referenced by the given service. For example, it
     * gives the keystore that is used for SSL by a HTTPS destination. 
     * @param service the data object describing the service
     * @return list of referenced configuration objects or empty list
     */
    public List<ConfigObject> getReferencedConfigObjects(Object service);
    
    /**
     * Checks whether a restart is needed after a service change.
     * @param oldService service configuration before modification
     * @param newService service configuration after modification
     * @return true if a restart is needed, false otherwise
     * @throws RoutingException thrown when an error occurs
     */
    boolean checkRestartRequiredOnServiceChange(Object oldService, Object newService) throws RoutingException;

    /**
     * Categories of additional properties (metadata) about properties.
     */
    public enum PropertyOption {
        /**
         * Property rendered as secured.
         */
        PROPERTY_IS_SECURE,
        /**
         * Property rendered as mandatory.
         */
        PROPERTY_IS_REQUIRED,
        /**
         * Property rendered with custom label instead of the property name.
         */
        PROPERTY_DISPLAYNAME;
    }
}
