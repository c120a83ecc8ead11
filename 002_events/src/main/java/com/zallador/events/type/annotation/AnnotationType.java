/*
 * Annotation type that can create builders for its own annotations.
 */
package com.zallador.events.type.annotation;

public interface AnnotationType extends AnnotationTypeLike {

	AnnotationBuilder createAnnotationBuilder();

}
