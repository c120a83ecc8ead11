/*
 * Adds internal operations to a TypeDescriptor: internal, protobuf and serialized type names,
 * default value and Java classes, scalar, numeric and any checks, format-specific schema helpers
 * and deserializers, a serializer, child event types, and two hooks that feed the descriptor into
 * a Crc64 checksum.
 */
package com.zallador.events.api.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.descriptor.api.impl.EventDeSerializer;
import com.zallador.events.type.descriptor.api.impl.EventSerializer;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;

import java.util.List;

/**
 * Internal type information of a type descriptor.
 */
public interface InternalTypeDescriptor extends TypeDescriptor {
	
	String getInternalTypeName();
	
	String getInternalTypeNameForProtobuf() throws EventException;
	
	@Override
	String toString();
	
	boolean isNumeric();
	
	<T> T getDefaultValue();
	
	/**
	 * Schema helper and deserializer are chosen per ByteFormat, while getEventSerializer takes no
	 * format.
	 */
	SchemaHelper getSchemaHelper(ByteFormat byteFormat);
	
	Class<?> getJavaType();
	
	Class<?> getArrayElementClass(int bracketCount);
	
	String getSerializedTypeName();
	
	void addItemToCheckSum(Crc64 crc);

	boolean isScalar();
	
	EventSerializer getEventSerializer();
	
	EventDeSerializer getEventDeSerializer(ByteFormat byteFormat);
	
	boolean isAnyDefined();
	
	List<EventType> getChildEventTypes();
	
	void addCrcForKey(Crc64 crc) throws EventException;
}
