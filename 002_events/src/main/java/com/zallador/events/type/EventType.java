package com.zallador.events.type;

import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.api.impl.InternalEventType;
import com.zallador.events.common.EventException;

/**
 * Joins the definition view (EventTypeLike), the resolved identity with variant and extended keys
 * (Type) and InternalEventType. It declares no setters, so changes go through toBuilder() and a
 * new build().
 */
public interface EventType extends EventTypeLike, Type, InternalEventType {

	/**
	 * Creates a builder populated with the contents of this event type.
	 * @return EventTypeBuilder with populated with this EventType's contents.
	 */
	EventTypeBuilder toBuilder();

	/**
	 * Create an EventBuilder for this event type.
	 * @return The new EventBuilder.
	 * @throws EventException If unable to create builder.
	 */
	EventBuilder createEventBuilder() throws EventException;

    /**
     * Creates an Event of this EventType using the given content, specified in the provided format.
     * @param content {@code byte[]} containing the content of the event.
     * @param fmt {@link ByteFormat} describing the content provided.
     * @return The new Event.
     * @throws EventException If the content is invalid for {@code fmt} or a builder could not be created.
     */
    Event createEvent(byte[] content, ByteFormat fmt) throws EventException;

}
