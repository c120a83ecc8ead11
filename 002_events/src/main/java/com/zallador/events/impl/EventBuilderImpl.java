/*
 * Assembles an event by writing converted field values into a protobuf DynamicMessage builder and
 * then building it into an EventImpl. setValue converts each value through the field type's
 * serializer and wraps failures with context. build fills a missing top-level event id, serializes
 * the base information into the same builder, then builds. Every constructor stores one builder in
 * both internalBuilder and the inherited internalMessage.
 */
package com.zallador.events.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.common.EventRecursionException;
import com.zallador.events.common.EventVerificationException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.descriptor.api.impl.EventContextException;
import com.zallador.events.type.descriptor.api.impl.ValueHelper;
import com.zallador.events.type.impl.EventTypeImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventBuilderImpl extends AbstractEventLike implements EventBuilder {
	/**
	 * Same object as internalMessage, typed as a builder so setField, clear and build need no
	 * cast.
	 */
	private DynamicMessage.Builder internalBuilder;

	/**
	 * Starts empty from the type's descriptor; the type must be an EventTypeImpl or the cast
	 * fails.
	 */
	public EventBuilderImpl(EventType eventTypeDefinition) throws EventException {
		super(eventTypeDefinition);
		final DynamicMessage.Builder internalMessage = DynamicMessage.newBuilder(((EventTypeImpl) eventTypeDefinition).getDescriptor());
		this.internalMessage = internalMessage;
		this.internalBuilder = internalMessage;
		anyBaseInformation = new AnyBaseInformation(this, this.internalMessage);
	}

	/**
	 * Wraps an existing builder, such as a copy of a built event, keeping its field values.
	 */
	public EventBuilderImpl(EventType eventTypeDefinition, DynamicMessage.Builder builder) {
		super(eventTypeDefinition);
		internalMessage = builder;
		this.internalBuilder = builder;
		anyBaseInformation = new AnyBaseInformation(this, internalMessage);
	}

	public EventBuilderImpl(EventType eventTypeDefinition, DynamicMessage.Builder builder, ByteFormat byteFormat) {
		super(eventTypeDefinition);
		this.byteFormat = byteFormat;
		internalMessage = builder;
		this.internalBuilder = builder;
		anyBaseInformation = new AnyBaseInformation(this, internalMessage);
	}

	public EventBuilderImpl(EventType eventTypeDefinition, ByteFormat byteFormat) throws EventException {
		this(eventTypeDefinition);
		this.byteFormat = byteFormat;
	}

	/**
	 * Unknown field names and null values fail before conversion. A StackOverflowError triggers a
	 * walk of the value for cyclic Java objects: a cycle surfaces as EventRecursionException,
	 * anything else as EventException. The specific exception types are caught ahead of
	 * EventException so each is rethrown as its own type with the context prefix. A plain
	 * EventException becomes an EventContextException.
	 */
	@Override
	public <T> EventBuilder setValue(String fieldName, T value) throws EventException {
		checkExistence(fieldName);
		Descriptors.FieldDescriptor fieldDescriptor = getFieldDescriptor(fieldName);
		if(value==null) {
			throw new EventException(Messages.getMessage("DEVDTE0046", fieldName));
		}
		EventType eventTypeDefinition = getEventTypeDefinition();
		InternalTypeDescriptor type = (InternalTypeDescriptor) eventTypeDefinition.getField(fieldName).getType();
		// The converted value is stored as a one-element list, not as a bare value.
		List<T> valueInAListT = new ArrayList<>(1);
		try {
			valueInAListT.add((T) type.getEventSerializer().createFieldValue(this, value, fieldDescriptor));
			internalBuilder.setField(fieldDescriptor, valueInAListT);
			return this;	
		} catch(StackOverflowError e) {
			try {
				ValueHelper.checkRecursiveJavaObjects(e, new ArrayDeque<Object>(), value);
				throw new EventException(createContextMessage(fieldName, value, type)+": "+e.getMessage(), e);
			} catch(EventRecursionException e1) {
				throw new EventRecursionException(createContextMessage(fieldName, value, type)+": "+e1.getMessage(), e1);
			}
		} catch(EventRecursionException e) {
			throw new EventRecursionException(createContextMessage(fieldName, value, type)+": "+e.getOriginal().getMessage(), e.getOriginal());
		} catch(EventVerificationException e) {
			throw new EventVerificationException(createContextMessage(fieldName, value, type)+": "+e.getOriginal().getMessage(), e.getOriginal());
		} catch(EventContextException e) {
			throw new EventContextException(createContextMessage(fieldName, value, type)+": "+e.getOriginal().getMessage(), e.getOriginal());
		} catch(EventException e) {
			throw new EventContextException(createContextMessage(fieldName, value, type)+": "+e.getMessage(), e);
		} catch (Exception e) {
			throw new EventException(createContextMessage(fieldName, value, type), e);
		}
	}
	
	/**
	 * For field "amount" this reads: Setting value failed for field "amount" (type:"...") of event
	 * type "..." while processing data, followed by the shown value.
	 */
	private <T> String createContextMessage(String fieldName, T value, InternalTypeDescriptor type) {
		return "Setting value failed for field \""+fieldName+"\" (type:\""+type.getSerializedTypeName()+"\") of event type \"" + getEventTypeDefinition().getFullyQualifiedName() + "\" while processing data " + ValueHelper.showValue(value);
	}

	/**
	 * The id and base information must go into the builder before build() turns its state into the
	 * event's message.
	 */
	@Override
	public Event build() throws EventException {
		setEventId();
		this.anyBaseInformation.serialize(this.internalBuilder);
		EventType eventTypeDefinition = getEventTypeDefinition();
		return new EventImpl(internalBuilder.build(), eventTypeDefinition,getByteFormat());
	}

	/**
	 * Only an EventId path naming a top-level field gets a value, and only while that field is
	 * empty; a path such as "header.id" is skipped. The random UUID string goes through setValue
	 * like any caller value.
	 */
	private void setEventId() throws EventException {
		for (Annotation a : getTypeDefinition().getAnnotations()) {
			if ("EventId".equals(a.getAnnotationType().getName())) {
				String eventIdFieldName = (String) a.getValue("path");
				if (!eventIdFieldName.contains(".") && !hasValue(eventIdFieldName)) {
					setValue(eventIdFieldName, UUID.randomUUID().toString());
				}
			}
		}
	}

	/**
	 * Drops all field values and base information and restores the DES1_PROTO25 byte format; the
	 * event type and the builder object stay.
	 */
	@Override
	public EventBuilder reset() throws EventException {
		this.byteFormat = ByteFormat.DES1_PROTO25;
		this.internalBuilder.clear();
		anyBaseInformation = new AnyBaseInformation(this, this.internalMessage);
		return this;
	}

}
