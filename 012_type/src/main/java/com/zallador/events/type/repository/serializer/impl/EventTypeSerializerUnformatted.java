package com.zallador.events.type.repository.serializer.impl;

import com.zallador.events.type.EventType;

/**
 * Writes the event annotations on one line, separated by single spaces.
 */
public class EventTypeSerializerUnformatted extends AbstractEventTypeSerializerUnformatted {
    /**
     * Constructor needs an event type.
     *
     * @param eventType Event type object
     */
    public EventTypeSerializerUnformatted(EventType eventType) {
        super(eventType);
    }


    @Override
    public String serialize() {
        // Requires a non-null event type; null is not mapped to an empty string here.
        return serializeEventType(eventType);
    }
}
