/*
 * Base for the type descriptors. Each subclass passes its kind, its schema helpers, one serializer
 * and its deserializers to the constructor. The constructor links each of them back to this
 * descriptor and indexes helpers and deserializers by ByteFormat ordinal. Once construction is
 * done, every ByteFormat ordinal has an entry, so getSchemaHelper and getEventDeSerializer are
 * plain map lookups. Equality, hashing and the default checksum rest on the kind and on the
 * internal type name that subclasses supply.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.descriptor.api.impl.EventDeSerializer;
import com.zallador.events.type.descriptor.api.impl.EventSerializer;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTypeDescriptor implements InternalTypeDescriptor {

    private Kind kind;

    /**
     * Cache of the array classes built by getArrayElementClass, keyed by dimension. Dimension 1 is
     * never stored here.
     */
    private Map<Integer, Class<?>> arrayClasses = new HashMap<>();

    protected Map<Integer, SchemaHelper> schemaHelpers = new HashMap<>();

    protected Map<Integer, EventDeSerializer> eventDeSerializers = new HashMap<>();

    protected EventSerializer eventSerializer;

    /**
     * Newest format among the registered schema helpers, folded through evalNewestByteFormat
     * starting from DES1_PROTO25.
     */
    protected ByteFormat maxSchemaHelperByteFormat = ByteFormat.DES1_PROTO25;

    public AbstractTypeDescriptor(Kind kind, AbstractSchemaHelper[] schemaHelpers, EventSerializer es, EventDeSerializer... eventDeSerializers) {
        super();
        this.kind = kind;
        eventSerializer = es;
        for (AbstractSchemaHelper schemaHelper : schemaHelpers) {
            schemaHelper.setTypeDescriptor(this);
            ByteFormat bf = schemaHelper.getByteFormat();
            // If two helpers share a format, the later one overwrites the earlier one in the map.
            this.schemaHelpers.put(bf.ordinal(), schemaHelper);
            maxSchemaHelperByteFormat = maxSchemaHelperByteFormat.evalNewestByteFormat(bf);
        }
        eventSerializer.setTypeDescriptor(this);

        for (EventDeSerializer eds : eventDeSerializers) {
            eds.setTypeDescriptor(this);
            this.eventDeSerializers.put(eds.getByteFormat().ordinal(), eds);
        }

        // a format without its own SchemaHelper / EventDeSerializer reuses the one of the nearest lower ordinal
        SchemaHelper lastValidSchemaHelper = null;
        EventDeSerializer lastValidEventDeSerializer = null;
        // values() runs in ordinal order, so a missing entry takes the last one registered below
        // it. For example, with deserializers only at ordinals 0 and 2, ordinal 1 gets the one
        // from 0 and ordinal 3 gets the one from 2. Ordinals below the lowest registered one are
        // filled with null.
        for (ByteFormat bf : ByteFormat.values()) {
            SchemaHelper schemaHelper = this.schemaHelpers.get(bf.ordinal());
            if (schemaHelper != null) {
                lastValidSchemaHelper = schemaHelper;
            } else {
                this.schemaHelpers.put(bf.ordinal(), lastValidSchemaHelper);
            }
            EventDeSerializer eventDeSerializer = this.eventDeSerializers.get(bf.ordinal());
            if (eventDeSerializer != null) {
                lastValidEventDeSerializer = eventDeSerializer;
            } else {
                this.eventDeSerializers.put(bf.ordinal(), lastValidEventDeSerializer);
            }
        }
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public String getInternalTypeNameForProtobuf() throws EventException {
        return getInternalTypeName(); // defaults to the internal type name
    }

    public String toString() {
        return getSerializedTypeName();
    }
    
    

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public SchemaHelper getSchemaHelper(ByteFormat byteFormat) {
        return schemaHelpers.get(byteFormat.ordinal());
    }

    @Override
    public Class<?> getArrayElementClass(int dimension) {
        // Expects a dimension of at least 1. Each higher dimension wraps the class one level below
        // in an array class, so for Int32 dimension 3 gives Integer[][].class. Results are cached
        // per dimension.
        if (dimension == 1) {
            return getJavaType();
        }
        Class<?> result = arrayClasses.get(dimension);
        if (result == null) {
            result = Array.newInstance(getArrayElementClass(dimension - 1), 0).getClass();
            arrayClasses.put(dimension, result);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the exact class and the kind.
        return kind.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AbstractTypeDescriptor other = (AbstractTypeDescriptor) obj;
        return this.kind == other.kind;
    }

    @Override
    public void addItemToCheckSum(Crc64 crc) {
        // Whitespace is stripped so that spacing inside the name cannot change the checksum, e.g.
        // an Int32 descriptor adds "Int32".
        crc.addItemToChecksum(getInternalTypeName().replaceAll("\\s", ""));
    }

    @Override
    public boolean isScalar() {
        return true;
    }
    
    @Override
    public EventSerializer getEventSerializer() {
        return eventSerializer;
    }

    @Override
    public EventDeSerializer getEventDeSerializer(ByteFormat byteFormat) {
        return eventDeSerializers.get(byteFormat.ordinal());
    }

    @Override
    public boolean isAnyDefined() {
        return false;
    }

    public static String showValue(Object value) {
        StringBuilder sb = new StringBuilder();
        // A null value becomes the text "null".
        sb.append(value);
        return sb.toString();
    }

    @Override
    public List<EventType> getChildEventTypes() {
        return Collections.emptyList();
    }

    @Override
    public void addCrcForKey(Crc64 crc) throws EventException {
        // By default the key contribution is the same item that the checksum receives.
        addItemToCheckSum(crc);
    }

}
