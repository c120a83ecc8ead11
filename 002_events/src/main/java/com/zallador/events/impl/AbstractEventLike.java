/*
 * Base for event-like values that keep an event type, a protobuf message holding the field data,
 * and the byte format used to read and write it. Reads go through checkExistence, which requires a
 * field defined by the event type and not of UNKNOWN kind, and then through getValueUnchecked.
 * That method treats every field as a repeated protobuf field and converts element 0 with the
 * field type's deserializer for the current byte format. getEventId follows the dotted path from
 * the type's EventId annotation into embedded events. refreshEventType can swap in a newer
 * definition of the same type.
 */
package com.zallador.events.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventLike;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.UnknownTypeDescriptor;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.descriptor.api.impl.ValueHelper;
import com.zallador.events.type.impl.AbstractEventTypeLike;

public abstract class AbstractEventLike implements EventLike, InternalEvent {

	protected EventType eventTypeDefinition;
	protected MessageOrBuilder internalMessage;
	/**
	 * Starts at DES1_PROTO25 and changes only through evalSerializationByteFormat.
	 */
	protected ByteFormat byteFormat = ByteFormat.DES1_PROTO25;

	protected AnyBaseInformation anyBaseInformation;

	public AbstractEventLike(EventType eventType) {
		this.eventTypeDefinition = eventType;
	}

	@Override
    public void evalSerializationByteFormat(ByteFormat byteFormat) {
        // Keeps whichever format evalNewestByteFormat picks from the current format and the
        // requested one.
        this.byteFormat = this.byteFormat.evalNewestByteFormat(byteFormat);
    }

