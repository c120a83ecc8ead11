package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.EventRoutingException;

/**
 * Represents a subscriber. Controls the lifecycle of subscriber.
 *
 */
public interface Subscriber {

    /**
     * Closes the subscriber.
     *
     * @throws com.zallador.events.routing.EventRoutingException
     */
    void close() throws EventRoutingException;
}
