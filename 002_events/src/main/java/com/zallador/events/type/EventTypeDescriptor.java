/*
 * Descriptor for a field whose value is another event type.
 */
package com.zallador.events.type;

public interface EventTypeDescriptor extends TypeDescriptor {
    /**
     * Gives the nested event type that this descriptor refers to.
     */
    EventType getEventType();
}
