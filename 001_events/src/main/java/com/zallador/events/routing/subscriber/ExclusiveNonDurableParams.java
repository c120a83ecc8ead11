package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.StreamId;
import com.zallador.events.type.EventType;

/**
 * Describes the parameters that a subscriber should be created with.
 *
 */
public interface ExclusiveNonDurableParams extends SubscriberParams {

    /**
     * Creates a subscriber params.
     * 
     * @param eventType
     * @return A subscriber params instance.
     */
    static ExclusiveNonDurableParams create(EventType eventType) {
        // Null stream id and null observer are the defaults for the shorter overloads.
        return create(eventType, null, null);
    }

    /**
     * Creates a subscriber params. 
     * 
     * @param eventType
     * @param streamId
     * @return A subscriber params instance.
     */
    static ExclusiveNonDurableParams create(final EventType eventType, final StreamId streamId) {
        return create(eventType, streamId, null);
    }

    /**
     * This overload and create(EventType, StreamId) differ only in the second parameter's type, so
     * create(type, null) is ambiguous and will not compile. Cast the null to pick one.
     */
    static ExclusiveNonDurableParams create(final EventType eventType, final SubscriberObserver subscriberObserver) {
        return create(eventType, null, subscriberObserver);
    }

    /**
     * Nothing is validated here. The getters return exactly what was passed, including null.
     */
    static ExclusiveNonDurableParams create(final EventType eventType, final StreamId streamId, final SubscriberObserver subscriberObserver) {
        return new ExclusiveNonDurableParams() {

            @Override
            public EventType getEventType() {
                return eventType;
            }

            @Override
            public SubscriberObserver getSubscriberObserver() {
                return subscriberObserver;
            }

            @Override
            public StreamId getStreamId() {
                return streamId;
            }
        };
    }
}
