/*
 * Reads and saves event type settings and service groups on top of the base routing configuration,
 * which supplies the persisted configuration, the repositories and the validators. Reading the
 * effective settings first gives each publishable type from the type repository the runtime
 * default capacities and a reliability derived from its delivery QoS, then overlays the per-type
 * settings stored in the persisted configuration. The save methods go the other way: they validate
 * the incoming settings or groups, put them into the persisted configuration's model and then
 * write it with a single save call. The validator getters return the validator fields this class
 * inherits.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.EventTypeSettings.EventTypeReliability;
import com.zallador.events.routing.configuration.EventTypes;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.spm.EffectiveEventTypeSettings;
import com.zallador.events.routing.configuration.spm.ExtendedEventRoutingConfiguration;
import com.zallador.events.routing.configuration.validation.EventTypesValidator;
import com.zallador.events.routing.configuration.validation.KeystoreValidator;
import com.zallador.events.routing.configuration.validation.RuntimeValidator;
import com.zallador.events.routing.configuration.validation.ServiceGroupValidator;
import com.zallador.events.routing.configuration.validation.ServiceValidator;
import com.zallador.events.routing.configuration.validation.TruststoreValidator;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtendedEventRoutingConfigurationImpl extends EventRoutingConfigurationImpl implements
        ExtendedEventRoutingConfiguration {

    /**
     * Passes the configuration directory to the base class; a failure there surfaces as
     * PersistedConfigurationException from this constructor.
     */
    public ExtendedEventRoutingConfigurationImpl(Path configDir) throws PersistedConfigurationException {
        super(configDir);
    }

    /**
     * Fills every publishable event type from the repository with default values, then overrides them with the
     * event type settings read from the persisted configuration. Fails if no event types are stored.
     */
    @Override
    public Map<String, EffectiveEventTypeSettings> getAllEffectiveEventTypeSettings() throws EventRoutingConfigurationException {

        // Checked before any repository access, so a configuration without stored event types
        // fails with the message keyed DEVDERCE0036 instead of returning repository defaults only.
        if (!getPersistedConfiguration().isEventTypesStored()) {
            throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0036"));
        }

        Map<String, EffectiveEventTypeSettings> eventTypesSettings = new HashMap<String, EffectiveEventTypeSettings>();

        RuntimeConfiguration runtimeConfiguration = null;
        try {
            // A failure reading the runtime configuration is wrapped, so callers only ever see
            // EventRoutingConfigurationException from this method.
            runtimeConfiguration = getPersistedConfiguration().getRuntimeConfiguration();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
        // Read once and used twice: as the starting capacities of every repository type and as the
        // fallback when a stored setting leaves a capacity null.
        String defaultInMemoryCapacity = runtimeConfiguration.getDefaultInMemoryCapacity();
        String defaultOnDiskCapacity = runtimeConfiguration.getDefaultOnDiskCapacity();
        TypeRepository typeRepository;
        try {
            typeRepository = getRepositories().getTypeRepository();

            // First pass: one entry per publishable repository type, built from defaults only, so
            // types without stored settings still appear in the result.
            for (String eventTypeInRepo : typeRepository.getEventTypeNames()) {
                // only publishable shape events
                if (!typeRepository.getEventTypeInfo(eventTypeInRepo).isPublishable()) {
                    continue;
                }
                // A new object per type, so later changes for one type never touch another type's
                // entry.
                EffectiveEventTypeSettings eventTypeSettingDefaults = new EffectiveEventTypeSettingsImpl();
                // eventTypeSettingDefaults contains default values and unspecified values
                eventTypeSettingDefaults.setInMemoryCapacity(defaultInMemoryCapacity);
                eventTypeSettingDefaults.setOnDiskCapacity(defaultOnDiskCapacity);
                // reliability is set to FollowPreference
                eventTypeSettingDefaults.setReliability(EventTypeSettings.EventTypeReliability.FollowPreference);
                // set developer preference
                setEventTypeDeveloperPreferredReliability(eventTypeInRepo, eventTypeSettingDefaults);
                // set effective reliability in eventTypesSettings object
                eventTypeSettingDefaults.setEffectiveReliability(EventTypeReliabilityHelper
                        .convertFrom(eventTypeSettingDefaults.getDeveloperPreferredReliability()));
                // Keyed by type name; the second pass looks entries up by the same name and
                // changes them in place.
                eventTypesSettings.put(eventTypeInRepo, eventTypeSettingDefaults);
            }

            // those effective settings from JSON configuration should matter for each event type,
            // not default ones from above
            List<String> persistedConfigEventTypes = getEventTypes();
            // Second pass: stored settings win over the first-pass values because they modify the
            // same map entry. For example, stored in-memory capacity 500 with no on-disk capacity
            // ends as 500 in memory and the runtime default on disk.
            for (String eventType : persistedConfigEventTypes) {
                // only publishable shape events
                if (!typeRepository.getEventTypeInfo(eventType).isPublishable()) {
                    // The publishability check also runs for names found only in the persisted
                    // configuration, so a stored non-publishable type is left out.
                    continue;
                }
                // get settings specified in the persisted configuration (can be default or unspecified for an event type)
                EventTypeSettings settingsFromConfigFile = getEventTypeSettings(eventType);
                // eventTypeSettings is effective event type settings which should be displayed to a client
                EffectiveEventTypeSettings effectiveSettings = eventTypesSettings.get(eventType);
                // Null only for a name that is stored in the configuration but was not returned by
                // getEventTypeNames in the first pass.
                if (effectiveSettings == null) {
                    // event type is not in repository
                    effectiveSettings = new EffectiveEventTypeSettingsImpl();
                    eventTypesSettings.put(eventType, effectiveSettings);
                    // No developer preference is derived in this branch, so the effective
                    // reliability comes only from the stored reliability value.
                    effectiveSettings.setEffectiveReliability(EventTypeReliabilityHelper.convertFrom(settingsFromConfigFile.getReliability()));
                } else {
                    // set developer preference
                    setEventTypeDeveloperPreferredReliability(eventType, effectiveSettings);
                    // set effective reliability from config
                    setEventTypeEffectiveReliability(settingsFromConfigFile, effectiveSettings);
                }
                // Runs for both branches after the effective reliability is chosen, keeping the
                // configured value apart from the effective one: a stored FollowPreference on a
                // RELIABLE type gives reliability FollowPreference and an effective reliability
                // converted from Reliable.
                setReliabilityToEffectiveEventTypeSettings(effectiveSettings, settingsFromConfigFile.getReliability());

                // persisted configuration
                if (settingsFromConfigFile.getInMemoryCapacity() != null) {
                    // The fallback in the else branch is needed for types added in this pass,
                    // which got no defaults in the first pass.
                    effectiveSettings.setInMemoryCapacity(settingsFromConfigFile.getInMemoryCapacity());
                } else {
                    // use default
                    effectiveSettings.setInMemoryCapacity(defaultInMemoryCapacity);
                }

                if (settingsFromConfigFile.getOnDiskCapacity() != null) {
                    effectiveSettings.setOnDiskCapacity(settingsFromConfigFile.getOnDiskCapacity());
                } else {
                    // use default
                    effectiveSettings.setOnDiskCapacity(defaultOnDiskCapacity);
                }
            }

            // Holds every publishable repository type plus every publishable stored type, each
            // with both capacities and reliability set.
            return eventTypesSettings;
        } catch (RepositoryException e) {
            // Repository failures in either pass are wrapped, so no partial map is returned.
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Applies each entry to the persisted event types model, then writes it once. Entries whose
     * settings count as default remove the stored settings for that type instead of being
     * validated and stored.
     */
    @Override
    public Collection<ValidationMessage> saveAllEventTypeSettings(Map<String, EventTypeSettings> eventTypeSettings)
            throws EventRoutingConfigurationException {
        Collection<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
        PersistedConfiguration persistedConfiguration;
        try {
            persistedConfiguration = getPersistedConfiguration();
            EventTypes eventTypes = persistedConfiguration.getEventTypes();
            for (Map.Entry<String, EventTypeSettings> currentEntry : eventTypeSettings.entrySet()) {
                String currentEventTypeName = currentEntry.getKey();
                EventTypeSettings currentSettings = currentEntry.getValue();
                // check whether suggested event type settings are actually default (no capacities, reliability follows preference)
                if (isEventTypeSettingsDefault(currentSettings)) {
                    // do not add event type settings if they are default
                    // event type is not removed
                    eventTypes.removeEventTypeSettings(currentEventTypeName);
                    continue;
                }

                // Validation messages do not stop the entry from being added; they are collected
                // and returned to the caller for display.
                validationMessages.addAll(eventTypeValidator.validateEventTypeSettings(currentEventTypeName, currentSettings));

                // set new eventType Settings in the persisted configuration
                eventTypes.addEventTypeSettings(currentEventTypeName, currentSettings);
            }
            // One write after all entries, removals included; if an exception is thrown earlier in
            // the loop, this call writes nothing.
            persistedConfiguration.saveEventTypes();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
        return validationMessages;
    }

    /**
     * Validates each group against its stored version if one exists, rejects a repeated name
     * within the arguments, runs a check across all groups, then adds every group to the persisted
     * model and saves once. Validation messages are returned and do not block the save.
     */
    @Override
    public Collection<ValidationMessage> saveAllServiceGroups(ServiceGroup... serviceGroups) throws EventRoutingConfigurationException {

        try {
            PersistedConfiguration pc = getPersistedConfiguration();
            Collection<ValidationMessage> msg = new ArrayList<>();
            Set<String> uniqueServiceGroupNames = new HashSet<>();
            for (ServiceGroup sg : serviceGroups) {
                // A null result marks the group as new, which selects the validation for new
                // groups instead of the comparison with the stored group.
                ServiceGroup oldGroup = getServiceGroup(sg.getName());
                if (oldGroup == null) {
                    msg.addAll(serviceGroupValidator.validateNewServiceGroup(sg));
                } else {
                    msg.addAll(serviceGroupValidator.validateExistingServiceGroup(oldGroup, sg));
                }
                // The repeat is found after the first occurrence was already validated. For groups
                // A, B, A the exception is thrown on the third element, before any group is added
                // to the persisted model.
                if (!uniqueServiceGroupNames.add(sg.getName())) {
                    throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0042", sg.getName()));
                }
            }

            // Runs only after the loop because it takes the whole array at once rather than one
            // group.
            msg.addAll(serviceGroupValidator.validateTypesForAllGroups(serviceGroups));

            ServiceGroups pcGroups = pc.getServiceGroups();
            for (ServiceGroup sg : serviceGroups) {
                pcGroups.addServiceGroup(sg);
            }
            // Reached only when no duplicate name was found; the groups are written together in
            // one save.
            pc.saveServiceGroups();
            return msg;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public ServiceGroupValidator getServiceGroupValidator() {
        return serviceGroupValidator;
    }

    @Override
    public ServiceValidator getServiceValidator() {
        return serviceValidator;
    }

    @Override
    public RuntimeValidator getRuntimeValidator() {
        return runtimeValidator;
    }

    @Override
    public EventTypesValidator getEventTypesValidator() {
        return eventTypeValidator;
    }

    @Override
    public TruststoreValidator getTruststoreValidator() {
        return truststoreValidator;
    }

    @Override
    public KeystoreValidator getKeystoreValidator() {
        return keystoreValidator;
    }

    /**
     * Looks the type up in the repository on every call; only DeliveryQoS RELIABLE gives true, any
     * other QoS gives false.
     */
    private boolean isEventTypeReliable(String eventTypeName) throws RepositoryException {
        TypeRepository typeRepository = getRepositories().getTypeRepository();
        EventTypeInfo typeInfo = typeRepository.getEventTypeInfo(eventTypeName);
        return typeInfo.getDeliveryQoS() == EventTypeInfoLike.DeliveryQoS.RELIABLE;
    }

    private void setEventTypeDeveloperPreferredReliability(String eventTypeName, EffectiveEventTypeSettings effectiveSettings)
            throws RepositoryException {
        // Maps the boolean onto the two preferences: true becomes Reliable, false becomes
        // BestEffort.
        effectiveSettings.setDeveloperPreferredReliability(isEventTypeReliable(eventTypeName) ? EventTypeSettings.EventTypeReliabilityPreference.Reliable
                : EventTypeSettings.EventTypeReliabilityPreference.BestEffort);
    }

    /**
     * Set effective reliability to the effective settings. Reliability is taken from parameter <b>settingsFromConfigFile</b> if available there,
     * if not, then developer preference is set as a reliability.
     */
    private void setEventTypeEffectiveReliability(EventTypeSettings settingsFromConfigFile, EffectiveEventTypeSettings effectiveSettings) {
        EventTypeSettings.EventTypeReliability reliability = settingsFromConfigFile.getReliability();
        // Null and FollowPreference both mean the configuration makes no explicit choice, so the
        // developer preference decides.
        if (reliability == null || reliability == EventTypeSettings.EventTypeReliability.FollowPreference) {
            // set developer preference as a reliability
            effectiveSettings.setEffectiveReliability(EventTypeReliabilityHelper.convertFrom(effectiveSettings.getDeveloperPreferredReliability()));
        } else {
            // set reliability from configuration file
            effectiveSettings.setEffectiveReliability(EventTypeReliabilityHelper.convertFrom(reliability));
        }
    }

    /**
     * If reliabilityFromConfig is  not null, it is set as reliability in effective settings, otherwise FollowPreference is used.
     */
    private void setReliabilityToEffectiveEventTypeSettings(EffectiveEventTypeSettings effectiveSettings,
            EventTypeReliability reliabilityFromConfigFile) {
        effectiveSettings.setReliability(reliabilityFromConfigFile != null ? reliabilityFromConfigFile : EventTypeReliability.FollowPreference);
    }

    /**
     * A null reliability does not count as default here: settings with both capacities null and
     * reliability null are validated and stored rather than removed.
     */
    private boolean isEventTypeSettingsDefault(EventTypeSettings eventTypeSettings) {
        return eventTypeSettings.getInMemoryCapacity() == null && eventTypeSettings.getOnDiskCapacity() == null
                && eventTypeSettings.getReliability() == EventTypeReliability.FollowPreference;
    }

}
