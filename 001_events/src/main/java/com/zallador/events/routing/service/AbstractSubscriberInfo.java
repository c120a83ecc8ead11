package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Base class for classes that wrap the information needed to create a receiver.
 */
public abstract class AbstractSubscriberInfo implements SubscriberInfo {
  /**
   * Defines properties related to the subscriber, such as name, event filter, event type.
   */
  private SubscriberParams subscriberParams;

  /**
   * Constructor used by subclasses.
   * @param subscriberParams subscriber parameters
   */
  public AbstractSubscriberInfo(SubscriberParams subscriberParams) {
    // The parameters are kept as the same instance, and getSubscriberParams returns that instance.
    this.subscriberParams = subscriberParams;
  }

  /**
   * Returns subscriber parameters.
   */
  @Override
  public SubscriberParams getSubscriberParams() {
    return subscriberParams;
  }
}
