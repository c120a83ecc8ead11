/*
 * Copies the byte array into a protobuf ByteString, so later changes to the caller's array do not
 * change the stored value; a value that is not a byte[] fails the cast.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.zallador.events.impl.InternalEvent;

/**
 * Serialize byte[] fields
 */
public class BytesEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        return ByteString.copyFrom((byte[]) value);
    }
}
