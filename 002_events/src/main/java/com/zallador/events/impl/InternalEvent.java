package com.zallador.events.impl;

import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.InternalEventApi;
import com.zallador.events.type.EventType;

/**
 * The InternalEvent interface beside the API of an Event also provides internally used methods.
 */
public interface InternalEvent extends InternalEventApi {
	/**
	 * Gets the Event-Type-Descriptor.
	 *
	 * @return the event type as an TypeDefinition-object. The returned value is never null.
	 */
	EventType getEventTypeDefinition();

	/**
	 * Sets the Event-Type-Definition
	 * 
	 * @param eventTypeDefinition
	 */
	void setEventTypeDefinition(EventType eventTypeDefinition);

	/**
	 * Gets the internal message used by this event.
	 *
	 * @return the internal message.
	 */
	MessageOrBuilder getInternalMessage();

	/**
	 * Sets the internal message used by this event.
	 */
	void setInternalMessage(MessageOrBuilder internalMessage);

	/**
	 * Returns the byteformat of this event
	 *
	 * @return the serializationByteFormat.
	 */
	ByteFormat getByteFormat();

	/**
	 * set the serializationByteFormat
	 * 
	 * @param tenantByteFormat
	 */
	void evalSerializationByteFormat(ByteFormat tenantByteFormat);

	/**
	 * Gets all base-information of the event
	 *
	 * @return the base-information
	 */
	AnyBaseInformation getBaseInformation();

}
