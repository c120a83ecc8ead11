/*
 * Holds an immutable field definition. It copies the annotations it is given and turns back into a
 * builder through toBuilder.
 */
package com.zallador.events.type.impl;

import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.annotation.Annotation;

import java.util.Collection;

/**
 * Immutable {@link FieldDefinition}.
 */
public class FieldDefinitionImpl extends AbstractFieldDefinitionLike implements FieldDefinition {

	public FieldDefinitionImpl(String name, TypeDescriptor type, Collection<Annotation> annotations) {
		this.name = name;
		this.type = type;
		// The list is copied, so later changes to the caller's collection do not reach this
		// definition.
		this.annotations.addAll(annotations);
	}

	@Override
	public FieldDefinitionBuilder toBuilder() {
		return new FieldDefinitionBuilderImpl(this);
	}

	@Override
	public String toString() {
		// Returns the name only. The type is not included.
		return name;
	}
}
