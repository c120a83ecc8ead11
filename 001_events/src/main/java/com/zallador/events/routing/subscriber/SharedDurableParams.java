/*
 * Builds shared durable subscriber params with static factories that capture the event type,
 * stream id, subscriber id, observer and a bound on unacknowledged events in an anonymous
 * instance. The shorter overloads delegate to the five-argument create, substituting null for an
 * omitted stream id or observer and MAX_UNACKED_EVENTS for an omitted bound. Validation happens
 * only in that create and covers the bound alone.
 */
package com.zallador.events.routing.subscriber;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.StreamId;
import com.zallador.events.type.EventType;

/**
 *
 *  Describes the parameters that a shared durable subscriber should be
 *  created with.
 *
 */
public interface SharedDurableParams extends SubscriberParams, NamedSubscriberParams {

    /**
     * This field is implicitly public, static and final. At 200 it is twice the default used for
     * serial durable params.
     */
    static final int MAX_UNACKED_EVENTS = 200;

    /**
     * Indicates the maximum number of events that can go unacknowledged.
     * 200 events by default.
     */
    int getMaxUnacknowledgedEvents();

    static SharedDurableParams create(EventType eventType, String subscriberId) {
        return create(eventType, null, subscriberId, null, MAX_UNACKED_EVENTS);
    }

    static SharedDurableParams create(EventType eventType, StreamId streamId, String subscriberId) {
        return create(eventType, streamId, subscriberId, null, MAX_UNACKED_EVENTS);
    }

    static SharedDurableParams create(EventType eventType, String subscriberId, SubscriberObserver subscriberObserver) {
        // For example, create(type, "audit", observer) yields a null stream id, the given observer
        // and a bound of 200.
        return create(eventType, null, subscriberId, subscriberObserver, MAX_UNACKED_EVENTS);
    }

    static SharedDurableParams create(EventType eventType, StreamId streamId, String subscriberId, SubscriberObserver subscriberObserver) {
        return create(eventType, streamId, subscriberId, subscriberObserver, MAX_UNACKED_EVENTS);
    }

    static SharedDurableParams create(EventType eventType, String subscriberId, SubscriberObserver subscriberObserver, int maxUnacknowledgedEvents) {
        return create(eventType, null, subscriberId, subscriberObserver, maxUnacknowledgedEvents);
    }

    static SharedDurableParams create(final EventType eventType, final StreamId streamId, final String subscriberId, final SubscriberObserver subscriberObserver, final int maxUnacknowledgedEvents) {
        // A bound of 0 or -5 throws IllegalArgumentException, with the rejected value passed to
        // the message lookup, while 1 is accepted. As a result, no instance ever reports a
        // non-positive bound.
        if (maxUnacknowledgedEvents <= 0) {
            throw new IllegalArgumentException(Messages.getMessage("DEVDERE0102", maxUnacknowledgedEvents));
        }

        // The returned object holds no other state, and its getters return the captured final
        // arguments, nulls included.
        return new SharedDurableParams() {

            /**
             * Returns the subscriber id that is used to identify the subscriber across connections.
             *
             * @return A string containing the subscriber id for the subscriber.
             */
            @Override
            public String getSubscriberId() {
                return subscriberId;
            }

            @Override
            public SubscriberObserver getSubscriberObserver() {
                return subscriberObserver;
            }

            @Override
            public EventType getEventType() {
                return eventType;
            }

            @Override
            public StreamId getStreamId() {
                return streamId;
            }

            @Override
            public int getMaxUnacknowledgedEvents() {
                return maxUnacknowledgedEvents;
            }
        };
    }
}
