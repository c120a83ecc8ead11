/*
 * Stores a nested event as its own dynamic message after checking that the message type matches
 * the type the field expects; a mismatch raises an exception naming the event's type and the
 * expected type.
 */
package com.zallador.events.type.descriptor.serializer.impl;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.AbstractEvent;
import com.zallador.events.impl.InternalEvent;
import com.zallador.events.messages.impl.Messages;

/**
 * EventType serializer: the field holds the message of the event
 */
public class EventTypeEventSerializer extends AbstractEventSerializer {

    @Override
    public <T> Object doCreateFieldValue(InternalEvent event, T value, Descriptors.FieldDescriptor fieldDescriptor) throws Exception {
        Event nestedEvent = (Event) value;
        DynamicMessage message = ((AbstractEvent) nestedEvent).getDynamicMessage();
        // the message names hold the type name and the variant key
        if (!message.getDescriptorForType().getFullName().equals(fieldDescriptor.getMessageType().getFullName())) {
            throw new EventException(Messages.getMessage("DEVDTE0027",
                    nestedEvent.getTypeDefinition().getFullyQualifiedName(), type.getSerializedTypeName()));
        }
        return message;
    }
}
