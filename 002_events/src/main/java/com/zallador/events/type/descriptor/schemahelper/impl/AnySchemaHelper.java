package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.common.EventException;

import java.util.Collections;

/**
 * Schema helper of the any type. An any value is a message with the number of its type (field 1) and one
 * optional field per type; an embedded event is stored as its bytes.
 */
public class AnySchemaHelper extends AbstractSchemaHelper {

    private static final String ANY = "Any";

    /**
     * The types an any value can have, with the type number, which is also the number of the value field.
     */
    public enum TypeField {
        ANY_TYPE_BOOLEAN(2, "booleanValue", DescriptorProtos.FieldDescriptorProto.Type.TYPE_BOOL),
        ANY_TYPE_INT32(3, "int32Value", DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32),
        ANY_TYPE_INT64(4, "int64Value", DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64),
        ANY_TYPE_FLOAT32(5, "float32Value", DescriptorProtos.FieldDescriptorProto.Type.TYPE_FLOAT),
        ANY_TYPE_FLOAT64(6, "float64Value", DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE),
        ANY_TYPE_STRING(7, "stringValue", DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING),
        ANY_TYPE_BYTES(8, "bytesValue", DescriptorProtos.FieldDescriptorProto.Type.TYPE_BYTES),
        // milliseconds since the epoch, only in DES2_PROTO25
        ANY_TYPE_TIME(9, "timeValue", DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64),
        ANY_TYPE_EVENT(10, "eventValue", DescriptorProtos.FieldDescriptorProto.Type.TYPE_BYTES);

        private final Integer typeNumber;
        private final String fieldName;
        private final DescriptorProtos.FieldDescriptorProto.Type protobufType;

        private TypeField(int typeNumber, String fieldName, DescriptorProtos.FieldDescriptorProto.Type protobufType) {
            this.typeNumber = typeNumber;
            this.fieldName = fieldName;
            this.protobufType = protobufType;
        }

        public Integer getTypeNumber() {
            return typeNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * @param typeNumber - the type number
         * @return the type field with this number or <code>null</code> if there is none
         */
        public static TypeField getTypeForTypeNumber(Integer typeNumber) {
            for (TypeField typeField : values()) {
                if (typeField.typeNumber.equals(typeNumber)) {
                    return typeField;
                }
            }
            return null;
        }
    }

    private Descriptors.FileDescriptor fileDescriptor;

    @Override
    public void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) {
        fdpBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE);
        fdpBuilder.setTypeName("." + ANY);
    }

    @Override
    public synchronized Descriptors.FileDescriptor getFileDescriptor() throws EventException {
        if (fileDescriptor == null) {
            DescriptorProtos.DescriptorProto.Builder message = DescriptorProtos.DescriptorProto.newBuilder()
                    .setName(ANY)
                    .addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
                            .setName("type")
                            .setNumber(1)
                            .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL)
                            .setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32));
            for (TypeField typeField : TypeField.values()) {
                message.addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
                        .setName(typeField.fieldName)
                        .setNumber(typeField.typeNumber)
                        .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL)
                        .setType(typeField.protobufType));
            }
            fileDescriptor = buildFileDescriptor(ANY + ".proto", Collections.singletonList(message.build()),
                    Collections.emptyMap());
        }
        return fileDescriptor;
    }
}
