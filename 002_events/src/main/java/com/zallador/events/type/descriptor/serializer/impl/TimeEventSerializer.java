/*
 * Converts a Date field value to a long with Date.getTime. For example, one second after the epoch
 * gives 1000L. A null value throws NullPointerException.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.zallador.events.impl.InternalEvent;

import java.util.Date;

/**
 * Serialize Time (Date) fields as milliseconds since the epoch
 */
public class TimeEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        return ((Date) value).getTime();
    }
}
