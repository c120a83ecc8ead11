/*
 * Descriptor for 32-bit integers held as Integer: numeric, default 0, internal name "Int32" and
 * serialized name "int32". Its checksum item, taken from the base class, is "Int32", and arrays of
 * it use Integer[] element classes.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.Int32Descriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class Int32DescriptorImpl extends AbstractTypeDescriptor implements Int32Descriptor {

    public Int32DescriptorImpl() {
        super(Kind.INT32, AbstractSchemaHelper.getInt32Helper(), AbstractEventSerializer.getInt32EventSerializer(), AbstractEventDeSerializer.getInt32EventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Int32";
    }

    @Override
    public boolean isNumeric() {
        // Overrides the base default of false, so this kind counts as numeric.
        return true;
    }

    @Override
    public Integer getDefaultValue() {
        // Autoboxed to an Integer with value 0.
        return 0;
    }

    @Override
    public Class<?> getJavaType() {
        return Integer.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "int32";
    }

}
