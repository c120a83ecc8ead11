/*
 * Offers static factories that build exclusive durable subscriber params as anonymous instances
 * that capture the given values. The three shorter overloads all delegate to the four-argument
 * form, filling a missing stream id or observer with null. Nothing is validated, so the getters
 * return exactly what was passed, nulls included.
 */
package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.StreamId;
import com.zallador.events.type.EventType;

/**
 * Describes the parameters that an exclusive durable subscriber should be created with.
 *
 */
public interface ExclusiveDurableParams extends NamedSubscriberParams, SubscriberParams {

    static ExclusiveDurableParams create(final EventType eventType, final String subscriberId) {
        // For example, create(type, "orders") yields a null stream id and a null observer.
        return create(eventType, null, subscriberId, null);
    }

    static ExclusiveDurableParams create(final EventType eventType, final StreamId streamId, final String subscriberId) {
        return create(eventType, streamId, subscriberId, null);
    }

    static ExclusiveDurableParams create(final EventType eventType, final String subscriberId, final SubscriberObserver subscriberObserver) {
        return create(eventType, null, subscriberId, subscriberObserver);
    }

    static ExclusiveDurableParams create(final EventType eventType, final StreamId streamId, final String subscriberId, final SubscriberObserver subscriberObserver) {

        // The captured arguments are final parameters, so each returned instance reports the same
        // values for its whole life.
        return new ExclusiveDurableParams() {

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
        };
    }
}
