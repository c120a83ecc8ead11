/*
 * Gives a field one protobuf type fixed at construction and needs no further file; for example the
 * time type uses int64 milliseconds and the unknown type uses bytes.
 */
package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;

/**
 * Schema helper of a type stored as a plain protobuf value.
 */
public class ScalarSchemaHelper extends AbstractSchemaHelper {

    private final DescriptorProtos.FieldDescriptorProto.Type protobufType;

    public ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type protobufType) {
        this.protobufType = protobufType;
    }

    @Override
    public void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) {
        fdpBuilder.setType(protobufType);
    }
}
