/*
 * Holds the name and field type shared by a field-definition builder and the built definition;
 * subclasses assign the protected fields, and each getter returns them as stored, null until set.
 */
package com.zallador.events.type.annotation.impl;

import com.zallador.events.type.annotation.AnnotationFieldDefinitionLike;
import com.zallador.events.type.annotation.AnnotationFieldType;

/**
 * Base class for a (mutable) %AnnotationFieldDefinitionBuilder, and an
 * (immutable) %AnnotationFieldDefinition.
 */
public class AbstractAnnotationFieldDefinitionLike implements AnnotationFieldDefinitionLike {

    protected String name;

    protected AnnotationFieldType type;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AnnotationFieldType getType() {
        return type;
    }
}
