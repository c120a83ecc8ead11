/*
 * Builds serial durable subscriber params through static factories that capture the arguments in
 * an anonymous instance. Besides the event type, stream id, subscriber id and observer, these
 * params carry a bound on unacknowledged events. Every shorter overload funnels into the
 * five-argument create, passing null for an omitted stream id or observer and MAX_UNACKED_EVENTS
 * for an omitted bound. That final create is the only place the bound is checked.
 */
package com.zallador.events.routing.subscriber;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.StreamId;
import com.zallador.events.type.EventType;

/**
 * Describes the parameters that a serial durable subscriber should be created with.
 *
 */
public interface SerialDurableParams extends SubscriberParams, NamedSubscriberParams {

    /**
     * Interface fields are implicitly public, static and final. This is the default bound applied
     * by the four overloads that take no count.
     */
    static final int MAX_UNACKED_EVENTS = 100;

    /**
     * Indicates the maximum number of events that can go unacknowledged.
     * 100 events by default.
     */
    int getMaxUnacknowledgedEvents();

    static SerialDurableParams create(EventType eventType, String subscriberId) {
        // For example, create(type, "billing") gives a null stream id, a null observer and a bound
        // of 100.
        return create(eventType, null, subscriberId, null, MAX_UNACKED_EVENTS);
    }

    static SerialDurableParams create(EventType eventType, StreamId streamId, String subscriberId) {
        return create(eventType, streamId, subscriberId, null, MAX_UNACKED_EVENTS);
    }

    static SerialDurableParams create(EventType eventType, String subscriberId, SubscriberObserver subscriberObserver) {
        return create(eventType, null, subscriberId, subscriberObserver, MAX_UNACKED_EVENTS);
    }

    static SerialDurableParams create(EventType eventType, StreamId streamId, String subscriberId, SubscriberObserver subscriberObserver) {
        return create(eventType, streamId, subscriberId, subscriberObserver, MAX_UNACKED_EVENTS);
    }

    static SerialDurableParams create(EventType eventType, String subscriberId, SubscriberObserver subscriberObserver, int maxUnacknowledgedEvents) {
        return create(eventType, null, subscriberId, subscriberObserver, maxUnacknowledgedEvents);
    }

    static SerialDurableParams create(final EventType eventType, final StreamId streamId, final String subscriberId, final SubscriberObserver subscriberObserver, final int maxUnacknowledgedEvents) {
        // Zero and negative bounds are rejected before any instance is built, so
        // getMaxUnacknowledgedEvents never returns less than 1. The subscriber id and event type
        // are not checked.
        if (maxUnacknowledgedEvents <= 0) {
            throw new IllegalArgumentException(Messages.getMessage("DEVDERE0102", maxUnacknowledgedEvents));
        }

        return new SerialDurableParams() {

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
