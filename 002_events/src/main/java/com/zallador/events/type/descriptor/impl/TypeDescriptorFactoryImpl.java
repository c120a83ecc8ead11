/*
 * Hands out type descriptors, reusing one instance per distinct type. The eight scalar descriptors
 * are static singletons created when the class loads, and the any descriptor is created on first
 * request. Event, array, map and unknown descriptors are cached in per-instance maps. Each of
 * these maps is guarded by synchronizing on itself and keyed by, respectively, the event type's
 * pure key, a CRC64 checksum of the array's shape, a checksum of the map's element types, and the
 * raw type name. Event type references skip the cache and get a new descriptor on every call.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.EventTypeReferenceImpl;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.AnyDescriptor;
import com.zallador.events.type.BooleanDescriptor;
import com.zallador.events.type.BytesDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.Float32Descriptor;
import com.zallador.events.type.Float64Descriptor;
import com.zallador.events.type.Int32Descriptor;
import com.zallador.events.type.Int64Descriptor;
import com.zallador.events.type.StringDescriptor;
import com.zallador.events.type.TimeDescriptor;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link TypeDescriptorFactory}.
 */
public class TypeDescriptorFactoryImpl implements TypeDescriptorFactory
{
    private static final StringDescriptor STRING = new StringDescriptorImpl();
    private static final BooleanDescriptor BOOLEAN = new BooleanDescriptorImpl();
    private static final Int32Descriptor INT32 = new Int32DescriptorImpl();
    private static final Int64Descriptor INT64 = new Int64DescriptorImpl();
    private static final Float64Descriptor FLOAT64 = new Float64DescriptorImpl();
    private static final Float32Descriptor FLOAT32 = new Float32DescriptorImpl();
    private static final BytesDescriptor BYTES = new BytesDescriptorImpl();
    private static final TimeDescriptor TIME = new TimeDescriptorImpl();
    /**
     * Shared by all factory instances; it stays null until the first call to any().
     */
    private static AnyDescriptor any = null;

    /**
     * These caches belong to one factory instance, so two factories can return different
     * descriptor objects for the same event, array, map or unknown type.
     */
    private Map<String, TypeDescriptor> eventTypeMap = new HashMap<String, TypeDescriptor>();
    private Map<String, TypeDescriptor> arrayTypeMap = new HashMap<String, TypeDescriptor>();
    private Map<String, TypeDescriptor> unknownTypeMap = new HashMap<String, TypeDescriptor>();
    private Map<String, TypeDescriptor> mapTypeMap = new HashMap<String, TypeDescriptor>();

    /**
     * Creates a new instance.
     */
    public TypeDescriptorFactoryImpl()
    {
    }

    @Override
    public TypeDescriptor string()
    {
        return STRING;
    }

    @Override
    public TypeDescriptor bool()
    {
        return BOOLEAN;
    }

    @Override
    public TypeDescriptor int32()
    {
        return INT32;
    }

    @Override
    public TypeDescriptor int64()
    {
        return INT64;
    }

    @Override
    public TypeDescriptor float32()
    {
        return FLOAT32;
    }

    @Override
    public TypeDescriptor float64()
    {
        return FLOAT64;
    }

    @Override
    public TypeDescriptor bytes()
    {
        return BYTES;
    }

    @Override
    public TypeDescriptor time()
    {
        return TIME;
    }

    @Override
    public TypeDescriptor any()
    {
        // The null check sits inside the lock, so concurrent callers on one factory do not each
        // create a descriptor.
        synchronized(this)
        {
            if(any == null)
            {
                any = new AnyDescriptorImpl();
            }
        }
        return any;
    }

    @Override
    public TypeDescriptor eventType(EventType eventType)
    {
        // event type references are not cached by their pure key
        if(eventType instanceof EventTypeReferenceImpl)
        {
            // A new descriptor is built on each call, so two requests for the same reference
            // return distinct objects.
            return new EventTypeDescriptorImpl(eventType);
        }

        synchronized(eventTypeMap)
        {
            String keyData;
            try
            {
                // The pure key identifies the event type in the cache. A failure to compute it is
                // rethrown unchecked, because this method declares no checked exception.
                keyData = eventType.getPureKey();
            }
            catch(EventException e)
            {
                throw new IllegalStateException(e);
            }

            TypeDescriptor result = eventTypeMap.get(keyData);
            // The lookup and the insert run under the same lock, so concurrent callers with the
            // same key receive the same descriptor.
            if(result == null)
            {
                result = new EventTypeDescriptorImpl(eventType);
                eventTypeMap.put(keyData, result);
            }
            return result;
        }
    }

    @Override
    public TypeDescriptor array(TypeDescriptor valueType, int dimension) throws EventException
    {
        // Arrays of arrays are not supported
        if(valueType.kind() == TypeDescriptor.Kind.ARRAY)
        {
            throw new EventException(Messages.getMessage("DEVDTE0014"));
        }

        // The dimension must be positive for all arrays
        if(dimension <= 0)
        {
            throw new EventException(Messages.getMessage("DEVDTE0017"));
        }

        // The array key is a checksum of "array", "[", the element type's key contribution, "]"
        // and the dimension in parentheses; for dimension 2 the last item is "(2)". The same
        // element type with another dimension therefore gets its own cached descriptor. valueType
        // must implement InternalTypeDescriptor.
        Crc64 crc = new Crc64();
        crc.addItemToChecksum("array");
        crc.addItemToChecksum("[");
        ((InternalTypeDescriptor)valueType).addCrcForKey(crc);
        crc.addItemToChecksum("]");
        crc.addItemToChecksum("(" + dimension + ")");
        // The checksum string alone is the cache key; a cached descriptor is not compared against
        // the arguments.
        String keyObject = crc.getChecksum();

        synchronized(arrayTypeMap)
        {
            TypeDescriptor result = arrayTypeMap.get(keyObject);
            if(result == null)
            {
                result = new ArrayDescriptorImpl(valueType, dimension);
                arrayTypeMap.put(keyObject, result);
            }
            return result;
        }
    }

    @Override
    public TypeDescriptor map(TypeDescriptor keyType, TypeDescriptor valueType) throws EventException
    {
        // Built like the array key: "map", "<", the key type's contribution, ",", the value type's
        // contribution and ">", with key before value. Unlike array(), no kind is rejected here.
        // Both arguments must implement InternalTypeDescriptor.
        Crc64 crc = new Crc64();
        crc.addItemToChecksum("map");
        crc.addItemToChecksum("<");
        ((InternalTypeDescriptor)keyType).addCrcForKey(crc);
        crc.addItemToChecksum(",");
        ((InternalTypeDescriptor)valueType).addCrcForKey(crc);
        crc.addItemToChecksum(">");
        String key = crc.getChecksum();

        synchronized(mapTypeMap)
        {
            TypeDescriptor result = mapTypeMap.get(key);
            if(result == null)
            {
                result = new MapDescriptorImpl(keyType, valueType);
                mapTypeMap.put(key, result);
            }
            return result;
        }
    }

    @Override
    public TypeDescriptor unknown(String unknownTypeName)
    {
        synchronized(unknownTypeMap)
        {
            // Cached by the exact name string, so names that differ only in case or spacing get
            // separate descriptors.
            TypeDescriptor result = unknownTypeMap.get(unknownTypeName);
            if(result == null)
            {
                result = new UnknownTypeDescriptorImpl(unknownTypeName);
                unknownTypeMap.put(unknownTypeName, result);
            }
            return result;
        }
    }
}
