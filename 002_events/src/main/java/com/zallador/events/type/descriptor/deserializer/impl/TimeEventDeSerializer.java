/*
 * Converts a decoded Long holding milliseconds since the epoch into a java.util.Date, so 1000
 * becomes one second after the epoch. A null value fails when it is unboxed.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;

import java.util.Date;

/**
 * Deserialize Time (Date) fields
 */
public class TimeEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        Long millisecValue = (Long) deserializedDatafield;
        return new Date(millisecValue);
    }
}
