package com.zallador.events.routing.subscriber;

import java.time.Instant;

/**
 * Indicates the status of a subscriber.
 *
 */
public interface SubscriberStatus {

    /**
     * Retrieves the id of the subscriber.
     * 
     * @return A string containing the subscriber id.
     */
    String getSubscriberId();

    /**
     * Retrieves the service id associated with the subscriber.
     * 
     * @return A string containing the service id.
     */
    String getServiceId();

    /**
     * Retrieves the status.
     * 
     * @return A SubscriberStatus.Status instance.
     */
    Status getStatus();

    /**
     * Retrieves the connection time.
     */
    Instant getConnectTime();

    /**
     * Retrieves the disconnection time.
     */
    Instant getDisconnectTime();

    /**
     * Retrieves an exception.
     */
    Exception getException();

    /**
     * Indicates the possible status values that a subscriber can have.
     *
     */
    static enum Status {

        /**
         * The delivery of events to the subscriber has started.
         */
        CONNECTED,
        
        /**
         * Indicates that the service has been disconnected.
         */
        DISCONNECTED,
        
        /**
         * Indicates that the status of the client's connection with the service
         * has not been configured yet.
         */
        NOT_CONFIGURED;
    }
}
