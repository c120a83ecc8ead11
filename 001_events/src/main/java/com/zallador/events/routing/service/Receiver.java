package com.zallador.events.routing.service;

/**
 * Interface that needs to be implemented by classes that act as receivers of events.
 */
public interface Receiver {
  /**
   * Returns information about the subscriber that was used to create this receiver.
   */
  public SubscriberInfo getSubscriberInfo();

  /**
   * Stops receiving events and release resources associated with it.
   */
  public void stopReceivingEvents() throws Exception;
}
