/*
 * Descriptor for 64-bit integers held as Long: numeric, default 0L, internal name "Int64" and
 * serialized name "int64". Its checksum item, taken from the base class, is "Int64", and arrays of
 * it use Long[] element classes.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.Int64Descriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class Int64DescriptorImpl extends AbstractTypeDescriptor implements Int64Descriptor {

    public Int64DescriptorImpl() {
        super(Kind.INT64, AbstractSchemaHelper.getInt64Helper(), AbstractEventSerializer.getInt64EventSerializer(), AbstractEventDeSerializer.getInt64EventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Int64";
    }

    @Override
    public boolean isNumeric() {
        // Overrides the base default of false, so this kind counts as numeric.
        return true;
    }

    @Override
    public Long getDefaultValue() {
        // Autoboxed to a Long with value 0.
        return 0L;
    }

    @Override
    public Class<?> getJavaType() {
        return Long.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "int64";
    }

}
