package com.zallador.events.type.descriptor.api.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.common.EventException;

/**
 * This interface is designed to call a special schema helper that creates the basic
 * types for the Message.Builders of the Protobuf.<br>
 * 
 *
 */
public interface SchemaHelper {

	/**
	 * Prepare the FieldDescriptorProto.Builder for the Schema
	 * @param fdpBuilder - the base builder to prepare 
	 */
	void prepareFieldDescriptorProto(DescriptorProtos.FieldDescriptorProto.Builder fdpBuilder) throws EventException;

	/**
	 * Create the {@link Descriptors.FileDescriptor} that can be used for the protobuf message to create.
	 * 
	 * @return <code>FileDescriptor</code> - the file descriptor of the schema
	 */
	Descriptors.FileDescriptor getFileDescriptor() throws EventException;

	/**
	 * Do any initialization
	 */
	void init();
}
