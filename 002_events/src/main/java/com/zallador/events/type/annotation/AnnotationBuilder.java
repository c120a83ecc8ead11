/*
 * Mutable counterpart of Annotation: field values are set by name, then built.
 */
package com.zallador.events.type.annotation;

import com.zallador.events.common.EventException;

public interface AnnotationBuilder extends AnnotationLike {

	<T> AnnotationBuilder setValue(String fieldName, T fieldValue) throws EventException;

	AnnotationBuilder reset();

	Annotation build() throws EventException;

}
