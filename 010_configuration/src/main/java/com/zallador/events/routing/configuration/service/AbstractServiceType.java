package com.zallador.events.routing.configuration.service;

import com.zallador.events.encryption.DesTextEncryptor;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.impl.PropertyDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This abstract class is intended to provide default implementation for the
 * methods of {@link ServiceType}. This way only those methods that for the
 * concrete service make sense have to be overridden.
 */
public abstract class AbstractServiceType implements ServiceType {
	/**
	 * Shared by the groupDef and the data view's groupRef, so both must use the same value. Each
	 * property name gets the prefix "serviceGroup-".
	 */
	private static final String SERVICE_GROUP = "serviceGroup";

	/**
	 * Provides default accepted event format list.
	 * 
	 * @return list of supported formats.
	 */
	@Override
	public List<String> listAcceptedEventFormats() {
		// A new mutable list on every call, so a caller can change it without affecting other
		// callers.
		List<String> acceptedEventFormats = new ArrayList<>();
		acceptedEventFormats.add("XML");
		return acceptedEventFormats;
	}

	/**
	 * Provides default outgoing event format list.
	 * 
	 * @return list of supported formats.
	 */
	@Override
	public List<String> listEventFormats() {
		List<String> eventFormats = new ArrayList<>();
		eventFormats.add("XML");
		return eventFormats;
	}

