/*
 * Stands for a field type with no Java conversion: every call to getJavaFieldValue throws
 * UnsupportedOperationException, whatever value is passed.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;

public class UnknownEventDeSerializer extends AbstractEventDeSerializer {

    @Override
    public Object getJavaFieldValue(InternalEvent eventInfo, Object deserializedDatafield) throws EventException {
        throw new UnsupportedOperationException();
    }
}
