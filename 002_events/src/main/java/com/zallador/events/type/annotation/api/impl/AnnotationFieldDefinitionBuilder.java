/*
 * Mutable counterpart of AnnotationFieldDefinition: set the name and AnnotationFieldType through
 * chained calls, then build() yields the definition. Only setName and build declare
 * EventException, while setType and reset do not.
 */
package com.zallador.events.type.annotation.api.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldDefinitionLike;
import com.zallador.events.type.annotation.AnnotationFieldType;

public interface AnnotationFieldDefinitionBuilder extends AnnotationFieldDefinitionLike {

    public AnnotationFieldDefinitionBuilder setName(String fieldName) throws EventException;

    public AnnotationFieldDefinitionBuilder setType(AnnotationFieldType type);

    public AnnotationFieldDefinitionBuilder reset();

    public AnnotationFieldDefinition build() throws EventException;

}
