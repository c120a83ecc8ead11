/*
 * Passes a float field value on as a boxed Float. A value of any other class fails with a
 * ClassCastException, and null passes through as null.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.zallador.events.impl.InternalEvent;

public class Float32EventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        return (Float) value;
    }
}
