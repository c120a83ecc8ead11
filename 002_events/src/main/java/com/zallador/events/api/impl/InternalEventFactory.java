package com.zallador.events.api.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.EventImpl;
import com.zallador.events.type.EventType;

/**
 * Only static entry points; the private constructor prevents instances.
 */
public final class InternalEventFactory {
	private InternalEventFactory(){};
	
	/**
	 * Creates a Event instance. The given byte buffer must be a serialized
	 * event that can be processed with the given EventType instance.
	 * 
	 * @param eventAsByteBuffer
	 *            The serialized event.
	 * @param eventType
	 *            The event type description used to process the byte buffer.
	 * @param byteFormat
	 *            The byte format of the event.
	 * @return The Event representation of the given byte buffer.
	 * @throws EventException
	 *             The byte buffer cannot be processed.
	 */
	public static Event createEvent(byte[] eventAsByteBuffer, EventType eventType, ByteFormat byteFormat) throws EventException{
		return new EventImpl(eventAsByteBuffer, eventType, byteFormat);
	}
	
	/**
	 * Creates a event instance. The given byte buffer must be a serialized
	 * event that can be processed with the given EventType instance.
	 * The format DES1_PROTO25 is assumed for the incoming event byte format.
	 * @param eventAsByteBuffer
	 * 			The serialized event.
	 * @param eventType
	 * 			The event type description used to process the byte buffer.
	 * @return
	 * 			The event representation of the given byte buffer.
	 * @throws EventException if the byte buffer cannot be processed
	 */
	public static Event createEvent(byte[] eventAsByteBuffer, EventType eventType) throws EventException {
		// Always assumes the lowest format. Bytes written as DES2_PROTO25 must go through the
		// three-argument overload.
		return new EventImpl(eventAsByteBuffer, eventType, ByteFormat.DES1_PROTO25);
	}
	
	/**
	 * Provides the subscriber reader schema's representation of a received event.
	 * 
	 * @param receivedEvent - The Event that was received by the subscriber.
	 * @param subscriberSchema - The event type of the subscriber.
	 * @return An Event that reflects the data of <code>receivedEvent</code> for <code>subscriberSchema</code>.
	 * @throws EventException if the event cannot be provided for the subscriber schema.
	 */
	public static Event provideSubscriberSchemaEvent(final Event receivedEvent, final EventType subscriberSchema) throws EventException {
		// Accepts only EventImpl instances; any other Event implementation fails with
		// ClassCastException.
		return ((EventImpl)receivedEvent).getReaderSchemaEvent(subscriberSchema);
	}
}
