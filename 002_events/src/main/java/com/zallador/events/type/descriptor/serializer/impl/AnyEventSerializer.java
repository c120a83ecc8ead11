/*
 * Serializes a value of the any type into the Any message by taking the type from the value's Java
 * object. It picks the matching value field and a type number, then fills the type field and that
 * value field. Booleans, numbers and strings are stored as they are; bytes and times are converted
 * first. Events are stored as their bytes, and arrays and maps as the bytes of a wrapper event
 * with one field. Times, events, arrays and maps also report to the outer event the byte format
 * they need.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.api.impl.ObjectTypeAnalyzer;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.EventBuilderImpl;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.descriptor.schemahelper.impl.AnySchemaHelper.TypeField;
import com.zallador.events.type.impl.EventTypeBuilderImpl;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.Date;

/**
 * Any serializer. The type of the value is taken from its Java class. An event is stored as its bytes, with
 * the type number {@link #ANY_FIRST_EVENT_TYPE_NUMBER} plus the index of its type in the base information
 * of the event. Arrays and maps are stored the same way, wrapped in an event of one field; they, and times,
 * need the byte format DES2_PROTO25.
 */
public class AnyEventSerializer extends AbstractEventSerializer {

    /**
     * The type number of the first event type; all type numbers of {@link TypeField} are lower.
     */
    public static final Integer ANY_FIRST_EVENT_TYPE_NUMBER = 100;

    /**
     * Qualified name given to the one-field wrapper type built for array and map values.
     */
    private static final String WRAPPER_TYPE_NAME = "_.wrapper";

    /**
     * Name of the single field of the wrapper type; the value is written under it.
     */
    private static final String WRAPPER_FIELD_NAME = "_";

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        // A value whose kind matches no case below reaches the default branch, which throws an
        // exception naming the value's Java class.
        TypeDescriptor valueType = ObjectTypeAnalyzer.evalTypeDescriptor(value);
        TypeField typeField;
        // Stays null for the TypeField kinds, whose type number is the TypeField's own; only
        // events, arrays and maps get a number of 100 or more.
        Integer typeNumber = null;
        Object fieldValue = value;
        switch (valueType.kind()) {
        case BOOLEAN:
            typeField = TypeField.ANY_TYPE_BOOLEAN;
            break;
        case INT32:
            typeField = TypeField.ANY_TYPE_INT32;
            break;
        case INT64:
            typeField = TypeField.ANY_TYPE_INT64;
            break;
        case FLOAT32:
            typeField = TypeField.ANY_TYPE_FLOAT32;
            break;
        case FLOAT64:
            typeField = TypeField.ANY_TYPE_FLOAT64;
            break;
        case STRING:
            typeField = TypeField.ANY_TYPE_STRING;
            break;
        case BYTES:
            typeField = TypeField.ANY_TYPE_BYTES;
            fieldValue = ByteString.copyFrom((byte[]) value);
            break;
        case TIME:
            // Times need DES2_PROTO25, and the outer event is told so before the value is written.
            event.evalSerializationByteFormat(ByteFormat.DES2_PROTO25);
            typeField = TypeField.ANY_TYPE_TIME;
            // Stored as milliseconds since the epoch; for example, one second after the epoch
            // becomes 1000.
            fieldValue = ((Date) value).getTime();
            break;
        case EVENTTYPE:
            Event anyEvent = (Event) value;
            event.evalSerializationByteFormat(anyEvent.getByteFormat());
            typeField = TypeField.ANY_TYPE_EVENT;
            // addEventType returns an index in the base information; adding 100 keeps event
            // numbers above every TypeField number, so index 2 gives type number 102.
            typeNumber = ANY_FIRST_EVENT_TYPE_NUMBER + event.getBaseInformation().addEventType(anyEvent.getTypeDefinition());
            // The nested event is stored as its complete serialized bytes, not as an embedded
            // message, so its schema is not part of the Any file.
            fieldValue = ByteString.copyFrom(anyEvent.toBytes());
            break;
        case ARRAY:
        case MAP:
            event.evalSerializationByteFormat(ByteFormat.DES2_PROTO25);
            typeField = TypeField.ANY_TYPE_EVENT;
            // Arrays and maps use the event slot as well; their serialized type name is registered
            // in the base information, and the type number records its index, so index 0 gives
            // 100.
            typeNumber = ANY_FIRST_EVENT_TYPE_NUMBER
                    + event.getBaseInformation().addTypeString(((InternalTypeDescriptor) valueType).getSerializedTypeName());
            fieldValue = ByteString.copyFrom(createWrapperEvent(event, valueType, value));
            break;
        default:
            throw new EventException(Messages.getMessage("DEVDTE0011", value.getClass().getTypeName()));
        }

        // The value fields are looked up by name in the field's message type, using the names
        // AnySchemaHelper gives the Any message.
        Descriptors.Descriptor anyDescriptor = fieldDescriptor.getMessageType();
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(anyDescriptor);
        // Events, arrays and maps use their computed number; the other kinds use the TypeField
        // number, which is also their field number.
        builder.setField(anyDescriptor.findFieldByName("type"), typeNumber != null ? typeNumber : typeField.getTypeNumber());
        builder.setField(anyDescriptor.findFieldByName(typeField.getFieldName()), fieldValue);
        return builder.build();
    }

    // the counterpart of AnyEventDeSerializerDes2Proto25.createWrapperEvent
    private byte[] createWrapperEvent(InternalEvent event, TypeDescriptor valueType, Object value) throws EventException {
        TypeFactory tf = FactoryProvider.getTypeFactory();
        // The wrapper type has one field of the value's own type and shares the outer event's
        // event type provider.
        EventType wrapperType = ((EventTypeBuilderImpl) tf.getEventTypeBuilder()).setQualifiedNameUnchecked(WRAPPER_TYPE_NAME)
                .addFieldDefinition(tf.getFieldDefinitionBuilder().setName(WRAPPER_FIELD_NAME).setType(valueType).build())
                .setEventTypeProvider(event.getEventTypeDefinition().getEventTypeProvider())
                .build();
        // The wrapper is always written in DES2_PROTO25, the format this path has already reported
        // to the outer event.
        return new EventBuilderImpl(wrapperType, ByteFormat.DES2_PROTO25).setValue(WRAPPER_FIELD_NAME, value).build().toBytes();
    }
}
