/*
 * Descriptor for the ANY kind: values are held as Object, there is no default value, and the
 * serialized name is "any". It reports isAnyDefined as true, which array descriptors pass on when
 * their element type is ANY.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.AnyDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

/**
 * Internal class for the Type ANY.
 */
public class AnyDescriptorImpl extends AbstractTypeDescriptor implements AnyDescriptor {

    public AnyDescriptorImpl() {
        super(Kind.ANY, AbstractSchemaHelper.getAnyHelper(), AbstractEventSerializer.getAnyEventSerializer(), AbstractEventDeSerializer.getAnyEventDeSerializer());
    }

    @Override
    public String getInternalTypeName() {
        return "Any";
    }

    @Override
    public <T> T getDefaultValue() {
        // ANY has no default, so callers get null and must handle it.
        return null;
    }

    @Override
    public Class<?> getJavaType() {
        return Object.class;
    }

    @Override
    public String getSerializedTypeName() {
        return "any";
    }

    @Override
    public boolean isAnyDefined() {
        return true;
    }

}
