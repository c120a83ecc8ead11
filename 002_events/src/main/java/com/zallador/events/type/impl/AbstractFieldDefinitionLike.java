/*
 * Holds the name, type and annotations shared by the mutable and immutable field definition
 * classes. Subclasses assign these protected fields directly in their constructors and setters,
 * and these getters expose them.
 */
package com.zallador.events.type.impl;

import com.zallador.events.type.FieldDefinitionLike;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.annotation.Annotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base class for a (mutable) FieldDefinitionBuilder and an (immutable) FieldDefinition.
 */
public abstract class AbstractFieldDefinitionLike implements FieldDefinitionLike {

	protected String name;

	protected TypeDescriptor type;

	protected List<Annotation> annotations = new ArrayList<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TypeDescriptor getType() {
		return type;
	}

	@Override
	public Collection<Annotation> getAnnotations() {
		// Returns a read-only view of the live list, so later changes made through a builder show
		// through the returned collection.
		return Collections.unmodifiableList(annotations);
	}
}
