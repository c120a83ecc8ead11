package com.zallador.events.routing.service;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.subscriber.ReceiveInfo;

/**
 * Container for deliveryCompleteHandler and subscriber information.
 */
public class EventEntry {
  /**
   * Delivered event.
   */
  private Event event;

  /**
   * Handler that needs to be notified for the current delivery.
   */
  private DeliveryCompleteHandler handler;

  /**
   * Encapsulates specific information for the way that events need to be delivered.
   */
  private ReceiveInfo receiveInfo;

  /**
   * Creates an entry.
   * @param event event to deliver
   * @param handler handler to notify
   * @param receiveInfo information for the event to receive
   */
  public EventEntry(Event event, DeliveryCompleteHandler handler, ReceiveInfo receiveInfo) {
    // The event and handler are fixed for the life of the entry. Only receiveInfo can be replaced
    // later.
    this.event = event;
    this.handler = handler;
    this.receiveInfo = receiveInfo;
  }

  /**
   * @return event to deliver
   */
  public Event getEvent() {
    return event;
  }

  /**
   * @return handler to notify
   */
  public DeliveryCompleteHandler getHandler() {
    return handler;
  }

  /**
   * @return information for the event to receive
   */
  public ReceiveInfo getReceiveInfo() {
    return receiveInfo;
  }

  /**
   * Sets information for the event to receive.
   * @param receiveInfo new receiving info
   */
  public void setReceiveInfo(ReceiveInfo receiveInfo) {
    // Replacing the receive information does not change the event or the handler that gets
    // notified.
    this.receiveInfo = receiveInfo;
  }
}
