package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.impl.EventTypeImpl;

/**
 * Schema helper of a nested event type: the field holds the message of the nested event.
 */
public class EventTypeSchemaHelper extends AbstractSchemaHelper {

    @Override
    public void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) throws EventException {
        fdpBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE);
        fdpBuilder.setTypeName("." + type.getInternalTypeNameForProtobuf());
    }

    @Override
    public Descriptors.FileDescriptor getFileDescriptor() throws EventException {
        // resolves an event type reference to its event type
        type.getInternalTypeNameForProtobuf();
        return ((EventTypeImpl) ((EventTypeDescriptor) type).getEventType()).getDescriptor().getFile();
    }
}
