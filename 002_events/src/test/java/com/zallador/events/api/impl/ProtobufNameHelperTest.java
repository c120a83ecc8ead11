/*
 * Checks how ProtobufNameHelper splits a protobuf descriptor name into type name, variant key,
 * format and type level, and joins them again. Dots of the qualified name become underscores, and
 * the full name is the type name, the variant key, then the format letter directly followed by the
 * type level, joined by underscores.
 */
package com.zallador.events.api.impl;

import static com.zallador.events.TestTypes.TDF;
import static com.zallador.events.TestTypes.field;
import static com.zallador.events.TestTypes.typeBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.events.type.EventType;

import org.junit.jupiter.api.Test;

class ProtobufNameHelperTest {

	@Test
	void splitsAndJoinsProtobufNames() throws Exception {
		EventType type = typeBuilder("sample.order.Placed", true, field("id", TDF.string())).build();

		ProtobufNameHelper received = new ProtobufNameHelper(((ProtobufEventType) type).getProtobufDescriptorName());
		// Reuses the parts of the received name, with format "A" in place of the "B" it carries.
		ProtobufNameHelper forSending = new ProtobufNameHelper(received.getTypeName(), received.getVariantKey(), "A", received.getTypeLevel());

		assertEquals("sample_order_Placed", received.getTypeName());
		assertEquals(type.getVariantKey(), received.getVariantKey());
		assertEquals("B", received.getFormat());
		assertEquals("sample_order_Placed_" + type.getVariantKey() + "_A" + received.getTypeLevel(), forSending.getFullName());
		// The type level is everything after the one-letter format, so it may have more than one
		// digit.
		assertEquals("10", new ProtobufNameHelper("HAWK_ABCDEFFF_J10").getTypeLevel());
	}
}
