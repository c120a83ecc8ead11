/*
 * Describes a type whose text could not be resolved: it keeps that text and returns it as its
 * name, internal name and serialized name. It is paired with the unknown schema helper, whose
 * schema stores the field as protobuf bytes, and with the unknown serializer and deserializer. It
 * has no Java type and no default value, so both getters return null.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.type.UnknownTypeDescriptor;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

/**
 * Descriptor of a type that could not be resolved. It keeps the type text as it was given.
 */
public class UnknownTypeDescriptorImpl extends AbstractTypeDescriptor implements UnknownTypeDescriptor {

    private String name;

    public UnknownTypeDescriptorImpl(String name) {
        // The base class gets kind UNKNOWN; the helper and serializer factories build new
        // instances on each call, so no two descriptors share them.
        super(Kind.UNKNOWN, AbstractSchemaHelper.getUnknownHelper(), AbstractEventSerializer.getUnknownEventSerializer(), AbstractEventDeSerializer.getUnknownEventDeSerializer());
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInternalTypeName() {
        return name;
    }

    @Override
    public <T> T getDefaultValue() {
        return null;
    }

    @Override
    public Class<?> getJavaType() {
        return null;
    }

    /**
     * @return the type text as it was given
     */
    @Override
    public String getSerializedTypeName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the type text, so unknown descriptors with different text
        // usually hash apart; a null name throws here.
        return 31 * super.hashCode() + name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The type text is compared only once the base check has passed; a null name throws here.
        if (!super.equals(obj)) return false;
        return name.equals(((UnknownTypeDescriptorImpl) obj).name);
    }
}
