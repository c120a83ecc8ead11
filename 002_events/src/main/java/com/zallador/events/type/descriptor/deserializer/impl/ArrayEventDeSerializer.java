/*
 * Rebuilds a Java array, possibly multidimensional, from its protobuf form. Each array level is a
 * message whose first field repeats the non-null values and whose second field repeats the
 * positions of nulls. ElementValueProvider merges the two into a single sequence by position. In a
 * one-dimensional array, each value is converted with the element type's deserializer for the
 * event's byte format. At higher dimensions, each value is itself an array message and is handled
 * recursively with the dimension lowered by one. The type descriptor must be an ArrayDescriptor.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.descriptor.impl.AbstractTypeDescriptor;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

/**
 * Array field deserializer
 */
public class ArrayEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        ArrayDescriptor arrayDescriptor = (ArrayDescriptor) type;
        DynamicMessage arrayAsProto = (DynamicMessage) deserializedDatafield;
        int dimension = arrayDescriptor.getDimensions();
        InternalTypeDescriptor elementType = (InternalTypeDescriptor) arrayDescriptor.getElementType();
        return createArray(event, dimension, arrayAsProto, elementType);
    }

    private <T> T[] createArray(InternalEvent event, int dimension, MessageOrBuilder arrayAsProto, InternalTypeDescriptor elementType) throws EventException {
        ElementValueProvider evp = new ElementValueProvider(arrayAsProto);
        // The class returned here becomes the component type of the new array, and it must be a
        // reference type because the array is cast to Object[].
        Class<?> clazz = ((AbstractTypeDescriptor) elementType).getArrayElementClass(dimension);
        Object[] resultArray = (Object[]) Array.newInstance(clazz, evp.length());
        for (int i = 0; i < resultArray.length; i++) {
            // Example: values [a,b,c] and null indexes [1,3] give length 5. Positions 0, 2 and 4
            // take a, b and c. At positions 1 and 3 the index matches, so a null is written and
            // the next index is fetched.
            if (!evp.nextItemIsValue(i)) {
                resultArray[i] = null;
                // nulls are stored in an index
                evp.advanceNullIndex();
                continue;
            }
            Object nextValue = evp.nextValue();
            if (dimension == 1) {
                // value of an element
                resultArray[i] = elementType.getEventDeSerializer(event.getByteFormat()).getJavaFieldValue(event, nextValue);
                continue;
            }
            // recursive array
            resultArray[i] = createArray(event, dimension - 1, (DynamicMessage) nextValue, elementType);
        }
        return (T[]) resultArray;
    }

    private static class ElementValueProvider {
        /**
         * Values are consumed strictly in order, one per position not claimed by a null index.
         */
        private Iterator<?> valuesIter; // non-null values
        private Iterator<Integer> indexesIter; // indexes of nulls
        private int arrayLength; // total array length
        private Integer nextIndex; // index of next null value
        private boolean moreNulls; // more nulls to be filled in

        public ElementValueProvider(MessageOrBuilder arrayAsProto) {
            List<Descriptors.FieldDescriptor> fields = arrayAsProto.getDescriptorForType().getFields();
            // values are the first, nulls the second field
            Descriptors.FieldDescriptor arrayValuesField = fields.get(0);
            Descriptors.FieldDescriptor nullIndexesField = fields.get(1);
            // The length is the values plus the nulls, because null positions are absent from the
            // values list.
            arrayLength = arrayAsProto.getRepeatedFieldCount(arrayValuesField) + arrayAsProto.getRepeatedFieldCount(nullIndexesField);
            List<?> values = (List<?>) arrayAsProto.getField(arrayValuesField);
            valuesIter = values.iterator();
            List<Integer> indexes = (List<Integer>) arrayAsProto.getField(nullIndexesField);
            indexesIter = indexes.iterator();
            moreNulls = indexesIter.hasNext();
            // Integer.MAX_VALUE is only a filler once the indexes run out; moreNulls is the flag
            // nextItemIsValue actually checks.
            nextIndex = indexesIter.hasNext() ? indexesIter.next() : Integer.MAX_VALUE;
        }

        public void advanceNullIndex() {
            moreNulls = indexesIter.hasNext();
            nextIndex = indexesIter.hasNext() ? indexesIter.next() : Integer.MAX_VALUE;
        }

        public Object nextValue() {
            return valuesIter.next();
        }

        public boolean nextItemIsValue(int i) {
            // A position is a value unless it reaches the pending null index; this relies on the
            // null indexes being stored in ascending order.
            return !moreNulls || i < nextIndex;
        }

        public int length() {
            return arrayLength;
        }
    }
}
