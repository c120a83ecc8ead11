package com.zallador.events.routing.service;

import java.util.Collection;

/**
 * Interface that needs to be implemented by classes that manage durable subscriptions for some stream-ID configuration.
 * If creation or removal methods fail with an exception, this indicates problems with the service connection.
 */
public interface DurableSubscriptionsManager {
  /**
   * Removes the specified durable subscriptions.
   * @param channelNames channels of the durables that are to be removed
   */
  public void removeSubscriptions(Collection<String> channelNames) throws Exception;

  /**
   * Creates a set of durable subscriptions.
   * @param channelNames channels of the durables that are to be created
   * @param subscriberType type of subscriber
   */
  public void createSubscriptions(Collection<String> channelNames, SubscriberInfo.SubscriberType subscriberType)
      throws Exception;
}
