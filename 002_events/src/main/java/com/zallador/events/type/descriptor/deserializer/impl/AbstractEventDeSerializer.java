/*
 * Base for the deserializers that turn a field value already decoded by protobuf into the Java
 * value handed to callers. By default it returns the decoded value unchanged and reports the
 * DES1_PROTO25 byte format. Subclasses override getJavaFieldValue where a conversion is needed,
 * and may set byteFormat in their own constructor. The type descriptor is injected after
 * construction through setTypeDescriptor; array, map and event deserializers read it, so it must
 * be set before their getJavaFieldValue runs. Every static factory method returns a new instance
 * on each call.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.type.descriptor.api.impl.EventDeSerializer;

/**
 * Abstract class implementing basic functionality for EventDeSerializer
 */
public abstract class AbstractEventDeSerializer implements EventDeSerializer {
    /**
     * Null until setTypeDescriptor is called; subclasses cast it to the concrete descriptor kind
     * they expect.
     */
    protected InternalTypeDescriptor type;
    protected ByteFormat byteFormat;

    public AbstractEventDeSerializer() {
        // Subclass constructors run after this one, so a subclass can overwrite the format, as the
        // DES2 any-deserializer does.
        byteFormat = ByteFormat.DES1_PROTO25;
    }

    @Override
    public Object getJavaFieldValue(InternalEvent event, Object deserializedDatafield) throws EventException {
        // Identity conversion, used by subclasses whose decoded protobuf value already has the
        // wanted Java form.
        return deserializedDatafield;
    }

    @Override
    public void setTypeDescriptor(InternalTypeDescriptor type) {
        this.type = type;
    }

    @Override
    public ByteFormat getByteFormat() {
        return byteFormat;
    }

    public static EventDeSerializer getUnknownEventDeSerializer() {
        return new UnknownEventDeSerializer();
    }

    public static EventDeSerializer getStringEventDeSerializer() {
        return new StringEventDeSerializer();
    }

    public static EventDeSerializer getBooleanEventDeSerializer() {
        return new BooleanEventDeSerializer();
    }

    public static EventDeSerializer getInt32EventDeSerializer() {
        return new Int32EventDeSerializer();
    }

    public static EventDeSerializer getInt64EventDeSerializer() {
        return new Int64EventDeSerializer();
    }

    public static EventDeSerializer getFloat32EventDeSerializer() {
        return new Float32EventDeSerializer();
    }

    public static EventDeSerializer getFloat64EventDeSerializer() {
        return new Float64EventDeSerializer();
    }

    public static EventDeSerializer getBytesEventDeSerializer() {
        return new BytesEventDeSerializer();
    }

    public static EventDeSerializer getTimeEventDeSerializer() {
        return new TimeEventDeSerializer();
    }

    public static EventDeSerializer getEventTypeEventDeSerializer() {
        return new EventTypeEventDeSerializer();
    }

    public static EventDeSerializer getArrayEventDeSerializer() {
        return new ArrayEventDeSerializer();
    }

    public static EventDeSerializer getMapEventDeSerializer() {
        return new MapEventDeSerializer();
    }

    /**
     * @return DES1_PROTO25 version of any deserializer and DES2_PROTO25 version of any deserializer.
     */
    public static EventDeSerializer[] getAnyEventDeSerializer() {
        // Returns a fresh pair, DES1 first and DES2 second; each reports its own format through
        // getByteFormat.
        return new EventDeSerializer[] { new AnyEventDeSerializerDes1Proto25(), new AnyEventDeSerializerDes2Proto25() };
    }

}
