/*
 * Builds a field definition step by step. setName checks the name against a pattern, setType
 * accepts any value, and addAnnotation enforces whether an annotation may be used on a field and
 * whether it may repeat. build() requires a name and a type and then creates an immutable
 * FieldDefinitionImpl. The copy constructor preloads an existing definition, and reset() clears
 * everything so the builder can be reused.
 */
package com.zallador.events.type.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.regex.Pattern;

/**
 * Mutable {@link FieldDefinition}.
 */
public class FieldDefinitionBuilderImpl extends AbstractFieldDefinitionLike implements FieldDefinitionBuilder {

	/**
	 * A field name starts with a letter or underscore, followed by letters, decimal digits or underscores.
	 */
	private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

	public FieldDefinitionBuilderImpl() {
	}

	/**
	 * Reuses the same type descriptor and annotation instances.
	 */
	public FieldDefinitionBuilderImpl(FieldDefinition fieldDefinition) {
		this.name = fieldDefinition.getName();
		this.type = fieldDefinition.getType();
		this.annotations.addAll(fieldDefinition.getAnnotations());
	}

	@Override
	public FieldDefinition build() throws EventException {
		// The name is checked before the type. The type error message therefore always has a name
		// to report.
		if (name == null) {
			throw new EventException(Messages.getMessage("DEVDTE0005"));
		}
		if (type == null) {
			throw new EventException(Messages.getMessage("DEVDTE0006", name));
		}
		// FieldDefinitionImpl copies the annotation list, so reusing the builder afterwards does
		// not change the result.
		return new FieldDefinitionImpl(name, type, annotations);
	}

	@Override
	public FieldDefinitionBuilder reset() {
		name = null;
		type = null;
		annotations.clear();
		return this;
	}

	@Override
	public FieldDefinitionBuilder setName(String name) throws EventException {
		// For example, "_x1" is accepted, while "1x", "a-b" and "" are rejected. The null test
		// keeps null away from the matcher.
		if (name == null || !FIELD_NAME_PATTERN.matcher(name).matches()) {
			throw new EventException(Messages.getMessage("DEVDTE0004", name));
		}
		this.name = name;
		return this;
	}

	@Override
	public FieldDefinitionBuilder setType(TypeDescriptor type) {
		// Null is allowed here and is only rejected in build().
		this.type = type;
		return this;
	}

	@Override
	public FieldDefinitionBuilder addAnnotation(Annotation anAnnotation) throws EventException {
		AnnotationType annotationType = anAnnotation.getAnnotationType();
		if (!annotationType.isFieldApplicable()) {
			throw new EventException(Messages.getMessage("DEVDTE0021", annotationType.getName()));
		}
		// Annotations are compared by type name. A second annotation of a non-repeatable type is
		// rejected with the same message key the event type builder uses.
		if (!annotationType.isRepeatable()) {
			for (Annotation annotation : annotations) {
				if (annotation.getAnnotationType().getName().equals(annotationType.getName())) {
					throw new EventException(Messages.getMessage("DEVDTE0024", annotationType.getName()));
				}
			}
		}
		annotations.add(anAnnotation);
		return this;
	}
}
