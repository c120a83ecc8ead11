/*
 * Keeps a per-event table of the types referenced by ANY fields, where a value refers to a type by
 * its index in the table. Entries are either resolved EventType objects or serialized type
 * strings. The table is loaded lazily from the message's "_____anyBaseInformation" sub-message,
 * whose parallel typeNames and variantKeys lists hold one entry per index. serialize writes the
 * table back into a builder in the layout of the event's byte format, and guessByteFormat infers
 * that format from a message. Every accessor calls deserialize first, so indexes handed out by add
 * stay in line with the entries already stored in the message.
 */
package com.zallador.events.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.FieldTypeParser;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.descriptor.impl.EventTypeDescriptorImpl;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores the base information that is needed to reconstruct the types of an ANY field. Another reason for the existence of this field is
 * to break the recursion of the event type and fields.
 */
public class AnyBaseInformation {

    /**
     * Holds null until deserialize or setTypes runs; entries are EventType or String objects.
     */
    protected List<Object> types;
    private InternalEvent event;
    private MessageOrBuilder internalMessage;

    public AnyBaseInformation(InternalEvent event, MessageOrBuilder internalMessage) {
        this.event = event;
        this.internalMessage = internalMessage;
    }

    public Integer addEventType(EventType eventType) throws EventException {
        return add(eventType);
    }

    public Integer addTypeString(String typeString) throws EventException {
        return add(typeString);
    }

    /**
     * Reuses an existing equal entry and appends otherwise. With [A], adding B returns 1, and
     * adding A again returns 0.
     */
    public <T> Integer add(T object) throws EventException {
        deserialize();

        Integer index = types.indexOf(object);
        if (index == -1) {
            types.add(object);
            index = types.size() - 1;
        }

        return index;
    }

    /**
     * String entries are parsed with a FieldTypeParser on the event's type provider every time
     * they are read, and the result is not stored back. A parse that is not an EVENTTYPE throws
     * IllegalArgumentException. An index outside the table throws from List.get.
     */
    public EventType getEventType(int index) throws EventException {
        deserialize();

        if (types.get(index) instanceof String) {
            String typeName = (String) types.get(index);

            EventTypeProvider eventTypeProvider = event.getEventTypeDefinition().getEventTypeProvider();
            TypeFactory tf = FactoryProvider.getTypeFactory();
            FieldTypeParser ftp = new FieldTypeParser(eventTypeProvider, tf);
            TypeDescriptor itd;

            itd = ftp.parse(typeName);

            if (itd.kind() == TypeDescriptor.Kind.EVENTTYPE) {
                    return ((EventTypeDescriptor) itd).getEventType();
            } else {
                throw new IllegalArgumentException("AnyBaseInformation is not an Event Type!");
            }
        }

        return (EventType) types.get(index);
    }

    /**
     * Mirrors getEventType: a resolved EventType is turned into its serialized type name, and a
     * String entry is returned as it stands.
     */
    public String getTypeString(int index) throws EventException {
        deserialize();

        if (types.get(index) instanceof EventType) {
            EventType et = (EventType) types.get(index);
            return new EventTypeDescriptorImpl(et).getSerializedTypeName();
        } else {
            return (String) types.get(index);
        }
    }

    /**
     * Replaces the table directly, so a later deserialize does not read from the message.
     */
    public void setTypes(List<Object> types) {
        this.types = types;
    }

    /**
     * Runs only while types is null, so the message is read once per instance and later additions
     * are kept in memory.
     */
    private void deserialize() throws EventException {
        if (types == null) {
            types = new ArrayList<>();

            // Extract the internal message
            Descriptors.FieldDescriptor anyBaseInformationFieldDescriptor = internalMessage.getDescriptorForType()
                    .findFieldByName("_____anyBaseInformation");
            DynamicMessage baseInformation = (DynamicMessage) internalMessage.getField(anyBaseInformationFieldDescriptor);

            // Get the type names
            Descriptors.FieldDescriptor fd = baseInformation.getDescriptorForType().findFieldByName("typeNames");
            List<String> eventTypeNames = new ArrayList<String>();
            @SuppressWarnings("unchecked")
            Collection<String> collection = (Collection<String>) baseInformation.getField(fd);
            eventTypeNames.addAll(collection);

            // Get the variant keys
            fd = baseInformation.getDescriptorForType().findFieldByName("variantKeys");
            List<Long> variantKeys = new ArrayList<Long>();
            @SuppressWarnings("unchecked")
            Collection<Long> coll = (Collection<Long>) baseInformation.getField(fd);
            variantKeys.addAll(coll);

            EventType eventTypeDefinition = event.getEventTypeDefinition();
            EventTypeProvider eventTypeProviderInternal = eventTypeDefinition.getEventTypeProvider();

            // Now search the corresponding event for each index
            for (int i = 0; i < eventTypeNames.size(); i++) {
                Long variantKey = variantKeys.get(i);
                String eventTypeName = eventTypeNames.get(i);

                if (variantKey != 0) {
                    EventType eventType = eventTypeProviderInternal.getEventTypeByName(eventTypeName,
                            Long.toHexString(variantKeys.get(i)));
                    types.add(eventType);
                } else {
                    types.add(eventTypeName);
                }
            }
        }
    }

