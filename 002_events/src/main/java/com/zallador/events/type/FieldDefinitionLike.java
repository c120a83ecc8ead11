package com.zallador.events.type;

import com.zallador.events.type.annotation.Annotation;

import java.util.Collection;

public interface FieldDefinitionLike {

	/**
	 * The name of the field definition.
	 * @return The name for this field definition.
	 */
	String getName();

	/**
	 * The type of the field definition.
	 * @return The type of this field definition.
	 */
	TypeDescriptor getType();


	/**
	 * This returns a Collection, unlike EventTypeLike's List, so no annotation order is promised.
	 */
	Collection<Annotation> getAnnotations();

}
