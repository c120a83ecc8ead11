/*
 * Immutable definition of one named, typed annotation field.
 */
package com.zallador.events.type.annotation;

public interface AnnotationFieldDefinition extends AnnotationFieldDefinitionLike {
}
