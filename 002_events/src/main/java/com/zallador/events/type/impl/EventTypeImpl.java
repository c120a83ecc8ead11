/*
 * Represents an immutable event type. It copies its fields and annotations and derives three CRC64
 * keys once, in the constructor. The variant key hashes the name and the field structure. The pure
 * key adds the info, the annotations and the nested type content. The extended key combines the
 * info, the variant key and the annotations. The protobuf message descriptor is built lazily from
 * the field type schema helpers and is cached under the object lock. Equality and hashing rest
 * only on the pure key, so two instances with the same content are interchangeable.
 */
package com.zallador.events.type.impl;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.api.impl.ProtobufEventType;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.EventBuilderImpl;
import com.zallador.events.impl.EventImpl;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.impl.EventTypeInfoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable {@link EventType}. Its events are protobuf messages with one repeated field per event field,
 * numbered in field order, plus the field holding the base information of the any values.
 */
public class EventTypeImpl extends AbstractEventTypeLike implements EventType, ProtobufEventType {

	/**
	 * Appended after the byte format name in the descriptor name.
	 */
	private static final String TYPE_LEVEL = "1";

	/**
	 * Name of the extra message field and of its nested message type in the generated descriptor.
	 */
	private static final String ANY_BASE_INFORMATION_FIELD = "_____anyBaseInformation";

	private static final String ANY_BASE_INFORMATION_TYPE = "AnyBaseInformation";

	// the highest protobuf field number, so it never clashes with an event field
	private static final int ANY_BASE_INFORMATION_NUMBER = 536870911;

	private final String variantKey;

	private final String pureKey;

	private final String extendedKey;

	/**
	 * Null until the first getDescriptor call. It is only read and written inside that
	 * synchronized method.
	 */
	private Descriptors.Descriptor descriptor;

	public EventTypeImpl(String qualifiedName, Collection<FieldDefinition> fields, List<Annotation> annotations,
			EventTypeInfo eventTypeInfo, EventTypeProvider eventTypeProvider) throws EventException {
		this.qualifiedName = qualifiedName;
		for (FieldDefinition fieldDefinition : fields) {
			this.fields.put(fieldDefinition.getName(), fieldDefinition);
		}
		this.annotations.addAll(annotations);
		this.eventTypeInfo = eventTypeInfo;
		this.eventTypeProvider = eventTypeProvider;
		// Order matters here. The pure and extended keys both hash variantKey, so it must be
		// computed first. eventTypeInfo must already be assigned and be an EventTypeInfoImpl, or
		// the casts in the key methods fail.
		this.variantKey = computeVariantKey();
		this.pureKey = computePureKey();
		this.extendedKey = computeExtendedKey();
	}

	// the structure: name, field names and field types; nested unique types count by name only
	private String computeVariantKey() {
		// The fields map keeps insertion order, so reordering the same fields changes this key.
		// The ":" and ";" items mark where each field's name and type end.
		Crc64 crc = new Crc64();
		crc.addItemToChecksum(qualifiedName);
		for (FieldDefinition field : this.fields.values()) {
			crc.addItemToChecksum(field.getName());
			crc.addItemToChecksum(":");
			((InternalTypeDescriptor) field.getType()).addItemToCheckSum(crc);
			crc.addItemToChecksum(";");
		}
		return crc.getChecksum();
	}

	// everything: structure, info, annotations and the content of the nested types
	private String computePureKey() throws EventException {
		// Any change in the name, the info values, a field's nested content or any annotation
		// changes this key.
		Crc64 crc = new Crc64();
		crc.addItemToChecksum(qualifiedName);
		crc.addItemToChecksum(variantKey);
		crc.addItemToChecksum(((EventTypeInfoImpl) eventTypeInfo).getPureKey());
		for (FieldDefinition field : this.fields.values()) {
			crc.addItemToChecksum(field.getName());
			crc.addItemToChecksum(":");
			((InternalTypeDescriptor) field.getType()).addCrcForKey(crc);
			addAnnotationsToChecksum(crc, field.getAnnotations());
			crc.addItemToChecksum(";");
		}
		addAnnotationsToChecksum(crc, this.annotations);
		return crc.getChecksum();
	}

	private String computeExtendedKey() {
		// Unlike the pure key, this hashes field annotations in field order with no field names
		// between them.
		Crc64 crc = new Crc64();
		crc.addItemToChecksum(((EventTypeInfoImpl) eventTypeInfo).getPureKey());
		crc.addItemToChecksum(variantKey);
		for (FieldDefinition field : this.fields.values()) {
			addAnnotationsToChecksum(crc, field.getAnnotations());
		}
		addAnnotationsToChecksum(crc, this.annotations);
		return crc.getChecksum();
	}

	private static void addAnnotationsToChecksum(Crc64 crc, Collection<Annotation> annotations) {
		for (Annotation annotation : annotations) {
			// The key depends on each annotation's toString text and on the order of the
			// annotations.
			crc.addItemToChecksum(annotation.toString());
		}
	}

	@Override
	public String getVariantKey() {
		return variantKey;
	}

	@Override
	public String getExtendedKey() {
		return extendedKey;
	}

