/*
 * Typed field access by name on an annotation, plus its type.
 */
package com.zallador.events.type.annotation;

import com.zallador.events.common.EventException;

public interface AnnotationLike {

    <T> T getValue(String fieldName) throws EventException;

	AnnotationType getAnnotationType();

}
