package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Holds subscriber information.
 *
 */
public interface SubscriberInfo {

    /**
     * Retrieves the subscription request.
     * 
     * @return A subscription request.
     */
    SubscriberParams getSubscriberParams();

    /**
     * Retrieves the type of the subscriber.
     * 
     * @return A SubscriberInfo.SubscriberType instance with the type of the subscriber.
     */
    SubscriberType getSubscriberType();

    /**
     * Enumerates the possible subscriber types.
     *
     */
    enum SubscriberType {
        /**
         * Appending a constant keeps existing ordinal() values; inserting or reordering shifts
         * them and changes any switch or stored ordinal that relies on them.
         */
        EXCLUSIVE_DURABLE_ANY_ORDER_ACK,
        EXCLUSIVE_DURABLE_IN_ORDER_ACK,
        EXCLUSIVE_NON_DURABLE,
        SERIAL_DURABLE,
        SHARED_DURABLE;
    }
}
