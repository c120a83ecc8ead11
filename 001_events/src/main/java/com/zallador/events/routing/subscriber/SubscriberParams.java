package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.StreamId;
import com.zallador.events.type.EventType;

/**
 * Describes the parameters that a subscriber should be created with.
 *
 */
public interface SubscriberParams {

    /**
     * Returns the type of events that the subscriber will be registered for.
     *
     * @return {@see EventType}
     */
    EventType getEventType();

    /**
     * Returns the observer that is notified of the delivery status of the subscriber.
     *
     * @return The subscriber observer.
     */
    SubscriberObserver getSubscriberObserver();

    /**
     * Returns the stream id associated with the subscriber.
     */
    StreamId getStreamId();
}
