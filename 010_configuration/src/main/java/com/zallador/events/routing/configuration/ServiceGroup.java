package com.zallador.events.routing.configuration;

import java.util.List;

/**
 * <p>
 * A combination of 1 source and multiple destination adapters for handling events of certain event types. If more than
 * one adapter of the same type is to be used define two adapters in the service group.
 * </p><p>
 * Source adapters are used as producers for pushing (or sending) events to all assigned destination adapter.
 * </p><p>
 * Examples:
 * <ul> 
 * <li> You could configure the RWI insrument to be a source or destination adapter</li>
 * <li> You could configure the RWI insrument to be a source that multiple adapters request data from 
 * (you need to not use the onDisk/In-Memory capacity i.e. using "0KB")</li>
 * </ul>
 * </p>
 * <p>
 * Event types can be assigned to a service group as well. A Service Group requires no event types to be assigned to the 
 * service to be valid. However, the source instrument has to be in exactly 1 service group to startup successfully; for 
 * the In-Process instrument you need at least one service group with In-Process defined as a source to have the runtime 
 * state as "Active".
 *</p>
 *
 */
public interface ServiceGroup {

    public void setDescription(String description);
    public String getDescription();

    public String getName();

    /**
     * Each service appears once per group with one usage; to use two adapters of the same type,
     * define two services.
     */
    public void addService(String serviceName, ServiceUsage usage);


    public void removeService(String serviceName);

    public List<String> listServiceNames();

    public List<ServiceEntry> listServices();

    public ServiceEntry getService(String serviceName);

    /**
     * A group is valid with no event types assigned.
     */
    public void addEventType(String eventType);

    public void removeEventType(String eventType);

    public List<String> listEventTypes();

    /**
     * Set per group: YES passes events through the source's store before the destinations to keep
     * a strict order across destinations.
     */
    public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueue();

    public void setUseLocalStoreAndForwardQueue(UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueue);

}