	/**
	 * Provides the default implementation to generate the WebUi XML file, based
	 * on the configuration properties specified in Service Type implementation.
	 */
	@Override
	public String getWebUiBinding() throws RoutingException {
		// Both lists must be non-empty, and the column list is checked first. The data view relies
		// on the column list having at least one entry.
		List<String> instancesViewColumnNames = getInstancesViewColumnNames();
		List<String> propertyNames = getPropertyNames();
		if ((instancesViewColumnNames == null) || instancesViewColumnNames.isEmpty()) {
			throw new RoutingException(Messages.getMessage("DEVDERCE0032"));
		} else {
			if ((propertyNames == null) || propertyNames.isEmpty()) {
				throw new RoutingException(Messages.getMessage("DEVDERCE0002"));
			}
		}

		List<PropertyDefinition> instancesViewColumnList = new ArrayList<PropertyDefinition>();
		String displayName;
		boolean isRequired;
		boolean isSecure;
		PropertyDefinition pd;

		for (String propertyName : instancesViewColumnNames) {
			// getMetaData must return a non-null map. A missing display name becomes an empty
			// label. Required and secure are true only for "true" in any case; null or any other
			// value gives false.
			Map<PropertyOption, String> metaData = getMetaData(propertyName);
			displayName = metaData.get(PropertyOption.PROPERTY_DISPLAYNAME);
			if (displayName == null) {
				displayName = "";
			}
			isRequired = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_REQUIRED));
			isSecure = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_SECURE));
			pd = new PropertyDefinition(propertyName, displayName, isRequired, isSecure);
			instancesViewColumnList.add(pd);
		}

		List<PropertyDefinition> propertyList = new ArrayList<PropertyDefinition>();
		for (String propertyName : propertyNames) {
			Map<PropertyOption, String> metaData = getMetaData(propertyName);
			displayName = metaData.get(PropertyOption.PROPERTY_DISPLAYNAME);
			if (displayName == null) {
				displayName = "";
			}
			isRequired = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_REQUIRED));
			isSecure = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_SECURE));
			pd = new PropertyDefinition(propertyName, displayName, isRequired, isSecure);
			propertyList.add(pd);
		}
		// The column definitions feed both the instances view and the data view, and only
		// propertyList feeds the groupDef.
		return createUiBindingXml(getDisplayName(), propertyList, instancesViewColumnList);
	}

	private String createUiBindingXml(String serviceTypeDisplayName, List<PropertyDefinition> propertyList,
			List<PropertyDefinition> instancesViewColumnList) {
		StringBuilder xml = new StringBuilder(90);
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n<uiBinding>\n")
				.append(createGroupDef(propertyList))
				.append(createConfigurationInstancesView(serviceTypeDisplayName, instancesViewColumnList))
				.append(createConfigurationDataView(serviceTypeDisplayName, instancesViewColumnList))
				.append("</uiBinding>\n");
		return xml.toString();
	}

	private StringBuilder createGroupDef(List<PropertyDefinition> propertyList) {
		StringBuilder xml = new StringBuilder(110);
		xml.append("  <groupDef name='").append(SERVICE_GROUP).append("'>\n");
		String propertyName;
		for (PropertyDefinition pd : propertyList) {
			propertyName = pd.getName();
			// For example, property host, labelled Host, required and not secure, gives <property
			// name='serviceGroup-host' value='#{host}' required='true' label='Host' type='TextBox'
			// />.
			xml.append("    <property name='").append(SERVICE_GROUP).append('-').append(propertyName).append('\'')
					.append(" value='#{").append(propertyName).append("}' required='").append(pd.isRequired())
					.append('\'').append(" label='").append(pd.getDisplayName()).append('\'').append(" type='")
					.append(getBoxName(pd.isSecured())).append("' />\n");
		}
		xml.append("  </groupDef>\n");
		return xml;
	}

	private String getBoxName(boolean isSecured) {
		return isSecured ? "PasswordTextBox" : "TextBox";
	}

	private StringBuilder createConfigurationInstancesView(String serviceTypeDisplayName,
			List<PropertyDefinition> columnList) {
		StringBuilder xml = new StringBuilder(500);
		xml.append(
				"  <configurationInstancesView>\n    <createAction  label='Create'>\n      <actionParameter name='CreateService' configurationDataViewName='ServiceView' label='")
				.append(serviceTypeDisplayName).append("' />\n    </createAction>\n    <deleteAction  label='Delete' />\n");

		for (PropertyDefinition pd : columnList) {
			xml.append("    <column value='#{").append(pd.getName()).append("}' label='").append(pd.getDisplayName())
					.append("' sort='enabled' configurationDataView='enabled' />\n");
		}
		xml.append("  </configurationInstancesView>\n");
		return xml;
	}

	private StringBuilder createConfigurationDataView(String serviceTypeDisplayName,
			List<PropertyDefinition> columnList) {
		// The first column becomes the data view's key. The list cannot be empty here because
		// getWebUiBinding rejects that case.
		PropertyDefinition firstColumn = columnList.get(0);
		StringBuilder xml = new StringBuilder(250);
		xml.append("  <configurationDataView name='ServiceView' columnValue='#{").append(firstColumn.getName())
				.append("}' value='*'>\n    <editAction label='edit' />\n    <group name='serviceGroupName' groupRef='")
				.append(SERVICE_GROUP).append("' label='").append(serviceTypeDisplayName).append("' />\n")
				.append("  </configurationDataView>\n");
		return xml;
	}

	/**
	 * Performs the configuration parameter validation. The default
	 * implementation does not perform any validation but simply
	 * returns an empty list of validation messages
	 * 
	 * @param configurationObject
	 *            configuration object to be validated
	 * @param runtimeComponentId
	 *            id of the runtime component
	 * @param instanceId
	 *            id of the service instance
	 * @return list of validation messages for particular properties
	 * @throws RoutingException
	 */
	@Override
	public Collection<ValidationMessage> validateConfigurationValues(Object configurationObject,
			String runtimeComponentId, String instanceId) throws RoutingException {
		// Collections.emptyList is immutable, so callers must not add messages to the result.
		return Collections.emptyList();
	}

	@Override
	public Collection<ValidationMessage> validateConfigurationValues(Object configurationObject,
			String runtimeComponentId, String instanceId, EventRoutingConfiguration eventRoutingConfiguration)
			throws RoutingException {
		// Ignores the configuration argument, so a subclass that overrides only the three-argument
		// form covers both.
		return validateConfigurationValues(configurationObject, runtimeComponentId, instanceId);
	}

	/**
	 * Translates the password properties into encrypted form. If the given
	 * service contains any decrypted passwords it should be encrypted using the
	 * specified DesTextEncryptor. The default implementation returns the
	 * given object unchanged.
	 * 
	 * @param configurationObject
	 *            this contains configuration parameters
	 * @param textEncryptor
	 *            Text encryptor implementation for encryption
	 * @return service object containing encrypted passwords
	 * @throws RoutingException
	 */
	@Override
	public Object encrypt(Object configurationObject, DesTextEncryptor textEncryptor) throws RoutingException {
		// Returns the very same instance, so the caller's object and the result are one object.
		return configurationObject;
	}

	/**
	 * Translates the password properties into decrypted form. If the given
	 * service contains any encrypted passwords it should be decrypted using the
	 * specified DesTextEncryptor. The default implementation returns the
	 * given object unchanged.
	 * 
	 * @param configurationObject
	 *            this contains configuration parameters
	 * @param textEncryptor
	 *            Text encryptor implementation for decryption
	 * @return service object containing decrypted passwords
	 * @throws RoutingException
	 */
	@Override
	public Object decrypt(Object configurationObject, DesTextEncryptor textEncryptor) throws RoutingException {
		// Returns the very same instance, as encrypt does.
		return configurationObject;
	}

	/**
	 * Provides a string representation of the service. The default
	 * implementation returns the service name.
	 * 
	 * @param service
	 *            the data object describing the service
	 * @return string representing the service
	 */
	@Override
	public String getServiceAsString(Object service) {
		return getServiceName(service);
	}

	/**
	 * Notifies the service type that a service of specific instance name is
	 * being deleted. This gives the service type a chance to clean up any
	 * resources that the service may be using.
	 * 
	 * @param serviceName
	 *            instance name of the service being deleted
	 * @param decryptor
	 *            Text decryptor implementation for decryption
	 * @throws RoutingException
	 */
	@Override
	public void onServiceDelete(String serviceName, DesTextEncryptor decryptor) throws RoutingException {
	}

	@Override
	public List<ConfigObject> getReferencedConfigObjects(Object service) {
		// An empty list means services of this type never block deletion of a truststore.
		return Collections.emptyList();
	}

	@Override
	public boolean checkRestartRequiredOnServiceChange(Object oldService, Object newService) throws RoutingException {
		// By default no service change requires a restart.
		return false;
	}
}
