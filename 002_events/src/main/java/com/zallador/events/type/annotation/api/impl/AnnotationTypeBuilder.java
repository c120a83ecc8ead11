/*
 * Mutable counterpart of AnnotationType: set the name and field definitions through chained calls,
 * which may throw EventException, and then build() yields the AnnotationType.
 */
package com.zallador.events.type.annotation.api.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.annotation.AnnotationTypeLike;

public interface AnnotationTypeBuilder extends AnnotationTypeLike {

    AnnotationTypeBuilder setQualifiedName(String name) throws EventException;

    AnnotationTypeBuilder addFieldDefinition(AnnotationFieldDefinition fieldDefinition) throws EventException;

    /**
     * These flags are read back through isEventApplicable, isFieldApplicable and isRepeatable on
     * the shared view.
     */
    AnnotationTypeBuilder setEventApplicable(boolean applicable);

    AnnotationTypeBuilder setFieldApplicable(boolean applicable);

    AnnotationTypeBuilder setRepeatable(boolean repeatable);

    AnnotationTypeBuilder reset();

    AnnotationType build() throws EventException;
}
