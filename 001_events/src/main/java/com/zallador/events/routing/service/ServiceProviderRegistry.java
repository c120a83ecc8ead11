package com.zallador.events.routing.service;

import com.zallador.events.routing.EventRoutingException;

/**
 * A Service Discovery service for entities that need to publish or subscribe to
 * events.
 *
 */
public interface ServiceProviderRegistry {

    /**
     * Resolves a service.
     *
     * @param serviceId
     * @return The resolved service.
     * @throws EventRoutingException
     */
    ServiceProvider getServiceProvider(final String serviceId) throws EventRoutingException;

}
