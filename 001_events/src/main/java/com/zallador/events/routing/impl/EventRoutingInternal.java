package com.zallador.events.routing.impl;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingStoppedException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.ip.durable.DurableIpSubscriptionsManager;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsManager;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Defines additional functionality for accessing EventRouting internals.
 */
public interface EventRoutingInternal {

    /**
     * Parameter name by which the automatically calculated value for typed batch size is registered in EventTypeSettings.
     */
    String PARAM_SYNC_SIZE                  = "syncBatchSize";

    /**
     * Parameter name by which the in-memory cache capacity is registered in EventTypeSettings.
     */
    String PARAM_INM_CAP                    = "inMemoryCapacity";

    /**
     * Parameter name by which the on-disk storage capacity is registered in EventTypeSettings.
     */
    String PARAM_DISK_CAP                   = "onDiskCapacity";

    /**
     * Parameter name by which the enable reliability flag is registered in EventTypeSettings.
     */
    String PARAM_RELIABILITY                = "reliable";

    /**
     * Parameter name by which the retention setting is registered in EventTypeSettings.
     */
    String PARAM_KEEP_DEST_EVENTS           = "keepDestEvents";

    /**
     * Parameter name under which the reliable IP storage readers setting is registered in
     * EventTypeSettings.
     */
    String PARAM_RELIABLE_IP_STORAGE_READERS = "reliableIpStorageReaders";

    /**
     * Parameter name for the sync timeout. The runtime configuration listener puts the long from
     * getSyncTimeout under it.
     */
    String PARAM_SYNC_TIMEOUT   = "syncTimeout";

    String OPERATION_TRY_EMIT   = "tryEmit";

    String OPERATION_EMIT       = "emit";

    /**
     * Read once when the interface is initialized. Only a case-insensitive "true" enables JMX; a
     * missing property or any other value disables it. Later changes to the property have no
     * effect.
     */
    boolean JMX_ENABLED         = "true".equalsIgnoreCase(System.getProperty("com.zallador.events.routing.enable.jmx", "false"));

    static boolean isJmxEnabled() {
        return JMX_ENABLED;
    }

    /**
     * May fail on configuration lookup as well as on routing problems, so callers handle both
     * exception types.
     */
    Service getService(String serviceName) throws PersistedConfigurationException, EventRoutingException;

    /**
     * Called on service deletion, and between stopping and restarting the routes of a changed
     * service.
     */
    void removeService(String serviceName) throws Exception;

    /**
     * Managed local event type infrastructures.
     *
     * @return internal map with {@link EventTypeInfrastructure} per event types, which are relevant to this node
     */
    ConcurrentMap<String, EventTypeInfrastructure> getEventTypeInfrastructures();

    /**
     * Gets {@link TypeRepository} containing the locally known event type information.
     * @return instance of {@link TypeRepository}
     */
    TypeRepository getTypeRepository();

    /**
     * Gets {@link PersistedConfiguration} of this EventRouting
     *
     * @return instance of {@link PersistedConfiguration}
     */
    PersistedConfiguration getPersistedConfiguration();

    /**
     * The service change listener resets every observer here for the changed service name.
     */
    Set<SendingObserverWrapper> getObservers();

    void removeObserver(SendingObserverWrapper sendingObserverWrapper);

    /**
     * Throws an {@link com.zallador.events.routing.EventRoutingStoppedException} exception, if the transport layer has been already stopped for `operation`.
     */
    void checkState(String operation)
            throws EventRoutingStoppedException;

    IpChannel getIpChannel(String streamId, SubscriberInfo subscriberInfo)
            throws EventRoutingException;

    DurableIpSubscriptionsManager getDurableIpSubscriptionsManager();

    InactiveSubscriptionsManager getInactiveSubscriptionsManager();

    Object getServiceConfiguration(String serviceName)
            throws PersistedConfigurationException;

    Class<?> getServiceConfigurationClass(String service, String confParamName)
            throws EventRoutingException, PersistedConfigurationException;
}
