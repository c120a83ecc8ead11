/*
 * Descriptor for raw byte values held as byte[], with internal name "Bytes" and serialized name
 * "bytes". Because the Java type is already an array, the element class for a two-dimensional
 * bytes array is byte[][].class.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.BytesDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class BytesDescriptorImpl extends AbstractTypeDescriptor implements BytesDescriptor {

    public BytesDescriptorImpl() {
        super(Kind.BYTES, AbstractSchemaHelper.getBytesHelper(), AbstractEventSerializer.getBytesEventSerializer(), AbstractEventDeSerializer.getBytesEventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Bytes";
    }
    
    @Override
    public byte[] getDefaultValue() {
        // Creates a new empty array on each call, so no common default instance is shared between
        // callers.
        return new byte[0];
    }

    @Override
    public Class<?> getJavaType() {
        return byte[].class;
    }

    @Override
    public String getSerializedTypeName() {
        return "bytes";
    }

}
