/*
 * Descriptor for boolean values: Java type Boolean, default false, internal name "Boolean" and
 * serialized name "boolean". It is not numeric, and through the base class it contributes
 * "Boolean" to checksums.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.BooleanDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

public class BooleanDescriptorImpl  extends AbstractTypeDescriptor implements BooleanDescriptor {

    public BooleanDescriptorImpl() {
        super(Kind.BOOLEAN, AbstractSchemaHelper.getBooleanHelper(), AbstractEventSerializer.getBooleanEventSerializer(), AbstractEventDeSerializer.getBooleanEventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Boolean";
    }

    @Override
    public Boolean getDefaultValue() {
        // Returns the shared Boolean.FALSE constant rather than a new object.
        return Boolean.FALSE;
    }

    @Override
    public Class<?> getJavaType() {
        return Boolean.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "boolean";
    }

}
