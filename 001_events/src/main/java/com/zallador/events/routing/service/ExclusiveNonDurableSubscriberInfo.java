package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Wraps the information needed to subscribe.
 */
public class ExclusiveNonDurableSubscriberInfo extends AbstractSubscriberInfo {
  /**
   * The auto-acknowledge listener goes with the EXCLUSIVE_NON_DURABLE type returned below.
   */
  private AutoAckListener autoAckListener;

  /**
   * Creates an instance of the class.
   * @param subscriberParams subscriber parameters
   * @param autoAckListener listener for the subscribed events
   */
  public ExclusiveNonDurableSubscriberInfo(SubscriberParams subscriberParams, AutoAckListener autoAckListener) {
    super(subscriberParams);
    // The listener is not checked for null and may be replaced later through the setter.
    this.autoAckListener = autoAckListener;
  }

  /**
   * Returns the listener for the subscribe-events.
   */
  public AutoAckListener getAutoAckListener() {
    return autoAckListener;
  }

  /**
   * Specifies the listener for the formerly subscribed events.
   */
  public void setAutoAckListener(AutoAckListener autoAckListener) {
    this.autoAckListener = autoAckListener;
  }

  /**
   * Returns the type of subscriber.
   */
  @Override
  public SubscriberType getSubscriberType() {
    // The value is fixed for this class and does not depend on the parameters or the listener.
    return SubscriberType.EXCLUSIVE_NON_DURABLE;
  }
}
