/*
 * Rebuilds a Java map from its protobuf form, a message whose field number 1 repeats entry
 * messages. Each entry carries its key in field 1 and its value in field 2, and both are read as
 * lists. Keys and values are converted with the deserializers of the map's key and value types for
 * the event's byte format. Nested arrays, maps or events inside them are therefore rebuilt
 * recursively. The type descriptor must be a MapDescriptor.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.MapDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deserialize a map field
 */
public class MapEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        DynamicMessage mapField = (DynamicMessage)deserializedDatafield;
        MapDescriptor mapDescriptor = (MapDescriptor) type;
        InternalTypeDescriptor keyType = (InternalTypeDescriptor) mapDescriptor.getKeyType();
        InternalTypeDescriptor valueType = (InternalTypeDescriptor) mapDescriptor.getValueType();
        Descriptors.Descriptor mapProtoDescriptor = mapField.getDescriptorForType();

        // fetch the repeated field containing map key/value
        Descriptors.FieldDescriptor fieldDescriptor = mapProtoDescriptor.findFieldByNumber(1);
        int size = mapField.getRepeatedFieldCount(fieldDescriptor);
        // LinkedHashMap keeps entries in the order they were stored; a repeated key overwrites the
        // earlier value but keeps its first position.
        Map<Object, Object> resultMap = new LinkedHashMap<>();

        for (int index = 0; index < size; index ++) {
            // iterate all k/v pair messages and create a map entry
            DynamicMessage field = (DynamicMessage) mapField.getRepeatedField(fieldDescriptor, index);
            createMapElement(event, resultMap, field, keyType, valueType);
        }

        return resultMap;
    }

    private void createMapElement(InternalEvent event, Map<Object, Object> resultMap, MessageOrBuilder mapAsProto, InternalTypeDescriptor keyType, InternalTypeDescriptor valueType) throws EventException {
        Descriptors.FieldDescriptor keyFieldDescriptor = mapAsProto.getDescriptorForType().findFieldByNumber(1);
        Descriptors.FieldDescriptor valueFieldDescriptor = mapAsProto.getDescriptorForType().findFieldByNumber(2);

        // Key and value are repeated fields here, and only their first element is used; an empty
        // list stands for null.
        List<Object> keyFieldsList = (List) mapAsProto.getField(keyFieldDescriptor);
        List<Object> valueFieldsList = (List) mapAsProto.getField(valueFieldDescriptor);

        Object key = null;
        Object value = null;

        if (!keyFieldsList.isEmpty()) {
            // With an empty key list the key stays null, which LinkedHashMap accepts as an
            // ordinary key.
            key = keyType.getEventDeSerializer(event.getByteFormat()).getJavaFieldValue(event, keyFieldsList.get(0));
        }

        if (!valueFieldsList.isEmpty()) {
            value = valueType.getEventDeSerializer(event.getByteFormat()).getJavaFieldValue(event, valueFieldsList.get(0));
        }

        resultMap.put(key, value);
    }

}
