/*
 * Collects a qualified name, field definitions, annotations, info and provider, and turns them
 * into an immutable EventTypeImpl. Setters validate their input as it arrives. build() then checks
 * only that a name is set, and fills in a default info when none was given. The copy constructor
 * preloads everything from an existing type, and reset() empties the builder so it can be reused.
 */
package com.zallador.events.type.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.common.EventTypeValidation;
import com.zallador.events.common.Utilities;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.impl.EventTypeInfoBuilderImpl;

/**
 * Mutable {@link EventType}.
 */
public class EventTypeBuilderImpl extends AbstractEventTypeLike implements EventTypeBuilder {

	public EventTypeBuilderImpl() {
	}

	public EventTypeBuilderImpl(EventType eventType) {
		this.qualifiedName = eventType.getFullyQualifiedName();
		// Keeps the field order of getFields and reuses the same FieldDefinition instances.
		for (FieldDefinition fieldDefinition : eventType.getFields()) {
			this.fields.put(fieldDefinition.getName(), fieldDefinition);
		}
		this.annotations.addAll(eventType.getAnnotations());
		this.eventTypeInfo = eventType.getEventTypeInfo();
		this.eventTypeProvider = eventType.getEventTypeProvider();
	}

	/**
	 * Builds the event type. Without an explicit info the default info (unique, publishable, reliable) is used.
	 */
	@Override
	public EventType build() throws EventException {
		// A name set through setQualifiedNameUnchecked also passes this check.
		if (qualifiedName == null) {
			throw new EventException(Messages.getMessage("DEVDTE0013"));
		}
		EventTypeInfo info = eventTypeInfo;
		// The default info gets the same qualified name and the builder defaults of
		// EventTypeInfoBuilderImpl.
		if (info == null) {
			info = new EventTypeInfoBuilderImpl().setQualifiedName(qualifiedName).build();
		}
		// EventTypeImpl copies the fields and annotations into its own collections, so later
		// builder changes do not reach the built type.
		EventType eventType = new EventTypeImpl(qualifiedName, fields.values(), annotations, info, eventTypeProvider);
		// The type is returned only if EventTypeValidation.checkUniqueness completes without
		// throwing.
		EventTypeValidation.checkUniqueness(eventType);
		return eventType;
	}

	@Override
	public EventTypeBuilder reset() {
		qualifiedName = null;
		fields.clear();
		annotations.clear();
		eventTypeInfo = null;
		eventTypeProvider = null;
		return this;
	}

	@Override
	public EventTypeBuilder addFieldDefinition(FieldDefinition fieldDefinition) throws EventException {
		// Field names must be unique. The error message uses the current qualifiedName, which is
		// still null if no name has been set yet.
		if (fields.containsKey(fieldDefinition.getName())) {
			throw new EventException(Messages.getMessage("DEVDTE0018", fieldDefinition.getName(), qualifiedName));
		}
		fields.put(fieldDefinition.getName(), fieldDefinition);
		return this;
	}

	@Override
	public EventTypeBuilder addAnnotation(Annotation anAnnotation) throws EventException {
		AnnotationType annotationType = anAnnotation.getAnnotationType();
		if (!annotationType.isEventApplicable()) {
			throw new EventException(Messages.getMessage("DEVDTE0010", annotationType.getName()));
		}
		// A non-repeatable annotation type is rejected when getAnnotation already finds one with
		// the same type name. Repeatable types may be added any number of times.
		if (!annotationType.isRepeatable() && getAnnotation(annotationType.getName()) != null) {
			throw new EventException(Messages.getMessage("DEVDTE0024", annotationType.getName()));
		}
		annotations.add(anAnnotation);
		return this;
	}

	/**
	 * Sets the qualified name. It must consist of at least two identifiers separated by dots.
	 */
	@Override
	public EventTypeBuilder setQualifiedName(String qualifiedName) throws EventException {
		// The null test comes first so the matcher never sees null. indexOf rejects a name with no
		// dot, such as "Event", before the pattern is tried.
		if (qualifiedName == null || qualifiedName.indexOf('.') < 0
				|| !Utilities.TYPE_NAME_PATTERN.matcher(qualifiedName).matches()) {
			throw new EventException(Messages.getMessage("DEVDTE0003", qualifiedName));
		}
		this.qualifiedName = qualifiedName;
		return this;
	}

	/**
	 * Sets the qualified name without checking it, for internal types.
	 */
	public EventTypeBuilderImpl setQualifiedNameUnchecked(String qualifiedName) {
		// Bypasses the dot and pattern checks, so build() only checks that the name is non-null.
		this.qualifiedName = qualifiedName;
		return this;
	}

	@Override
	public EventTypeBuilder setEventTypeInfo(EventTypeInfo info) {
		this.eventTypeInfo = info;
		return this;
	}

	@Override
	public EventTypeBuilder setEventTypeProvider(EventTypeProvider provider) {
		this.eventTypeProvider = provider;
		return this;
	}
}
