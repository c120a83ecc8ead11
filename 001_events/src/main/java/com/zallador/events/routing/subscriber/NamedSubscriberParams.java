package com.zallador.events.routing.subscriber;

/**
 * Describes the subscriber id parameter that a named subscriber should be created with.
 *
 */
public interface NamedSubscriberParams {

    /**
     * Returns the subscriber id associated with the subscriber.
     */
    String getSubscriberId();
}
