package com.zallador.events.routing.subscriber;

/**
 * Represents a non-durable subscriber.
 *
 */
public interface NonDurableSubscriber extends Subscriber {

}
