package com.zallador.events.routing.subscriber;

/**
 * Acknowledges an event.
 *
 */
public interface AnyOrderAckHandler {

    /**
     * Acknowledges an event.
     */
    void ackEvent();
}
