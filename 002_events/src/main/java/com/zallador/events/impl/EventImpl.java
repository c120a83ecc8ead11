/*
 * Represents a built event as a DynamicMessage paired with its event type and byte format, created
 * either from a message or by parsing bytes. toBuilder hands a copy to an EventBuilderImpl.
 * getReaderSchemaEvent checks whether the event can be read through another variant of the same
 * type.
 */
package com.zallador.events.impl;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.ByteFormat;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.impl.EventTypeImpl;

/**
 * The EventImpl is the default implementation of the representation of an Event
 */

public class EventImpl extends AbstractEvent {

	public EventImpl(DynamicMessage internalMessage, EventType eventTypeDefinition, ByteFormat byteFormat) {
		super(eventTypeDefinition);
		this.byteFormat = byteFormat;
		this.internalMessage = internalMessage;
		this.anyBaseInformation = new AnyBaseInformation(this, this.internalMessage);
	}

	/**
	 * Parses the bytes with the descriptor of the event type, which must be an EventTypeImpl;
	 * malformed bytes surface as EventException.
	 */
	public EventImpl(byte[] message, EventType eventTypeDefinition, ByteFormat byteFormat) throws EventException {
		super(eventTypeDefinition);
		this.byteFormat = byteFormat;
		try {
			this.internalMessage = DynamicMessage.parseFrom(((EventTypeImpl) eventTypeDefinition).getDescriptor(),
					message);
		} catch (InvalidProtocolBufferException e) {
			throw new EventException(e);
		}
		this.anyBaseInformation = new AnyBaseInformation(this, this.internalMessage);
	}


	@Override
	public EventBuilder toBuilder() {
		final EventType eventTypeDefinition = getEventTypeDefinition();
		final MessageOrBuilder internalMessage = getInternalMessage();
		// toBuilder() on a DynamicMessage yields a new builder, so changes made through the
		// returned builder leave this event untouched.
		return new EventBuilderImpl(eventTypeDefinition, ((DynamicMessage) internalMessage).toBuilder(), byteFormat);
	}

	/**
	 * Provides an event which uses the given event as basis but uses a different schema. Reading is done is more
	 * lazy way. 
	 * @param readerSchema -> The expected reader Schema
	 * @return the event as seen through the reader schema
	 */
	public AbstractEvent getReaderSchemaEvent(EventType readerSchema) throws EventException{
		// Name and uniqueness must match, and equal variant keys return this event as is. A unique
		// type with a different variant is rejected; otherwise an EventReader maps fields lazily.
		// For example, reader and writer both "a.Order", non-unique, with variants "v1" and "v2",
		// give an EventReader.
		String readerSchemaName = readerSchema.getFullyQualifiedName();
		final EventType eventTypeDefinition = getEventTypeDefinition();
		String writerSchemaName = eventTypeDefinition.getFullyQualifiedName();
		if (!readerSchemaName.equals(writerSchemaName)) {
			throw new EventException(Messages.getMessage("DEVDTE0022", readerSchemaName, writerSchemaName));
		}
		boolean isWriterSchemaUnique = eventTypeDefinition.getEventTypeInfo().isUnique();
		if (readerSchema.getEventTypeInfo().isUnique() != isWriterSchemaUnique) {
			throw new EventException(Messages.getMessage("DEVDTE0031", writerSchemaName));
		}

		if (readerSchema.getVariantKey().equals(eventTypeDefinition.getVariantKey())) {
			return this;
		}
		if (isWriterSchemaUnique) {
			throw new EventException(Messages.getMessage("DEVDTE0030", writerSchemaName));
		}
		
		return new EventReader(this, readerSchema); 

	}

}
