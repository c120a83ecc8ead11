package com.zallador.events.routing.subscriber;

/**
 * Describes a subscriber that was created with a specific subscriber Id.
 *
 */
public interface NamedSubscriber {

    /**
     * Returns the subscriber id that is used to identify the subscriber across connections.
     *
     * @return A string containing the subscriber id for the subscriber.
     */
    String getSubsciberId();
}
