/*
 * Read-only view of an annotation type: its field definitions and whether it applies to events, to
 * fields, or may repeat.
 */
package com.zallador.events.type.annotation;

import java.util.List;

public interface AnnotationTypeLike {

	String getName();

	List<String> getFieldNames();

	boolean hasFieldName(String name);

	AnnotationFieldDefinition getFieldDefinition(String name);

	boolean isEventApplicable();

	boolean isFieldApplicable();

	boolean isRepeatable();

}
