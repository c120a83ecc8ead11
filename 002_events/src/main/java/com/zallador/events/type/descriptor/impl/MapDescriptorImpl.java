/*
 * Describes a map type by holding a key descriptor and a value descriptor and deriving its names,
 * checksums and child event types from those two. Each of these is built by delegating to the key
 * descriptor first and the value descriptor second, wrapped in fixed text. The base class receives
 * the MAP kind together with the map-specific schema helper, serializer and deserializer. Equality
 * and hashing extend the base class's with the two element descriptors, so two instances with
 * equal key and value types compare equal when the base state also matches.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link MapDescriptor}.
 */
public class MapDescriptorImpl extends AbstractTypeDescriptor implements MapDescriptor
{
    private InternalTypeDescriptor keyType;
    private InternalTypeDescriptor valueType;

    /**
     * Creates a new instance with the supplied key type and value type.
     *
     * @param keyType
     *            the key type
     * @param valueType
     *            the value type
     */
    public MapDescriptorImpl(TypeDescriptor keyType, TypeDescriptor valueType)
    {
        super(TypeDescriptor.Kind.MAP, AbstractSchemaHelper.getMapHelper(), AbstractEventSerializer.getMapEventSerializer(), AbstractEventDeSerializer.getMapEventDeSerializer());

        // Both arguments must also implement InternalTypeDescriptor, or these casts throw
        // ClassCastException. A null passes the cast, but the name, checksum and child-type
        // methods below call through these fields directly.
        this.keyType = (InternalTypeDescriptor)keyType;
        this.valueType = (InternalTypeDescriptor)valueType;
    }

    @Override
    public TypeDescriptor getKeyType()
    {
        return keyType;
    }

    @Override
    public TypeDescriptor getValueType()
    {
        return valueType;
    }

    @Override
    public String getInternalTypeName()
    {
        // A map from string to string gives "map<String,String>", because each element supplies
        // its internal name.
        return "map<" + keyType.getInternalTypeName() + "," + valueType.getInternalTypeName() + ">";
    }

    @Override
    public String getInternalTypeNameForProtobuf() throws EventException
    {
        // Joins key, value and the suffix with underscores, so key name K and value name V give
        // "K_V_map". Both element descriptors must extend AbstractTypeDescriptor for these casts.
        return ((AbstractTypeDescriptor)keyType).getInternalTypeNameForProtobuf() + "_" +
               ((AbstractTypeDescriptor)valueType).getInternalTypeNameForProtobuf() + "_" + "map";
    }

    /**
     * @return <code>null</code> as default value
     */
    @Override
    public <T> T getDefaultValue()
    {
        return null;
    }

    @Override
    public Class<?> getJavaType()
    {
        return java.util.HashMap.class;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Null element descriptors hash as 0, which matches the null handling in equals, so equal
        // objects get equal hashes.
        result = prime * result + ((keyType == null) ? 0 : keyType.hashCode());
        result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(!super.equals(obj))
        {
            return false;
        }

        // The exact class is compared, so an instance of a subclass never equals a
        // MapDescriptorImpl, even with the same element types.
        if(getClass() != obj.getClass())
        {
            return false;
        }

        MapDescriptorImpl other = (MapDescriptorImpl)obj;
        // Null-tolerant comparison: two null key types match, but one null and one non-null do
        // not.
        if(keyType == null)
        {
            if(other.keyType != null)
            {
                return false;
            }
        }
        else if(!keyType.equals(other.keyType))
        {
            return false;
        }

        if(valueType == null)
        {
            if(other.valueType != null)
            {
                return false;
            }
        }
        else if(!valueType.equals(other.valueType))
        {
            return false;
        }
        return true;
    }

    @Override
    public String getSerializedTypeName()
    {
        // Uses the lowercase serialized names, so a string key with a time value gives
        // "map<string,time>".
        return "map<" + keyType.getSerializedTypeName() + "," + valueType.getSerializedTypeName() + ">";
    }

    @Override
    public void addItemToCheckSum(Crc64 crc)
    {
        crc.addItemToChecksum("map<");
        // All whitespace is stripped from the element names, so a nested name such as "map<string,
        // time>" contributes "map<string,time>".
        crc.addItemToChecksum(keyType.getSerializedTypeName().replaceAll("\\s", ""));
        crc.addItemToChecksum(",");
        crc.addItemToChecksum(valueType.getSerializedTypeName().replaceAll("\\s", ""));
        crc.addItemToChecksum(">");
    }

    @Override
    public boolean isScalar()
    {
        return false;
    }

    @Override
    public boolean isAnyDefined()
    {
        // True when either element reports an any definition; a nested map element applies this
        // same rule to its own elements.
        return keyType.isAnyDefined() || valueType.isAnyDefined();
    }

    @Override
    public List<EventType> getChildEventTypes()
    {
        List<EventType> result = new ArrayList<EventType>();
        // The key's child event types come first, then the value's. Duplicates are kept, so an
        // event type used as both key and value appears twice.
        result.addAll(((InternalTypeDescriptor)getKeyType()).getChildEventTypes());
        result.addAll(((InternalTypeDescriptor)getValueType()).getChildEventTypes());
        return result;
    }

    @Override
    public void addCrcForKey(Crc64 crc) throws EventException
    {
        // Unlike addItemToCheckSum, which hashes serialized names, this delegates to each
        // element's own addCrcForKey. The key checksums that the factory caches on for nested
        // types therefore follow these contributions.
        crc.addItemToChecksum("map<");
        keyType.addCrcForKey(crc);
        crc.addItemToChecksum(",");
        valueType.addCrcForKey(crc);
        crc.addItemToChecksum(">");
    }
}
