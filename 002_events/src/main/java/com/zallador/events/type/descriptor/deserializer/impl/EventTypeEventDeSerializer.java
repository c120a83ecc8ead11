/*
 * Wraps a nested protobuf message as an event whose type is taken from the type descriptor, which
 * must be an EventTypeDescriptor. The message itself is kept and handed to the new EventImpl.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.DynamicMessage;
import com.zallador.events.ByteFormat;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.AnyBaseInformation;
import com.zallador.events.impl.EventImpl;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.EventTypeDescriptor;

/**
 * EventType deserializer
 */
public class EventTypeEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        // The format is inferred from the nested message itself, not taken from the enclosing
        // event or from this deserializer.
        ByteFormat byteFormat = AnyBaseInformation.guessByteFormat((DynamicMessage) deserializedDatafield);
        return new EventImpl((DynamicMessage) deserializedDatafield, ((EventTypeDescriptor) type).getEventType(), byteFormat);
    }

}
