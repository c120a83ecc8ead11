package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Wraps the information needed to subscribe.
 */
public class ExclusiveDurableInOrderAckSubscriberInfo extends AbstractSubscriberInfo {
  /**
   * The in-order acknowledgement listener goes with the EXCLUSIVE_DURABLE_IN_ORDER_ACK type
   * returned below.
   */
  private InOrderAckListener inOrderAckListener;

  /**
   * Creates an instance of the class.
   * @param subscriberParams subscriber parameters
   * @param inOrderAckListener listener for the subscribed events
   */
  public ExclusiveDurableInOrderAckSubscriberInfo(SubscriberParams subscriberParams, InOrderAckListener inOrderAckListener) {
    super(subscriberParams);
    // The listener is not checked for null and may be replaced later through the setter.
    this.inOrderAckListener = inOrderAckListener;
  }

  /**
   * Returns the listener for the subscribe-events.
   */
  public InOrderAckListener getInOrderAckListener() {
    return inOrderAckListener;
  }

  /**
   * Specifies the listener for the formerly subscribed events.
   */
  public void setInOrderAckListener(InOrderAckListener inOrderAckListener) {
    this.inOrderAckListener = inOrderAckListener;
  }

  /**
   * Returns the type of subscriber.
   */
  @Override
  public SubscriberType getSubscriberType() {
    // The value is fixed for this class and does not depend on the parameters or the listener.
    return SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK;
  }
}
