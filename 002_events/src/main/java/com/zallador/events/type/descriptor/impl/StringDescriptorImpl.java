/*
 * Describes the string type. It passes the STRING kind and the string schema helper, serializer
 * and deserializer to the base class. It reports java.lang.String as its Java class and the empty
 * string as its default value.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.StringDescriptor;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

/**
 * Default implementation of {@link StringDescriptor}.
 */
public class StringDescriptorImpl extends AbstractTypeDescriptor implements StringDescriptor
{
    /**
     * Creates a new instance.
     */
    public StringDescriptorImpl()
    {
        super(TypeDescriptor.Kind.STRING, AbstractSchemaHelper.getStringHelper(), AbstractEventSerializer.getStringEventSerializer(), AbstractEventDeSerializer.getStringEventDeSerializer());
    }

    @Override
    public String getInternalTypeName()
    {
        // The internal name "String" differs from the serialized name "string" below. Names
        // composed by container descriptors, such as the internal or serialized map name, pick up
        // whichever form they ask for.
        return "String";
    }

    /**
     * @return the empty string as default value
     */
    @Override
    public String getDefaultValue()
    {
        return "";
    }

    @Override
    public Class<?> getJavaType()
    {
        return String.class;
    }

    @Override
    public String getSerializedTypeName()
    {
        return "string";
    }
}