    @SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(String fieldName) throws EventException {
		checkExistence(fieldName);
		return (T) getValueUnchecked(fieldName);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValueUnchecked(String fieldName) throws EventException {
		EventType eventTypeDefinition = getEventTypeDefinition();
		MessageOrBuilder internalMessage = getInternalMessage();
		Descriptors.FieldDescriptor fieldDescriptor = getFieldDescriptor(fieldName);
		// Unlike getValue this does no existence check, so a name the event type does not define
		// fails here when getField returns null.
		InternalTypeDescriptor fieldType = (InternalTypeDescriptor) eventTypeDefinition.getField(fieldName).getType();

		// A count of zero means the field was never set, and the type's default value is returned
		// instead of null.
		if (internalMessage.getRepeatedFieldCount(fieldDescriptor) == 0) {
			return fieldType.getDefaultValue();
		}

		// Only the first element is read, and the event itself is passed to the deserializer as
		// context.
		Object object = internalMessage.getRepeatedField(fieldDescriptor, 0);
		return (T) fieldType.getEventDeSerializer(getByteFormat()).getJavaFieldValue(this, object);
	}

	protected void checkExistence(String fieldName) throws EventException {
		EventType eventTypeDefinition = getEventTypeDefinition();
		FieldDefinition fd = eventTypeDefinition.getField(fieldName);
		if (fd == null) {
			throw new EventException(
					Messages.getMessage("DEVDTE0019", fieldName, eventTypeDefinition.getFullyQualifiedName()));
		}

		TypeDescriptor type = fd.getType();
		// A field that is defined but whose type could not be resolved is rejected with its
		// unresolved type name.
		if (type.kind() == TypeDescriptor.Kind.UNKNOWN) {
			throw new EventException(
					Messages.getMessage("DEVDTE0035", fieldName, ((UnknownTypeDescriptor) type).getName(), eventTypeDefinition.getFullyQualifiedName()));
		}
	}

	protected Descriptors.FieldDescriptor getFieldDescriptor(String fieldName) {
		MessageOrBuilder internalMessage = getInternalMessage();
		// Looked up by name in the message's own descriptor, so the protobuf schema must use the
		// same field names as the event type.
		Descriptors.FieldDescriptor fieldDescriptor = internalMessage.getDescriptorForType().findFieldByName(fieldName);
		return fieldDescriptor;
	}

	@Override
	public boolean hasValue(String fieldName) throws EventException {
		checkExistence(fieldName);

		Descriptors.FieldDescriptor fieldDescriptor = getFieldDescriptor(fieldName);
		MessageOrBuilder internalMessage = getInternalMessage();
		// Uses the same rule as getValueUnchecked: a field has a value once its repeated count is
		// above zero.
		return internalMessage.getRepeatedFieldCount(fieldDescriptor) != 0;
	}

	@Override
	public EventType getTypeDefinition() {
		return getEventTypeDefinition();
	}

	@Override
    public String getEventId() throws EventException {
        EventType eventTypeDefinition = getEventTypeDefinition();
       // The type must be an AbstractEventTypeLike to read annotations; a type without an EventId
       // annotation yields the default string.
       Annotation annotation = ((AbstractEventTypeLike) eventTypeDefinition).getAnnotation("EventId");
        if (annotation == null) {
            return STRING_DEFAULT_VALUE;
        }
        String pathValue = (String) annotation.getValue("path");
        return getEventId(pathValue);
    }

    /**
     * Resolves one path step at a time. For "header.id", "header" must be an EVENTTYPE field whose
     * event then resolves "id", which must be a STRING field. A missing field, a wrong kind or a
     * null embedded event gives STRING_DEFAULT_VALUE.
     */
    private String getEventId(String pathValue) throws EventException {
        String result = STRING_DEFAULT_VALUE;
        int firstIndexOfPoint = pathValue.indexOf('.');

        if (firstIndexOfPoint == -1) {

            EventType eventTypeDefinition = getEventTypeDefinition();
            FieldDefinition eventIdField = eventTypeDefinition.getField(pathValue);

            // Check if the field is still contained
            if (eventIdField != null && eventIdField.getType().kind() == TypeDescriptor.Kind.STRING) {
                result = getValue(pathValue);
            } else {
                // ID could not be retrieved
                result = STRING_DEFAULT_VALUE;
            }

        } else {
            String fieldName = pathValue.substring(0, firstIndexOfPoint);
            EventType eventTypeDefinition = getEventTypeDefinition();
            FieldDefinition field = eventTypeDefinition.getField(fieldName);

            if (field != null && field.getType().kind() == TypeDescriptor.Kind.EVENTTYPE) {
                Event embeddedEvent = getValue(fieldName);
                if (embeddedEvent != null) {
                    // The cast gives access to this private method on the embedded event, which
                    // continues with the rest of the path.
                    result = ((AbstractEventLike) embeddedEvent).getEventId(pathValue.substring(firstIndexOfPoint + 1));
                }
            } else {
                result = STRING_DEFAULT_VALUE;
            }
        }

        return result;
    }

    @Override
    public void refreshEventType(EventTypeProvider provider) throws EventException {
        // Looks up the type by its current fully qualified name and variant key; a null result
        // keeps the existing definition.
        EventType newEventType = provider.getEventTypeByName(eventTypeDefinition.getFullyQualifiedName(),
                this.eventTypeDefinition.getVariantKey());
        if (newEventType != null) {
            eventTypeDefinition = newEventType;
        }
    }

	@Override
	public EventType getEventTypeDefinition() {
		return eventTypeDefinition;
	}

	@Override
	public void setEventTypeDefinition(EventType eventTypeDefinition) {
		this.eventTypeDefinition = eventTypeDefinition;
	}

	@Override
	public MessageOrBuilder getInternalMessage() {
		return internalMessage;
	}

	@Override
	public void setInternalMessage(MessageOrBuilder internalMessage) {
		this.internalMessage = internalMessage;
	}

	@Override
    public ByteFormat getByteFormat() {
        return byteFormat;
    }

    @Override
	public AnyBaseInformation getBaseInformation() {
		return anyBaseInformation;
	}

	@Override
	public String toString() {
		// Renders the event through ValueHelper.showValue with its flag set.
		return ValueHelper.showValue(this, true);
	}
}
