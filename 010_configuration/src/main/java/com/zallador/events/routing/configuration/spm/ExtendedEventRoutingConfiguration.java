package com.zallador.events.routing.configuration.spm;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.EventTypesValidator;
import com.zallador.events.routing.configuration.validation.KeystoreValidator;
import com.zallador.events.routing.configuration.validation.RuntimeValidator;
import com.zallador.events.routing.configuration.validation.ServiceGroupValidator;
import com.zallador.events.routing.configuration.validation.ServiceValidator;
import com.zallador.events.routing.configuration.validation.TruststoreValidator;

import java.util.Collection;
import java.util.Map;

/**
 * A configuration of the Event Routing component that additionally provides access to the validators and to bulk save methods.
 */
public interface ExtendedEventRoutingConfiguration extends EventRoutingConfiguration {

	/**
	 * Returns all event type-specific settings.
	 * 
	 * @return all event type-specific settings (keyed by the name of the event type)
	 * @throws EventRoutingConfigurationException
	 */
	public Map<String, EffectiveEventTypeSettings> getAllEffectiveEventTypeSettings() throws EventRoutingConfigurationException;

	/**
	 * Sets the given event type-specific settings.<br>
	 * Those event types, for which no settings are provided will get their settings set to the defaults.
	 * 
	 * @param allEventTypeSettings
	 *            the settings for all event types (keyed by the name of the event type)
	 * @return a Collection of ValidationMessages describing problems found with the given settings; empty if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
	public Collection<ValidationMessage> saveAllEventTypeSettings(final Map<String, EventTypeSettings> allEventTypeSettings) throws EventRoutingConfigurationException;

	/**
	 * Replaces the {@link ServiceGroup}s in the {@link PersistedConfiguration} with the given ServiceGroups and sets their Service assignments.<br>
	 * ServiceGroups from the configuration that have no definition in the given groups will be deleted.<br>
	 * If the set of ServiceGroups in the {@link PersistedConfiguration} is to remain unchanged, the argument list should contain all existing
	 * ServiceGroups.
	 * 
	 * @param serviceGroup
	 *            one or more ServiceGroups with refreshed Service assignments
	 * @return a Collection of ValidationMessages describing problems found with the given ServiceGroups; empty if no problems were found
	 * @throws EventRoutingConfigurationException
	 */
    public Collection<ValidationMessage> saveAllServiceGroups(final ServiceGroup... serviceGroup) throws EventRoutingConfigurationException;

	/**
	 * The validators below return an empty Collection when nothing is wrong, so callers test for
	 * emptiness, not null. This one also has validateTypesForAllGroups, which takes the same
	 * ServiceGroup varargs as saveAllServiceGroups.
	 */
	public ServiceGroupValidator getServiceGroupValidator();

	public ServiceValidator getServiceValidator();

	/**
	 * Its runtime check can report problems caused by shared data already in storage, not only by
	 * this configuration. Such problems persist until that data is deleted.
	 */
	public RuntimeValidator getRuntimeValidator();

	public EventTypesValidator getEventTypesValidator();

	/**
	 * Truststore and Keystore validators each cover three cases: new, replacing an existing one,
	 * and deletion.
	 */
	public TruststoreValidator getTruststoreValidator();

	public KeystoreValidator getKeystoreValidator();
}
