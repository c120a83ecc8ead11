package com.zallador.events.routing.subscriber;

import com.zallador.events.Event;

/**
 * Listens for events from a subscriber from the NCEC Routing API.
 *
 */
public interface AutoAckListener {

    /**
     * Notifies the listener that a new event has been received.
     *
     * @param event
     */
    void onEvent(Event event);
}
