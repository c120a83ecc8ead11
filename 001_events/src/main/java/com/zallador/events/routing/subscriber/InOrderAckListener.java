package com.zallador.events.routing.subscriber;

import com.zallador.events.Event;

/**
 * Listens for events from a subscriber and allows for acknowledgements
 * in-order.
 *
 */
public interface InOrderAckListener {

    /**
     * Notifies the listener that a new event has been received. Acknowledging
     * through the ackHandler also acknowledges all events previously indicated
     * to the listener.
     *
     * @param event
     * @param receiveInfo
     * @param ackHandler
     */
    void onEvent(Event event, ReceiveInfo receiveInfo, InOrderAckHandler ackHandler);
}
