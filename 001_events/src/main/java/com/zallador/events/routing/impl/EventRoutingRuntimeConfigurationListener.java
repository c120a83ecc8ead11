/*
 * Pushes a changed global runtime configuration into every event type infrastructure that the
 * event routing currently manages. For each infrastructure it looks up the persisted settings for
 * that event type. When there are none, the new runtime defaults are gathered into a property map
 * and applied as IP storage capacities. Otherwise the persisted settings for that type are
 * re-applied. A failure to read persisted settings is logged and skips only that event type.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfigurationListener;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EventRoutingRuntimeConfigurationListener implements RuntimeConfigurationListener {

    private static final Logger log = LoggerFactory.getLogger(EventRoutingRuntimeConfigurationListener.class);

    private final EventRoutingInternal eventRouting;

    EventRoutingRuntimeConfigurationListener(
            EventRoutingInternal eventRouting) {
        this.eventRouting = eventRouting;
    }

    @Override
    public void onConfigurationChanged(
            RuntimeConfiguration newRuntimeConfig, RuntimeConfiguration oldConfiguration) {
        if (log.isDebugEnabled()) {
            log.debug("[start] onConfigurationChanged");
        }
        // This is the live concurrent map, and its iteration is weakly consistent, so event types
        // added or removed during the loop may or may not be visited.
        Map<String, EventTypeInfrastructure> allEtis = eventRouting.getEventTypeInfrastructures();

        for (Map.Entry<String, EventTypeInfrastructure> entry : allEtis.entrySet()) {
            EventTypeInfrastructure eti = entry.getValue();
            String eventType = eti.getEventTypeName();

            try {
                // get eventType specific settings
                EventTypeSettings etSettings = eventRouting.getPersistedConfiguration().getEventTypes()
                        .getEventTypeSettings(eventType);

                // The settings lookup runs before locking, so the lock covers only applying the
                // values; the finally block releases it even if an update throws.
                eti.lock();
                try {
                    if (etSettings == null) {
                        // push new runtime configuration settings as the defaults for the event type
                        Map<String, Object> properties = new HashMap<>();
                        // Keys are the EventRoutingInternal parameter constants and values are
                        // longs. For example, an on-disk default of 1000 is stored as
                        // PARAM_DISK_CAP mapped to 1000L.
                        long onDiskCapacity = newRuntimeConfig.getDefaultOnDiskCapacityAsLong();
                        properties.put(EventRoutingInternal.PARAM_DISK_CAP, onDiskCapacity);
                        long inMemoryCapacity = newRuntimeConfig.getDefaultInMemoryCapacityAsLong();
                        properties.put(EventRoutingInternal.PARAM_INM_CAP, inMemoryCapacity);
                        long syncBatchTimeout = newRuntimeConfig.getSyncTimeout();
                        properties.put(EventRoutingInternal.PARAM_SYNC_TIMEOUT, syncBatchTimeout);
                        long syncBatchSize = newRuntimeConfig.getSyncBatchSize();
                        properties.put(EventRoutingInternal.PARAM_SYNC_SIZE, syncBatchSize);

                        if (log.isDebugEnabled()) {
                            log.debug("Pushing new global runtime settings {} to event type {} ...", properties, entry.getKey());
                        }

                        eti.updateIpStorageCapacities(properties);
                    } else {
                        // push new runtime configuration settings for the event type
                        eti.updateEventTypeCapacities(etSettings, null);
                    }
                } finally {
                    eti.unlock();
                }

            } catch (PersistedConfigurationException e) {
                // Only PersistedConfigurationException is caught, and the loop then continues with
                // the next event type.
                log.error(Messages.getMessage("DEVDERE0031", eventType), e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] onConfigurationChanged");
        }
    }
}
