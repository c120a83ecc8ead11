package com.zallador.events.routing.subscriber;

/**
 * Interface for listening to changes in delivery status of a subscriber.
 *
 */
public interface SubscriberObserver {

    /**
     * Notifies the observer that the status of the subscriber has changed. The
     * reason for the notification can be retrieved by using the methods of the
     * {@see SubscriberStatus} instance.
     * <p>
     * The exception associated with the status can be retrieved by the
     * {@see SubscriberStatus#getException()} method.
     * @param subscriberStatus
     */
    void notify(SubscriberStatus subscriberStatus);

    /**
     * Indicates to the subscriber observer that an exception has occurred while
     * processing an event.
     * @param subscriberProcessingException 
     */
    void onEventProcessingException(Exception subscriberProcessingException);
}
