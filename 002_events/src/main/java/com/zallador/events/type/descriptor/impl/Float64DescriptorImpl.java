/*
 * Descriptor for 64-bit floating point values held as Double: numeric, default 0.0d, internal name
 * "Float64" and serialized name "float64". Its checksum item, taken from the base class, is
 * "Float64", and arrays of it use Double[] element classes.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.Float64Descriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class Float64DescriptorImpl extends AbstractTypeDescriptor implements Float64Descriptor {

    public Float64DescriptorImpl() {
        super(Kind.FLOAT64, AbstractSchemaHelper.getFloat64Helper(), AbstractEventSerializer.getFloat64EventSerializer(), AbstractEventDeSerializer.getFloat64EventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Float64";
    }

    @Override
    public boolean isNumeric() {
        // Overrides the base default of false, so this kind counts as numeric.
        return true;
    }

    @Override
    public Double getDefaultValue() {
        // Autoboxed to a Double with value 0.0.
        return 0d;
    }

    @Override
    public Class<?> getJavaType() {
        return Double.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "float64";
    }

}
