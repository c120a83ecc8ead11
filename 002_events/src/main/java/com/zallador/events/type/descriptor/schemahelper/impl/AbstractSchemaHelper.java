package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;

import java.util.List;
import java.util.Map;

/**
 * Abstract class implementing basic functionality for SchemaHelper. A helper of a scalar type only sets
 * the field type; the helpers of the other types also provide the protobuf file defining their messages.
 * All schemas are proto2 without package.
 */
public abstract class AbstractSchemaHelper implements SchemaHelper {
    protected InternalTypeDescriptor type;
    protected ByteFormat byteFormat;

    public AbstractSchemaHelper() {
        byteFormat = ByteFormat.DES1_PROTO25;
    }

    public void setTypeDescriptor(InternalTypeDescriptor type) {
        this.type = type;
    }

    public ByteFormat getByteFormat() {
        return byteFormat;
    }

    /**
     * @return <code>null</code>, as a scalar field needs no further file
     */
    @Override
    public Descriptors.FileDescriptor getFileDescriptor() throws EventException {
        return null;
    }

    @Override
    public void init() {
        // nothing to initialize
    }

    /**
     * Adds a file to the dependencies, keyed by its name; files of the same name define the same messages.
     *
     * @param dependencies - the dependencies by file name
     * @param fileDescriptor - the file to add, may be null
     */
    public static void addDependency(Map<String, Descriptors.FileDescriptor> dependencies, Descriptors.FileDescriptor fileDescriptor) {
        if (fileDescriptor != null) {
            dependencies.putIfAbsent(fileDescriptor.getName(), fileDescriptor);
        }
    }

    /**
     * Builds a file holding the given messages.
     *
     * @param name - the name of the file
     * @param messages - the messages of the file
     * @param dependencies - the files defining the message types the messages use, by file name
     * @return the file descriptor
     * @throws EventException if the schema is invalid
     */
    public static Descriptors.FileDescriptor buildFileDescriptor(String name, List<DescriptorProtos.DescriptorProto> messages,
            Map<String, Descriptors.FileDescriptor> dependencies) throws EventException {
        DescriptorProtos.FileDescriptorProto fileProto = DescriptorProtos.FileDescriptorProto.newBuilder()
                .setName(name)
                .addAllDependency(dependencies.keySet())
                .addAllMessageType(messages)
                .build();
        try {
            return Descriptors.FileDescriptor.buildFrom(fileProto, dependencies.values().toArray(new Descriptors.FileDescriptor[0]));
        } catch (Descriptors.DescriptorValidationException e) {
            throw new EventException(Messages.getMessage("DEVDTE0026", name, e.getMessage()), e);
        }
    }

    public static AbstractSchemaHelper[] getUnknownHelper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_BYTES) };
    }

    public static AbstractSchemaHelper[] getStringHelper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING) };
    }

    public static AbstractSchemaHelper[] getBooleanHelper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_BOOL) };
    }

    public static AbstractSchemaHelper[] getInt32Helper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32) };
    }

    public static AbstractSchemaHelper[] getInt64Helper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64) };
    }

    public static AbstractSchemaHelper[] getFloat32Helper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_FLOAT) };
    }

    public static AbstractSchemaHelper[] getFloat64Helper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE) };
    }

    public static AbstractSchemaHelper[] getBytesHelper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_BYTES) };
    }

    /**
     * @return the helper of the time type, stored as milliseconds since the epoch
     */
    public static AbstractSchemaHelper[] getTimeHelper() {
        return new AbstractSchemaHelper[] { new ScalarSchemaHelper(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64) };
    }

    public static AbstractSchemaHelper[] getEventTypeHelper() {
        return new AbstractSchemaHelper[] { new EventTypeSchemaHelper() };
    }

    public static AbstractSchemaHelper[] getArrayHelper() {
        return new AbstractSchemaHelper[] { new ArraySchemaHelper() };
    }

    public static AbstractSchemaHelper[] getMapHelper() {
        return new AbstractSchemaHelper[] { new MapSchemaHelper() };
    }

    public static AbstractSchemaHelper[] getAnyHelper() {
        return new AbstractSchemaHelper[] { new AnySchemaHelper() };
    }
}
