/*
 * Immutable annotation value; toBuilder() gives a builder for making a modified copy.
 */
package com.zallador.events.type.annotation;

public interface Annotation extends AnnotationLike {

	AnnotationBuilder toBuilder();

}