    /**
     * When the table was never loaded or set, nothing is written and the builder keeps whatever
     * sub-message it already has.
     */
    public void serialize(DynamicMessage.Builder internalBuilder) {
        // Encode the base information as byte stream
        if (types != null) {

            MessageOrBuilder internalMessage = event.getInternalMessage();
            Descriptors.FieldDescriptor baseInformationFieldDesc = internalMessage.getDescriptorForType()
                    .findFieldByName("_____anyBaseInformation");
            Descriptors.Descriptor baseInformationDescriptor = baseInformationFieldDesc.getMessageType();
            DynamicMessage.Builder baseInformationBuilder = DynamicMessage.newBuilder(baseInformationDescriptor);

            List<String> eventTypes = new ArrayList<>();
            List<Long> variantKeys = new ArrayList<>();

            ByteFormat byteFormat = event.getByteFormat();
            switch (byteFormat) {
            // In this format every entry must be an EventType, and a String entry fails the cast.
            // The variant key is parsed as unsigned hex, so "ff" is written as 255.
            case DES1_PROTO25:
                // We know, that all objects are event types
                for (Object object : types) {
                    eventTypes.add(((EventType)object).getFullyQualifiedName());
                    variantKeys.add(Long.parseUnsignedLong(((EventType)object).getVariantKey(), 16));
                }
                break;
            // Writes each entry by name with a zero variant key, which deserialize later reads
            // back as a string entry and guessByteFormat reads as DES2_PROTO25.
            case DES2_PROTO25:
                for (Object object : types) {
                    if (object instanceof EventType) {
                        eventTypes.add(new EventTypeDescriptorImpl((EventType) object).getSerializedTypeName());
                    } else if (object instanceof String) {
                        eventTypes.add((String)object);
                    }
                    variantKeys.add(0L);
                }
                break;
            default:
                // Any format other than these two is refused, so no sub-message is written.
                throw new IllegalArgumentException("Unknown byte format " + byteFormat);
            }

            Descriptors.FieldDescriptor fd = baseInformationDescriptor.findFieldByName("typeNames");
            baseInformationBuilder.setField(fd, eventTypes);

            fd = baseInformationDescriptor.findFieldByName("variantKeys");
            baseInformationBuilder.setField(fd, variantKeys);

            DynamicMessage baseInformationMessage = baseInformationBuilder.build();

            // Places the built sub-message on the caller's builder; the event's internal message
            // is used only to find the field descriptor.
            internalBuilder.setField(baseInformationFieldDesc, baseInformationMessage);
        }

    }

    /**
     * Returns DES1_PROTO25 unless some entry has a zero variant key and a non-empty name, which
     * raises it to DES2_PROTO25. Names ["a.B"] with keys [0] give DES2_PROTO25, while keys [5]
     * keep DES1_PROTO25. A message without the "_____anyBaseInformation" field also gives
     * DES1_PROTO25.
     */
    public static ByteFormat guessByteFormat( MessageOrBuilder internalMessage) {

        ByteFormat actualByteFormat = ByteFormat.DES1_PROTO25;

        // Extract the internal message
        Descriptors.FieldDescriptor anyBaseInformationFieldDescriptor = internalMessage.getDescriptorForType().findFieldByName(
                "_____anyBaseInformation");

        if (anyBaseInformationFieldDescriptor == null) {
            return actualByteFormat;
        }

        DynamicMessage baseInformation = (DynamicMessage) internalMessage.getField(anyBaseInformationFieldDescriptor);

        if (baseInformation != null) {
            baseInformation = (DynamicMessage) internalMessage.getField(anyBaseInformationFieldDescriptor);

            // Get the type names
            Descriptors.FieldDescriptor fd = baseInformation.getDescriptorForType().findFieldByName("typeNames");
            List<String> eventTypeNames = new ArrayList<String>();
            @SuppressWarnings("unchecked")
            Collection<String> collection = (Collection<String>) baseInformation.getField(fd);
            eventTypeNames.addAll(collection);

            // Get the variant keys
            fd = baseInformation.getDescriptorForType().findFieldByName("variantKeys");
            List<Long> variantKeys = new ArrayList<Long>();
            @SuppressWarnings("unchecked")
            Collection<Long> coll = (Collection<Long>) baseInformation.getField(fd);
            variantKeys.addAll(coll);

            for (int i = 0; i < eventTypeNames.size(); i++) {
                Long variantKey = variantKeys.get(i);
                String eventTypeName = eventTypeNames.get(i);

                if ((variantKey == 0) && !eventTypeName.isEmpty()) {
                    // The later format is taken by comparing ordinals with Math.max and converting
                    // back through ByteFormat.valueOf, so this step depends on the declaration
                    // order of the enum.
                    actualByteFormat = ByteFormat.valueOf(Math.max(actualByteFormat.ordinal(), ByteFormat.DES2_PROTO25.ordinal()));
                }
            }
        }
        return actualByteFormat;
    }
}
