/*
 * Read-only view shared by EventType and EventTypeBuilder: annotations, ordered fields, field
 * lookup by name, info and provider.
 */
package com.zallador.events.type;

import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

import java.util.List;

public interface EventTypeLike extends TypeLike {

    List<Annotation> getAnnotations();

    List<FieldDefinition> getFields();

    FieldDefinition getField(String name);

    EventTypeInfo getEventTypeInfo();

    EventTypeProvider getEventTypeProvider();

}
