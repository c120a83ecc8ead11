package com.zallador.events.routing.subscriber;

import com.zallador.events.Event;

/**
 * Listens for events from a subscriber and allows for acknowledgements
 * in any order.
 *
 */
public interface AnyOrderAckListener {

    /**
     * Notifies the listener that a new event has been received.
     * <p>
     * The listener can acknowledge the event through the ackHandler. The listener
     * should not block while waiting for the acknowledgement; if acknowledging
     * requires blocking, it should be done from a separate thread.
     *
     * @param event
     * @param receiveInfo
     * @param ackHandler
     */
    void onEvent(Event event, ReceiveInfo receiveInfo, AnyOrderAckHandler ackHandler);
}
