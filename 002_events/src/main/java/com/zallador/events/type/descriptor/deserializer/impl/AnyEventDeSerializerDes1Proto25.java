/*
 * Turns an 'any' value stored in the DES1_PROTO25 layout into a Java object. The protobuf message
 * has an integer 'type' field that selects which of its value fields holds the data. Scalar type
 * numbers are matched one by one against AnySchemaHelper.TypeField entries. Numbers at or above
 * ANY_FIRST_EVENT_TYPE_NUMBER denote a nested event whose bytes are in the event field. The offset
 * from that first number looks up the EventType in the enclosing event's base information.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.descriptor.schemahelper.impl.AnySchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AnyEventSerializer;

public class AnyEventDeSerializerDes1Proto25 extends AbstractEventDeSerializer {
    /**
     * Taken from the serializer so that both sides agree on where event type numbers begin.
     */
    private final static Integer ANY_FIRST_EVENT_TYPE_NUMBER = AnyEventSerializer.ANY_FIRST_EVENT_TYPE_NUMBER;

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        return createObjectFromAnyMessage(event, ((DynamicMessage) deserializedDatafield));
    }

    private Object createObjectFromAnyMessage(InternalEvent event, DynamicMessage any) throws EventException {
        Descriptors.FieldDescriptor typeDescriptor = any.getDescriptorForType().findFieldByName("type");
        // On a DynamicMessage, getField returns the field's default when it is unset, so a missing
        // type reads as the default number rather than null.
        Integer type = (Integer) any.getField(typeDescriptor);

        Descriptors.FieldDescriptor valueDescriptor = null;
        Object result = null;
        if (AnySchemaHelper.TypeField.ANY_TYPE_BOOLEAN.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_BOOLEAN.getFieldName());
            result = any.getField(valueDescriptor);
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_INT32.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_INT32.getFieldName());
            result = any.getField(valueDescriptor);
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_INT64.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_INT64.getFieldName());
            result = any.getField(valueDescriptor);
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_BYTES.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_BYTES.getFieldName());
            // Protobuf returns bytes as a ByteString; they are copied into a plain byte array so
            // callers get byte[] rather than a protobuf type.
            result = ((ByteString) any.getField(valueDescriptor)).toByteArray();
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_FLOAT32.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_FLOAT32.getFieldName());
            result = any.getField(valueDescriptor);
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_FLOAT64.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_FLOAT64.getFieldName());
            result = any.getField(valueDescriptor);
        } else if (AnySchemaHelper.TypeField.ANY_TYPE_STRING.getTypeNumber().equals(type)) {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_STRING.getFieldName());
            result = any.getField(valueDescriptor);
        } else {
            // Any number below the first event number that matched none of the scalar branches
            // above is unknown and rejected. This includes any type number not listed here.
            if (type.intValue() < ANY_FIRST_EVENT_TYPE_NUMBER.intValue()) {
                throw new EventException(Messages.getMessage("DEVDTE0051", type));
            }

            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_EVENT.getFieldName());
            byte[] eventAsBytes = ((ByteString) any.getField(valueDescriptor)).toByteArray();
            // For example, if ANY_FIRST_EVENT_TYPE_NUMBER were 100 and type were 102, index would
            // be 2, the third event type recorded in the base information.
            int index = type.intValue() - ANY_FIRST_EVENT_TYPE_NUMBER.intValue();

            EventType eventType = event.getBaseInformation().getEventType(index);
            // The nested bytes are decoded with this deserializer's own format, DES1_PROTO25, not
            // the enclosing event's format.
            result = InternalEventFactory.createEvent(eventAsBytes, eventType, getByteFormat());
        }
        return result;
    }
}
