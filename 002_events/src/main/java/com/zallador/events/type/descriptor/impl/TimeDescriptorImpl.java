/*
 * Describes the time type, whose values are java.util.Date objects with a null default. The base
 * class gets the TIME kind plus the time schema helper, serializer and deserializer. The internal
 * name and the checksum contribution both reuse getSerializedTypeName, so all three stay "time"
 * together if that name changes.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.type.TimeDescriptor;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

import java.util.Date;

/**
 * Default implementation of {@link TimeDescriptor}.
 */
public class TimeDescriptorImpl extends AbstractTypeDescriptor implements TimeDescriptor
{
    /**
     * Creates a new instance.
     */
    public TimeDescriptorImpl()
    {
        super(TypeDescriptor.Kind.TIME, AbstractSchemaHelper.getTimeHelper(), AbstractEventSerializer.getTimeEventSerializer(), AbstractEventDeSerializer.getTimeEventDeSerializer());
    }

    @Override
    public String getInternalTypeName()
    {
        return getSerializedTypeName();
    }

    /**
     * @return <code>true</code>
     */
    @Override
    public boolean isNumeric()
    {
        // Time is reported as numeric even though its Java class is Date, so code that branches on
        // isNumeric groups time values with the number types.
        return true;
    }

    /**
     * @return <code>null</code> as default value
     */
    @Override
    public Date getDefaultValue()
    {
        return null;
    }

    @Override
    public Class<?> getJavaType()
    {
        return java.util.Date.class;
    }

    @Override
    public String getSerializedTypeName()
    {
        return "time";
    }

    @Override
    public void addItemToCheckSum(Crc64 crc)
    {
        crc.addItemToChecksum(getSerializedTypeName());
    }
}
