package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Wraps the information needed to subscribe.
 */
public class SerialDurableSubscriberInfo extends AbstractSubscriberInfo {
  /**
   * This class uses the same listener type as ExclusiveDurableAnyOrderAckSubscriberInfo. Only the
   * subscriber type returned below tells the two apart.
   */
  private AnyOrderAckListener anyOrderAckListener;

  /**
   * Creates an instance of the class.
   * @param subscriberParams subscriber parameters
   * @param anyOrderAckListener listener for the subscribed events
   */
  public SerialDurableSubscriberInfo(SubscriberParams subscriberParams, AnyOrderAckListener anyOrderAckListener) {
    super(subscriberParams);
    // The listener is not checked for null and may be replaced later through the setter.
    this.anyOrderAckListener = anyOrderAckListener;
  }

  /**
   * Returns the listener for the subscribe-events.
   */
  public AnyOrderAckListener getAnyOrderAckListener() {
    return anyOrderAckListener;
  }

  /**
   * Specifies the listener for the formerly subscribed events.
   */
  public void setAnyOrderAckListener(AnyOrderAckListener anyOrderAckListener) {
    this.anyOrderAckListener = anyOrderAckListener;
  }

  /**
   * Returns the type of subscriber.
   */
  @Override
  public SubscriberType getSubscriberType() {
    // The value is fixed for this class and does not depend on the parameters or the listener.
    return SubscriberType.SERIAL_DURABLE;
  }
}
