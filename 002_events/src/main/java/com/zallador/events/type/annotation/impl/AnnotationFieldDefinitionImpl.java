/*
 * Holds a field definition's name and type, both set in the constructor into fields of the base
 * class; toString renders them as the name, a spaced colon and the type's own text.
 */
package com.zallador.events.type.annotation.impl;

import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;

/**
 * Immutable %AnnotationFieldDefinition.
 */
public class AnnotationFieldDefinitionImpl extends AbstractAnnotationFieldDefinitionLike implements AnnotationFieldDefinition {

    public AnnotationFieldDefinitionImpl(String name, AnnotationFieldType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return name + " : " + type;
    }
}
