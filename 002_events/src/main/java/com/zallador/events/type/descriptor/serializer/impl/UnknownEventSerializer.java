/*
 * Serializer for an unknown type. It throws UnsupportedOperationException for every value, so no
 * value of such a field can be written.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.zallador.events.impl.InternalEvent;

public class UnknownEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        throw new UnsupportedOperationException();
    }
}
