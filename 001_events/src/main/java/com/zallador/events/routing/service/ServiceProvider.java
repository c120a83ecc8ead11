package com.zallador.events.routing.service;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;

/**
 * Interface that needs to be implemented by classes that provide service instances.
 */
public interface ServiceProvider {
  /**
   * Provides a service instance that is used for a service configuration.
   * @param serviceConfiguration configuration, which is specific for the service implementation
   * @param eventRoutingConfiguration event routing configuration
   * @return a <em>Service</em> instance
   */
  public Service getService(Object serviceConfiguration, EventRoutingConfiguration eventRoutingConfiguration)
      throws EventRoutingException;
}
