/*
 * Mutable counterpart of FieldDefinition: name, type and annotations are set through chained
 * calls, then build() yields the definition.
 */
package com.zallador.events.type;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.Annotation;

public interface FieldDefinitionBuilder extends FieldDefinitionLike {

	FieldDefinition build() throws EventException;

	FieldDefinitionBuilder reset();

	FieldDefinitionBuilder setName(String name) throws EventException;

	/**
	 * Only setName, addAnnotation and build declare EventException.
	 */
	FieldDefinitionBuilder setType(TypeDescriptor type);

	FieldDefinitionBuilder addAnnotation(Annotation anAnnotation) throws EventException;

}
