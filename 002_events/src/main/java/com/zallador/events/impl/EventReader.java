/*
 * Presents an event written with one variant of an event type through another variant's field
 * list. Reads are delegated to the writer event field by field. Fields the writer lacks return the
 * reader type's default, and a field whose type object differs between the two schemas is
 * rejected. toBuilder copies shared, set fields into a new builder for the reader schema, and
 * toBytes and getDynamicMessage use it to materialize the data.
 */
package com.zallador.events.impl;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.descriptor.impl.AbstractTypeDescriptor;
import com.zallador.events.type.impl.FieldDefinitionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers an event which is based on an event which has a different schema
 */
public class EventReader extends AbstractEvent {
	private AbstractEvent writerSchemaEvent;

	/**
	 * Only the reader schema and byte format are taken; no internal message is stored here, so the
	 * data stays in the writer event.
	 */
	public EventReader(EventImpl writerSchemaEvent, EventType readerSchema) {
		super(readerSchema);
		this.byteFormat = writerSchemaEvent.getByteFormat();
		this.writerSchemaEvent = writerSchemaEvent;
	}

	@Override
	public EventBuilder toBuilder() throws EventException {

		EventType writerSchema = this.writerSchemaEvent.getTypeDefinition();
		List<String> writerSchemaFieldNames = new ArrayList<String>();
		writerSchema.getFields().stream().map(f -> f.getName()).forEach(writerSchemaFieldNames::add);

		List<String> writerReaderIntersection = new ArrayList<String>();

		EventType eventTypeDefinition = getEventTypeDefinition();
		eventTypeDefinition.getFields().stream().map(f -> f.getName()).forEach(writerReaderIntersection::add);

		// Keeps reader order: writer {id, name, age} and reader {id, name, email} give [id, name],
		// so email stays unset and age is dropped.
		writerReaderIntersection.retainAll(writerSchemaFieldNames);

		EventBuilder eventBuilder = new EventBuilderImpl(eventTypeDefinition);
		for (String fieldName : writerReaderIntersection) {
			// Types are compared by reference, so two distinct but equal type objects also count
			// as a mismatch.
			if (((FieldDefinitionImpl) writerSchema.getField(fieldName)).getType() != ((FieldDefinitionImpl) eventTypeDefinition
					.getField(fieldName)).getType()) {
				throw new EventException(Messages.getMessage("DEVDTE0020", fieldName, eventTypeDefinition.getFullyQualifiedName(),
						eventTypeDefinition.getField(fieldName).getType(), eventTypeDefinition.getVariantKey(),
						writerSchema.getField(fieldName).getType(), writerSchema.getVariantKey()));
			}
			if (writerSchemaEvent.hasValue(fieldName)) {
				eventBuilder.setValue(fieldName, writerSchemaEvent.getValue(fieldName));
			}
		}

		return eventBuilder;

	}

	@Override
	public byte[] toBytes() throws EventException {

		// Builds a new event on every call, so repeated calls repeat the copy.
		return this.toBuilder().build().toBytes();
	}

	@Override
	public DynamicMessage getDynamicMessage() throws EventException {
		MessageOrBuilder internalMessage = getInternalMessage();
		// With no internal message, the view is materialized through toBuilder and build.
		if (internalMessage == null) {
			return ((AbstractEvent) toBuilder().build()).getDynamicMessage();
		}
		return (DynamicMessage) internalMessage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(String fieldName) throws EventException {
		checkExistence(fieldName);

		// Fields only in the reader schema yield the type's default value instead of an error.
		if (this.writerSchemaEvent.getTypeDefinition().getField(fieldName) != null) {
			checkForDifferentTypes(fieldName);
			return (T) writerSchemaEvent.getValue(fieldName);
		} else {
			EventType eventTypeDefinition = getEventTypeDefinition();
			FieldDefinitionImpl field = (FieldDefinitionImpl) eventTypeDefinition.getField(fieldName);
			AbstractTypeDescriptor type = (AbstractTypeDescriptor) field.getType();
			return (T) type.getDefaultValue();
		}
	}

	private void checkForDifferentTypes(String fieldName) throws EventException {
		EventType eventTypeDefinition = getEventTypeDefinition();
		FieldDefinitionImpl fieldInReader = (FieldDefinitionImpl) eventTypeDefinition
				.getField(fieldName);
		FieldDefinitionImpl fieldInWriter = (FieldDefinitionImpl) this.writerSchemaEvent.getTypeDefinition()
				.getField(fieldName);
		// The error message reports the writer side through its protobuf field descriptor type,
		// not its field definition type.
		if (fieldInReader.getType() != fieldInWriter.getType()) {
			throw new EventException(Messages.getMessage("DEVDTE0020", fieldName, eventTypeDefinition.getFullyQualifiedName(),
					fieldInReader.getType().toString(), eventTypeDefinition.getVariantKey(),
					this.writerSchemaEvent.getFieldDescriptor(fieldName).getType().toString(),
					this.writerSchemaEvent.getTypeDefinition().getVariantKey()));
		}
	}

	@Override
	public boolean hasValue(String fieldName) throws EventException {
		checkExistence(fieldName);

		// The type check runs before the presence check, so a type mismatch throws even when the
		// writer holds no value.
		if (this.writerSchemaEvent.getTypeDefinition().getField(fieldName) != null) {
			checkForDifferentTypes(fieldName);
		}

		if (this.writerSchemaEvent.getTypeDefinition().getField(fieldName) == null) {
			return false;
		}

		return writerSchemaEvent.hasValue(fieldName);
	}

}
