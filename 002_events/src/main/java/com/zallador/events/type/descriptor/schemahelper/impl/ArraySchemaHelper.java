/*
 * Builds and caches the protobuf file for an array type: one message per dimension, each with
 * repeated values and repeated null indexes. The dimension-1 message types its values with the
 * element type's own helper and imports that helper's file. Each higher dimension holds messages
 * of the level below. A field of the array type points at the type's protobuf name.
 */
package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema helper of an array. An array of n dimensions is a message with the repeated non-null elements
 * (field 1) and the repeated indexes of the null elements (field 2); the elements of an array of more than
 * one dimension are messages of the array of one dimension less.
 */
public class ArraySchemaHelper extends AbstractSchemaHelper {

    /**
     * Built on the first call to getFileDescriptor and reused afterwards; the synchronized method
     * keeps two threads from building it at once.
     */
    private Descriptors.FileDescriptor fileDescriptor;

    @Override
    public void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) throws EventException {
        fdpBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE);
        // The leading dot makes the name fully qualified; the schemas have no package, so the bare
        // message name follows it.
        fdpBuilder.setTypeName("." + type.getInternalTypeNameForProtobuf());
    }

    @Override
    public synchronized Descriptors.FileDescriptor getFileDescriptor() throws EventException {
        if (fileDescriptor == null) {
            ArrayDescriptor arrayDescriptor = (ArrayDescriptor) type;
            InternalTypeDescriptor elementType = (InternalTypeDescriptor) arrayDescriptor.getElementType();
            // The element helper is fetched with this helper's byte format, so the element's
            // schema follows the same format.
            SchemaHelper elementHelper = elementType.getSchemaHelper(byteFormat);
            String elementTypeName = elementType.getInternalTypeNameForProtobuf();
            Map<String, Descriptors.FileDescriptor> dependencies = new LinkedHashMap<>();
            List<DescriptorProtos.DescriptorProto> messages = new ArrayList<>();

            // Example: a two-dimensional array of elements whose protobuf name is X gives X_array1
            // holding the element values and X_array2 whose values are X_array1 messages.
            for (int dimension = 1; dimension <= arrayDescriptor.getDimensions(); dimension++) {
                DescriptorProtos.FieldDescriptorProto.Builder values = DescriptorProtos.FieldDescriptorProto.newBuilder()
                        .setName("values")
                        .setNumber(1)
                        .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED);
                if (dimension == 1) {
                    elementHelper.prepareFieldDescriptorProto(values);
                    // Only the innermost level refers to the element type, so the element file is
                    // the only possible dependency; a scalar element adds none, because its helper
                    // returns null.
                    addDependency(dependencies, elementHelper.getFileDescriptor());
                } else {
                    values.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE);
                    values.setTypeName("." + elementTypeName + "_array" + (dimension - 1));
                }
                messages.add(DescriptorProtos.DescriptorProto.newBuilder()
                        .setName(elementTypeName + "_array" + dimension)
                        .addField(values)
                        .addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
                                .setName("nullIndexes")
                                .setNumber(2)
                                .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED)
                                .setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32))
                        .build());
            }
            // With zero dimensions the loop adds no message and the file has no message types.
            fileDescriptor = buildFileDescriptor(type.getInternalTypeNameForProtobuf() + ".proto", messages, dependencies);
        }
        return fileDescriptor;
    }
}
