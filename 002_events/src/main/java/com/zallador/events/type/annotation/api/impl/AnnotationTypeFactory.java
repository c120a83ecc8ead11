/*
 * Static, non-instantiable factory for the annotation builders. Each call constructs a new
 * AnnotationTypeBuilderImpl or AnnotationFieldDefinitionBuilderImpl, so separate callers never
 * share builder state.
 */
package com.zallador.events.type.annotation.api.impl;

import com.zallador.events.type.annotation.impl.AnnotationFieldDefinitionBuilderImpl;
import com.zallador.events.type.annotation.impl.AnnotationTypeBuilderImpl;

public final class AnnotationTypeFactory {

    private AnnotationTypeFactory() {
        // prevent object creation
    }

    public static AnnotationTypeBuilder getAnnotationTypeBuilder() {
        return new AnnotationTypeBuilderImpl();
    }

    public static AnnotationFieldDefinitionBuilder getAnnotationFieldDefinitionBuilder() {
        return new AnnotationFieldDefinitionBuilderImpl();
    }
}
