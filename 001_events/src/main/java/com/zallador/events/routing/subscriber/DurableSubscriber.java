package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.EventRoutingException;

/**
 * Represents a durable subscriber.
 *
 */
public interface DurableSubscriber extends Subscriber {

    /**
     * Unsubscribes the subscriber and closes its resources.
     *
     * @throws com.zallador.events.routing.EventRoutingException
     */
    void closeAndUnsubscribe() throws EventRoutingException;
}
