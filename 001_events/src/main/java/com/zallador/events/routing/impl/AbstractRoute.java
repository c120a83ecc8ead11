package com.zallador.events.routing.impl;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.service.AbstractLifeCycleImpl;
import com.zallador.events.routing.service.Service;

/**
 * Base for routes bound to one destination service. Only the service name is held; the Service is
 * resolved through eventRouting when needed.
 */
public abstract class AbstractRoute extends AbstractLifeCycleImpl {
    private EventRoutingInternal eventRouting;
    private String serviceName;

    /**
     * Constructor
     *
     * @param eventRouting that is providing access to more fundamental classes
     * @param serviceName  of the destination Service
     */
    protected AbstractRoute(EventRoutingInternal eventRouting, String serviceName) {
        this.eventRouting = eventRouting;
        this.serviceName = serviceName;
    }

    /**
     * Looks the service up by name on every call, so each call sees whatever eventRouting
     * currently holds for that name.
     */
    protected final Service getService() throws PersistedConfigurationException, EventRoutingException {
        return eventRouting.getService(serviceName);
    }

    /**
     * Returns the name of the Service of interest
     *
     * @return Name of the Service
     */
    public String getServiceName() {
        return this.serviceName;
    }
}