	@Override
	public String getPureKey() {
		return pureKey;
	}

	/**
	 * @return the name that differs for each variant of the type
	 */
	public String getUnambiguousName() {
		// For example, name "a.b.Event" with variant key "K" gives "a.b.Event_K".
		return qualifiedName + "_" + variantKey;
	}

	@Override
	public String getProtobufDescriptorName() {
		// For example, "a_b_Event_K_" followed by the highest byte format's name and then "1".
		return getProtobufMessageName() + "_" + ByteFormat.getHighestPossibleFormat().getName() + TYPE_LEVEL;
	}

	private String getProtobufMessageName() {
		// The dots are replaced with underscores, which protobuf message names allow.
		return getUnambiguousName().replace('.', '_');
	}

	/**
	 * Returns the protobuf descriptor of the events of this type; it is built on first use.
	 * 
	 * @return the message descriptor
	 * @throws EventException
	 *             if the descriptor cannot be built, e.g. because a nested type cannot be resolved
	 */
	public synchronized Descriptors.Descriptor getDescriptor() throws EventException {
		// The check runs under the lock, so concurrent first calls build only once. If
		// buildDescriptor throws, the field stays null and the next call tries again.
		if (descriptor == null) {
			descriptor = buildDescriptor();
		}
		return descriptor;
	}

	private Descriptors.Descriptor buildDescriptor() throws EventException {
		String messageName = getProtobufMessageName();
		DescriptorProtos.DescriptorProto.Builder message = DescriptorProtos.DescriptorProto.newBuilder().setName(messageName);
		Map<String, Descriptors.FileDescriptor> dependencies = new LinkedHashMap<>();
		// Field numbers follow field order from 1, so the third field gets number 3.
		int number = 1;
		for (FieldDefinition field : this.fields.values()) {
			// Every event field is declared repeated. Its protobuf type comes from the schema
			// helper of the highest possible byte format.
			SchemaHelper schemaHelper = ((InternalTypeDescriptor) field.getType()).getSchemaHelper(ByteFormat.getHighestPossibleFormat());
			DescriptorProtos.FieldDescriptorProto.Builder fieldProto = DescriptorProtos.FieldDescriptorProto.newBuilder()
					.setName(field.getName())
					.setNumber(number++)
					.setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED);
			schemaHelper.prepareFieldDescriptorProto(fieldProto);
			// Collects the file descriptors of the field types so that the generated file can
			// refer to them.
			AbstractSchemaHelper.addDependency(dependencies, schemaHelper.getFileDescriptor());
			message.addField(fieldProto);
		}

		// The nested message has a repeated string typeNames and a repeated int64 variantKeys.
		message.addNestedType(DescriptorProtos.DescriptorProto.newBuilder()
				.setName(ANY_BASE_INFORMATION_TYPE)
				.addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
						.setName("typeNames")
						.setNumber(1)
						.setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED)
						.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING))
				.addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
						.setName("variantKeys")
						.setNumber(2)
						.setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED)
						.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64)));
		// Its type name is written with a leading dot and the outer message name, so it points at
		// the nested message declared above.
		message.addField(DescriptorProtos.FieldDescriptorProto.newBuilder()
				.setName(ANY_BASE_INFORMATION_FIELD)
				.setNumber(ANY_BASE_INFORMATION_NUMBER)
				.setLabel(DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL)
				.setType(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE)
				.setTypeName("." + messageName + "." + ANY_BASE_INFORMATION_TYPE));

		// The file is named after the message, for example "a_b_Event_K.proto", and the message is
		// looked up by that same name.
		return AbstractSchemaHelper.buildFileDescriptor(messageName + ".proto", Collections.singletonList(message.build()), dependencies)
				.findMessageTypeByName(messageName);
	}

	@Override
	public EventTypeBuilder toBuilder() {
		return new EventTypeBuilderImpl(this);
	}

	@Override
	public EventBuilder createEventBuilder() throws EventException {
		return new EventBuilderImpl(this);
	}

	@Override
	public Event createEvent(byte[] content, ByteFormat fmt) throws EventException {
		return new EventImpl(content, this, fmt);
	}

	@Override
	public List<EventType> getChildEventTypes() {
		// Gathers child types from every field in field order. Duplicates are not removed.
		List<EventType> result = new ArrayList<>();
		for (FieldDefinition field : this.fields.values()) {
			result.addAll(((InternalTypeDescriptor) field.getType()).getChildEventTypes());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use only the pure key.
		return pureKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EventTypeImpl)) {
			return false;
		}
		// Two types are equal exactly when their pure keys are equal, whatever their provider.
		return pureKey.equals(((EventTypeImpl) obj).pureKey);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example: "a.b.Event("K")": {x : T, y : U}.
		sb.append('"').append(qualifiedName).append("(\"").append(variantKey).append("\")\": {");
		int counter = 0;
		for (FieldDefinition field : this.fields.values()) {
			// Puts a separator before every field except the first.
			if (counter++ > 0) {
				sb.append(", ");
			}
			sb.append(field.getName()).append(" : ").append(field.getType());
		}
		return sb.append('}').toString();
	}
}
