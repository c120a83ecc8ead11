/*
 * Turns a Java Map into a protobuf message whose field 1 repeats one entry message per map entry.
 * The entry's field 1 holds the key and its field 2 holds the value. Keys and values are converted
 * by the serializers of the key and value type descriptors, which are taken from this serializer's
 * map type. The result is built from the field descriptor passed in, so that descriptor must
 * describe this wrapper layout.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.MapDescriptor;

import java.util.Map;

/**
 * Serialize a map field: one entry message per map entry, a null key or value is left out
 */
public class MapEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        Map<?, ?> map = (Map<?, ?>) value;
        // The inherited type must be a MapDescriptor, or this cast throws ClassCastException.
        MapDescriptor mapDescriptor = (MapDescriptor) type;
        InternalTypeDescriptor keyType = (InternalTypeDescriptor) mapDescriptor.getKeyType();
        InternalTypeDescriptor valueType = (InternalTypeDescriptor) mapDescriptor.getValueType();

        // The numbers 1, 1 and 2 are fixed: the wrapper's entries field, then the entry's key and
        // value fields.
        Descriptors.Descriptor mapProtoDescriptor = fieldDescriptor.getMessageType();
        Descriptors.FieldDescriptor entriesField = mapProtoDescriptor.findFieldByNumber(1);
        Descriptors.Descriptor entryDescriptor = entriesField.getMessageType();
        Descriptors.FieldDescriptor keyField = entryDescriptor.findFieldByNumber(1);
        Descriptors.FieldDescriptor valueField = entryDescriptor.findFieldByNumber(2);

        // An empty map yields a wrapper with no entries, not null.
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(mapProtoDescriptor);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            DynamicMessage.Builder entryBuilder = DynamicMessage.newBuilder(entryDescriptor);
            // Key and value are added as repeated elements, so an entry holds at most one of each.
            if (entry.getKey() != null) {
                entryBuilder.addRepeatedField(keyField, keyType.getEventSerializer().createFieldValue(event, entry.getKey(), keyField));
            }
            if (entry.getValue() != null) {
                entryBuilder.addRepeatedField(valueField, valueType.getEventSerializer().createFieldValue(event, entry.getValue(), valueField));
            }
            // The entry is added even when both key and value are null, which leaves it empty.
            builder.addRepeatedField(entriesField, entryBuilder.build());
        }
        return builder.build();
    }
}
