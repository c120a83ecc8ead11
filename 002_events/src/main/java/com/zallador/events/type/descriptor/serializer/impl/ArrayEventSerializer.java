/*
 * Serializes an array value into the per-dimension messages that ArraySchemaHelper defines,
 * recursing from the outermost dimension inward; the innermost elements go through the element
 * type's own serializer.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.ArrayDescriptor;

/**
 * Array field serializer: the non-null elements go to the first field, the indexes of the nulls to the second
 */
public class ArrayEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        ArrayDescriptor arrayDescriptor = (ArrayDescriptor) type;
        // Starts at the outermost message with the full number of dimensions; a value that is not
        // an Object[], such as a primitive array, fails this cast and goes to the type check.
        return createArray(event, (Object[]) value, fieldDescriptor.getMessageType(), arrayDescriptor.getDimensions());
    }

    private DynamicMessage createArray(InternalEvent event, Object[] values, Descriptors.Descriptor arrayType, int dimension) throws Exception {
        InternalTypeDescriptor elementType = (InternalTypeDescriptor) ((ArrayDescriptor) type).getElementType();
        Descriptors.FieldDescriptor valuesField = arrayType.findFieldByNumber(1);
        Descriptors.FieldDescriptor nullIndexesField = arrayType.findFieldByNumber(2);
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(arrayType);
        // Example: the array {a, null, b} gives values [a, b] and nullIndexes [1]; each index is
        // the null element's position in the original array.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                builder.addRepeatedField(nullIndexesField, i);
            } else if (dimension == 1) {
                builder.addRepeatedField(valuesField, elementType.getEventSerializer().createFieldValue(event, values[i], valuesField));
            } else {
                // Each sub-array is written against the message type of this level's values field,
                // one dimension lower; a null sub-array only gets its index recorded.
                builder.addRepeatedField(valuesField, createArray(event, (Object[]) values[i], valuesField.getMessageType(), dimension - 1));
            }
        }
        return builder.build();
    }
}
