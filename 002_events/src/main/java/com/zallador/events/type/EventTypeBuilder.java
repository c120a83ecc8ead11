/*
 * Mutable counterpart of EventType, sharing its EventTypeLike getters. Fields, annotations, name,
 * info and provider are set through calls that return this builder for chaining, and build() then
 * produces the EventType.
 */
package com.zallador.events.type;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

public interface EventTypeBuilder extends EventTypeLike {

    EventType build() throws EventException;
    EventTypeBuilder reset() throws EventException;

	EventTypeBuilder addFieldDefinition(FieldDefinition fieldDefinition) throws EventException;
	EventTypeBuilder addAnnotation(Annotation anAnnotation)  throws EventException;

	EventTypeBuilder setQualifiedName(String qualifiedName) throws EventException;
    /**
     * Unlike the name, field and annotation setters, the info and provider setters declare no
     * EventException.
     */
    EventTypeBuilder setEventTypeInfo(EventTypeInfo info);
    EventTypeBuilder setEventTypeProvider(EventTypeProvider provider);

}
