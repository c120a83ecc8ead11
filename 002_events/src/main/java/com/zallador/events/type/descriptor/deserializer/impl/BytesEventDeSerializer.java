/*
 * Converts a protobuf ByteString field value into a plain byte array copy, so callers receive a
 * Java byte[] rather than a protobuf type; the format stays DES1_PROTO25.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.google.protobuf.ByteString;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;

/**
 * Deserialize byte[] fields
 */
public class BytesEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        return ((ByteString) deserializedDatafield).toByteArray();
    }
}
