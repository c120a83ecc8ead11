/*
 * Read-only name and value type of an annotation field.
 */
package com.zallador.events.type.annotation;

public interface AnnotationFieldDefinitionLike {

	String getName();

	AnnotationFieldType getType();

}
