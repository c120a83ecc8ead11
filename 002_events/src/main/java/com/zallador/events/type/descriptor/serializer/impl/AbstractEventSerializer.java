/*
 * Base class of the field serializers, which turn a Java value into the value stored in a protobuf
 * field. createFieldValue calls the overridable doCreateFieldValue, which by default returns the
 * value unchanged. A ClassCastException from it is handed to verifyType, which checks the value
 * against the type descriptor given through setTypeDescriptor. Static factories return a new
 * serializer for each kind.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.descriptor.api.impl.EventSerializer;
import com.zallador.events.type.descriptor.api.impl.ValueHelper;

/**
 * Abstract class implementing basic functionality for EventSerializer
 */
public abstract class AbstractEventSerializer implements EventSerializer {
    /**
     * Set through setTypeDescriptor; verifyType passes it to ValueHelper, and subclasses such as
     * the array serializer cast it, so it must be set before values are serialized.
     */
    protected InternalTypeDescriptor type;

    /**
     * Creates the value with {@link #doCreateFieldValue}; if the value is not of the Java type of the
     * type descriptor, {@link #verifyType} reports it.
     */
    @Override
    public <T> Object createFieldValue(InternalEvent internalEvent, T typedValue, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        try {
            // Subclasses cast the value to the Java class they expect, so a value of the wrong
            // class shows up here as a ClassCastException; other exceptions pass through
            // unchanged.
            return doCreateFieldValue(internalEvent, typedValue, fieldDescriptor);
        } catch (ClassCastException e) {
            // verifyType can throw a more specific exception; if it returns normally, the original
            // cast failure is rethrown.
            verifyType(e, typedValue);
            throw e;
        }
    }

    @Override
    public <T> Object doCreateFieldValue(InternalEvent internalEvent, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        // The default suits values that protobuf accepts as they are.
        return value;
    }

    @Override
    public void verifyType(Throwable cause, Object javaValue) throws Exception {
        // Passes the original cause, the offending value and this serializer's type descriptor to
        // ValueHelper.checkType.
        ValueHelper.checkType(cause, javaValue, type);
    }

    @Override
    public void setTypeDescriptor(InternalTypeDescriptor type) {
        this.type = type;
    }

    /**
     * Each factory returns a new instance, so each type descriptor can keep its own serializer
     * bound to its own type.
     */
    public static EventSerializer getUnknownEventSerializer() {
        return new UnknownEventSerializer();
    }

    public static EventSerializer getStringEventSerializer() {
        return new StringEventSerializer();
    }

    public static EventSerializer getBooleanEventSerializer() {
        return new BooleanEventSerializer();
    }

    public static EventSerializer getInt32EventSerializer() {
        return new Int32EventSerializer();
    }

    public static EventSerializer getInt64EventSerializer() {
        return new Int64EventSerializer();
    }

    public static EventSerializer getFloat32EventSerializer() {
        return new Float32EventSerializer();
    }

    public static EventSerializer getFloat64EventSerializer() {
        return new Float64EventSerializer();
    }

    public static EventSerializer getBytesEventSerializer() {
        return new BytesEventSerializer();
    }

    public static EventSerializer getTimeEventSerializer() {
        return new TimeEventSerializer();
    }

    public static EventSerializer getEventTypeEventSerializer() {
        return new EventTypeEventSerializer();
    }

    public static EventSerializer getArrayEventSerializer() {
        return new ArrayEventSerializer();
    }

    public static EventSerializer getMapEventSerializer() {
        return new MapEventSerializer();
    }

    public static EventSerializer getAnyEventSerializer() {
        return new AnyEventSerializer();
    }

}
