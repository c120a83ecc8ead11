/*
 * Exercises FieldTypeParser, which turns serialized type names into type descriptors and resolves
 * event type names through a MapProvider. Well-formed names give the very descriptor instances the
 * descriptor factory hands out, malformed or unknown plain names give UNKNOWN descriptors, and
 * event type names that cannot be used fail with message keys.
 */
package com.zallador.events.api.impl;

import static com.zallador.events.TestTypes.TDF;
import static com.zallador.events.TestTypes.TF;
import static com.zallador.events.TestTypes.assertMessageKey;
import static com.zallador.events.TestTypes.field;
import static com.zallador.events.TestTypes.typeBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zallador.events.TestTypes.MapProvider;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.UnknownTypeDescriptor;

import org.junit.jupiter.api.Test;

class FieldTypeParserTest {

	@Test
	void parsesFieldTypes() throws Exception {
		MapProvider provider = new MapProvider();
		EventType variant = typeBuilder("a.B", false, field("x", TDF.int32())).build();
		provider.put(variant);
		FieldTypeParser parser = new FieldTypeParser(provider, TF);

		// assertSame holds because the factory gives back the identical instance for the same
		// structure, here a one-dimensional array of maps from string to any.
		assertSame(TDF.array(TDF.map(TDF.string(), TDF.any()), 1), parser.parse("map<string,any>[]"));
		// A variant key is written in double quotes inside parentheses after the event type name.
		assertSame(TDF.eventType(variant), parser.parse("a.B(\"" + variant.getVariantKey() + "\")"));
		assertEquals("map<string,any>[]", ((InternalTypeDescriptor) parser.parse("map<string,any>[]")).getSerializedTypeName());
	}

	@Test
	void reportsMalformedAndUnresolvableTypes() throws Exception {
		MapProvider provider = new MapProvider();
		EventType unique = typeBuilder("a.U", true, field("x", TDF.int32())).build();
		provider.put(unique);
		FieldTypeParser parser = new FieldTypeParser(provider, TF);

		TypeDescriptor malformed = parser.parse("map<string");
		// Unbalanced angle brackets don't throw; the raw text is kept as the name of the unknown
		// descriptor.
		assertEquals(TypeDescriptor.Kind.UNKNOWN, malformed.kind());
		assertEquals("map<string", ((UnknownTypeDescriptor) malformed).getName());
		// Unlike the dotted name a.Missing below, this plain word yields an UNKNOWN descriptor
		// rather than an exception.
		assertEquals(TypeDescriptor.Kind.UNKNOWN, parser.parse("customer").kind());
		assertMessageKey("DEVDTE0052", () -> parser.parse("a.Missing"));
		// Although the provider holds a.U under its name and key, naming a variant key for this
		// unique type is refused with its own message key.
		assertMessageKey("DEVDTE0049", () -> parser.parse("a.U(\"" + unique.getVariantKey() + "\")"));
	}
}
