/*
 * Descriptor for 32-bit floating point values held as Float: numeric, default 0.0f, internal name
 * "Float32" and serialized name "float32". Its checksum item, taken from the base class, is
 * "Float32", and arrays of it use Float[] element classes.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.Float32Descriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class Float32DescriptorImpl extends AbstractTypeDescriptor implements Float32Descriptor {

    public Float32DescriptorImpl() {
        super(Kind.FLOAT32, AbstractSchemaHelper.getFloat32Helper(), AbstractEventSerializer.getFloat32EventSerializer(), AbstractEventDeSerializer.getFloat32EventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Float32";
    }

    @Override
    public boolean isNumeric() {
        // Overrides the base default of false, so this kind counts as numeric.
        return true;
    }

    @Override
    public Float getDefaultValue() {
        // Autoboxed to a Float with value 0.0.
        return 0f;
    }

    @Override
    public Class<?> getJavaType() {
        return Float.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "float32";
    }

}
