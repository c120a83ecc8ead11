package com.zallador.events.routing.service;

/**
 * Stop options applicable on <em>Receiver.stopReceivingEvents</em>.
 */
public enum ReceiverStopOption implements StopOption {
  /**
   * Removes (unsubscribes) the subscription associated with the receiver, if it is durable.
   */
  REMOVE_SUBSCRIPTION,

  /**
   * Does not send notifications to subscriber observers.
   */
  SKIP_NOTIFICATION
}
