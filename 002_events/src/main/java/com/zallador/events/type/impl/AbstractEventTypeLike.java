package com.zallador.events.type.impl;

import com.zallador.events.type.EventTypeLike;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for a (mutable) EventTypeBuilder and an (immutable) EventType.
 */
public abstract class AbstractEventTypeLike implements EventTypeLike {

	protected String qualifiedName;

	/**
	 * The field definitions by name, in the order they were added.
	 */
	protected Map<String, FieldDefinition> fields = new LinkedHashMap<>();

	protected List<Annotation> annotations = new ArrayList<>();

	protected EventTypeInfo eventTypeInfo;

	protected EventTypeProvider eventTypeProvider;

	@Override
	public String getFullyQualifiedName() {
		return qualifiedName;
	}

	@Override
	public List<Annotation> getAnnotations() {
		return Collections.unmodifiableList(annotations);
	}

	@Override
	public List<FieldDefinition> getFields() {
		return Collections.unmodifiableList(new ArrayList<>(fields.values()));
	}

	@Override
	public FieldDefinition getField(String name) {
		return fields.get(name);
	}

	@Override
	public EventTypeInfo getEventTypeInfo() {
		return eventTypeInfo;
	}

	@Override
	public EventTypeProvider getEventTypeProvider() {
		return eventTypeProvider;
	}

	/**
	 * Returns the first annotation of the given annotation type.
	 * 
	 * @param typeName
	 *            the name of the annotation type
	 * @return the annotation or <code>null</code> if the event type has none of this type
	 */
	public Annotation getAnnotation(String typeName) {
		for (Annotation annotation : annotations) {
			if (typeName.equals(annotation.getAnnotationType().getName())) {
				return annotation;
			}
		}
		return null;
	}
}
