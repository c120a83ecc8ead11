/*
 * Turns an 'any' value stored in the DES2_PROTO25 layout into a Java object. Type numbers below
 * ANY_FIRST_EVENT_TYPE_NUMBER are resolved through AnySchemaHelper.TypeField.getTypeForTypeNumber
 * to the value field to read. Bytes are copied out of ByteString and time is converted from
 * milliseconds to Date. Higher numbers index a type string in the enclosing event's base
 * information. That string is parsed against the event's type provider, and the stored bytes are
 * then decoded directly as an event or, for arrays and maps, through a one-field wrapper event
 * type built for the call.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.api.impl.FieldTypeParser;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.descriptor.schemahelper.impl.AnySchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AnyEventSerializer;
import com.zallador.events.type.impl.EventTypeBuilderImpl;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.Date;

public class AnyEventDeSerializerDes2Proto25 extends AbstractEventDeSerializer {
    private static final Integer ANY_FIRST_EVENT_TYPE_NUMBER = AnyEventSerializer.ANY_FIRST_EVENT_TYPE_NUMBER;

    public AnyEventDeSerializerDes2Proto25() {
        // Nested events and wrapper events read by this class are decoded with DES2_PROTO25, which
        // getByteFormat reports.
        byteFormat = ByteFormat.DES2_PROTO25;
    }

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        return createObjectFromAnyMessage(event, ((DynamicMessage) deserializedDatafield));
    }

    private Object createObjectFromAnyMessage(InternalEvent event, DynamicMessage any) throws EventException {
        Descriptors.FieldDescriptor fieldDescriptor = any.getDescriptorForType().findFieldByName("type");
        Integer type = (Integer) any.getField(fieldDescriptor);

        Descriptors.FieldDescriptor valueDescriptor = null;
        Object result = null;
        if (type < ANY_FIRST_EVENT_TYPE_NUMBER) {
            AnySchemaHelper.TypeField typeField = AnySchemaHelper.TypeField.getTypeForTypeNumber(type);
            if (typeField == null) {
                // A scalar-range number with no TypeField entry is rejected, and the message
                // quotes the raw id.
                throw new EventException(Messages.getMessage("DEVDTE0051", "Type id '" + type + "'"));
            }

            valueDescriptor = any.getDescriptorForType().findFieldByName(typeField.getFieldName());
            // This is the raw protobuf value; only bytes and time need converting, and every other
            // scalar is returned as protobuf gives it.
            result = any.getField(valueDescriptor);
            if (AnySchemaHelper.TypeField.ANY_TYPE_BYTES.getTypeNumber().equals(type)) {
                result = ((ByteString) result).toByteArray();
            } else if (AnySchemaHelper.TypeField.ANY_TYPE_TIME.getTypeNumber().equals(type)) {
                // Time travels as a Long of milliseconds since the epoch; for example, 0 becomes
                // the epoch instant.
                result = new Date(((Long) result).longValue());
            }
        } else {
            valueDescriptor = any.getDescriptorForType().findFieldByName(AnySchemaHelper.TypeField.ANY_TYPE_EVENT.getFieldName());
            byte[] eventAsBytes = ((ByteString) any.getField(valueDescriptor)).toByteArray();
            // The offset from the first event number selects the type string, so with a first
            // number of 100, type 101 reads entry 1.
            int index = type.intValue() - ANY_FIRST_EVENT_TYPE_NUMBER.intValue();

            TypeFactory tf = FactoryProvider.getTypeFactory();
            EventTypeProvider eventTypeProvider = event.getEventTypeDefinition().getEventTypeProvider();
            // Resolving a type string rather than an EventType lets the stored value be an array
            // or a map as well as an event.
            String typeString = event.getBaseInformation().getTypeString(index);
            FieldTypeParser ftp = new FieldTypeParser(eventTypeProvider, tf);
            TypeDescriptor itd = ftp.parse(typeString);
            switch (itd.kind()) {
            case EVENTTYPE:
                // events can be transmitted as-is, deserialize it directly
                EventTypeDescriptor etd = (EventTypeDescriptor)itd;
                // An event type descriptor carries its EventType, which decodes the bytes itself.
                result = etd.getEventType().createEvent(eventAsBytes, getByteFormat());
                break;
            case ARRAY:
            case MAP:
                // arrays and maps are wrapped in a dummy event
                result = createWrapperEvent(eventAsBytes, tf, itd, event.getEventTypeDefinition().getEventTypeProvider());
                break;
            default:
                // Every other descriptor kind is rejected, and the message quotes the type string.
                throw new EventException(Messages.getMessage("DEVDTE0051", typeString));
            }
        }
        return result;
    }

    /**
     * Reads the bytes as an event of a synthetic type '_.wrapper' with a single field '_' of the
     * parsed array or map type, then returns that field's converted value. The name goes through
     * setQualifiedNameUnchecked, and the type is built anew on every call.
     */
    private Object createWrapperEvent(byte[] eventAsBytes, TypeFactory tf, TypeDescriptor itd, EventTypeProvider eventTypeProvider) throws EventException {
        EventType mapEventType = ((EventTypeBuilderImpl) tf.getEventTypeBuilder()).setQualifiedNameUnchecked("_.wrapper").addFieldDefinition(tf.getFieldDefinitionBuilder().setName("_").setType(itd).build()).setEventTypeProvider(eventTypeProvider)
                .build();
        Event localEvent = InternalEventFactory.createEvent(eventAsBytes, mapEventType, getByteFormat());
        return localEvent.getValue("_");
    }
}
