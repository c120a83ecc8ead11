package com.zallador.events.routing.service;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;

/**
 * Interface that needs to be implemented by classes that act as senders of events.
 * If anything that are related with the connection problems happen when sending an event, an exception is to be thrown.
 */
public interface Sender {
  /**
   * Send the passed event to the server.
   * @param event event to be sent
   * @param reliable specifies whether the caller blocks until the server has responded
   * @param shouldRedeliver specifies whether the sender is allowed to redeliver an event in case of service problems when dispatching its event
   */
  public void send(Event event, boolean reliable, boolean shouldRedeliver) throws Exception;

  /**
   * Send the passed event to the server.
   * @param event event to be sent
   * @param reliable specifies whether the delivery is reliable
   * @param deliveryCompleteHandler specified how the caller is notified after event delivery
   * @param shouldRedeliver specifies whether the sender is allowed to redeliver an event in case of service problems when dispatching its event
   */
  public void send(Event event, boolean reliable, DeliveryCompleteHandler deliveryCompleteHandler,
      boolean shouldRedeliver);

  /**
   * Starts stopping the sender.
   */
  public void startStopping();

  /**
   * Returns the current problem for the sender or <em>null</em> if there is none.
   */
  public Exception getException();
}
