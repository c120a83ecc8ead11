/*
 * Builds and caches the protobuf file for a map type: one message named by the map's protobuf
 * name, holding a nested Entry message and a repeated entries field of that type. The key and
 * value fields are typed by the helpers of the key and value types. The files those helpers return
 * become dependencies, so a map whose keys and values are both message types imports both files.
 */
package com.zallador.events.type.descriptor.schemahelper.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Schema helper of a map. A map is a message with the repeated entries (field 1); an entry holds the key
 * (field 1) and the value (field 2), each as a repeated field that is empty for null.
 */
public class MapSchemaHelper extends AbstractSchemaHelper {

    private static final String ENTRY = "Entry";

    /**
     * Built lazily under the synchronized method's lock, then reused on every later call.
     */
    private Descriptors.FileDescriptor fileDescriptor;

    @Override
    public void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) throws EventException {
        fdpBuilder.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE);
        // Names the message that getFileDescriptor builds under the same protobuf type name; the
        // leading dot qualifies it, since the file has no package.
        fdpBuilder.setTypeName("." + type.getInternalTypeNameForProtobuf());
    }

    @Override
    public synchronized Descriptors.FileDescriptor getFileDescriptor() throws EventException {
        if (fileDescriptor == null) {
            MapDescriptor mapDescriptor = (MapDescriptor) type;
            // Both helpers are fetched with this helper's byte format, so nested schemas match it.
            SchemaHelper keyHelper = ((InternalTypeDescriptor) mapDescriptor.getKeyType()).getSchemaHelper(byteFormat);
            SchemaHelper valueHelper = ((InternalTypeDescriptor) mapDescriptor.getValueType()).getSchemaHelper(byteFormat);
            String name = type.getInternalTypeNameForProtobuf();
            Map<String, Descriptors.FileDescriptor> dependencies = new LinkedHashMap<>();

            // Repeated rather than optional, so a null key or value is written as zero
            // occurrences, as the class comment describes.
            DescriptorProtos.FieldDescriptorProto.Builder key = DescriptorProtos.FieldDescriptorProto.newBuilder()
                    .setName("key")
                    .setNumber(1)
                    .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED);
            // The helper sets the protobuf type, and the type name for message types; the name,
            // number and label set above stay as they are.
            keyHelper.prepareFieldDescriptorProto(key);
            // addDependency skips null, which scalar helpers return, and keeps the first file of
            // each name, so a key and value of the same message type add a single dependency.
            addDependency(dependencies, keyHelper.getFileDescriptor());
            DescriptorProtos.FieldDescriptorProto.Builder value = DescriptorProtos.FieldDescriptorProto.newBuilder()
                    .setName("value")
                    .setNumber(2)
                    .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED);
            valueHelper.prepareFieldDescriptorProto(value);
            addDependency(dependencies, valueHelper.getFileDescriptor());

            // The entries field names the nested type by its full path; for example a map whose
            // protobuf name is M gives entries of type .M.Entry.
            DescriptorProtos.DescriptorProto message = DescriptorProtos.DescriptorProto.newBuilder()
                    .setName(name)
                    .addNestedType(DescriptorProtos.DescriptorProto.newBuilder()
                            .setName(ENTRY)
                            .addField(key)
                            .addField(value))
                    .addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
                            .setName("entries")
                            .setNumber(1)
                            .setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED)
                            .setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE)
                            .setTypeName("." + name + "." + ENTRY))
                    .build();
            // If validation fails, for example because a dependency lacks a referenced message,
            // buildFileDescriptor throws an EventException naming this file.
            fileDescriptor = buildFileDescriptor(name + ".proto", Collections.singletonList(message), dependencies);
        }
        return fileDescriptor;
    }
}
