package com.zallador.events.routing.subscriber;

/**
 * Acknowledges an event which also acknowledges all events previously indicated to a
 * subscriber callback.
 */
public interface InOrderAckHandler {

    /**
     * Acknowledges an event and all events previously indicated to a subscriber
     * callback.
     */
    void ackUpToEvent();
}
