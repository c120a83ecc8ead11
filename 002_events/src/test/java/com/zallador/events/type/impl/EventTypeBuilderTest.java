/*
 * Tests building event types: fields of every descriptor kind, annotations on fields and on the
 * type, child event types, default type info, and the variant key derived from the structure. Bad
 * names, duplicate fields, annotations placed where their type forbids, a repeated annotation and
 * mixing unique with non-unique types are each refused with a message key.
 */
package com.zallador.events.type.impl;

import static com.zallador.events.TestTypes.TDF;
import static com.zallador.events.TestTypes.TF;
import static com.zallador.events.TestTypes.annotationType;
import static com.zallador.events.TestTypes.assertMessageKey;
import static com.zallador.events.TestTypes.eventId;
import static com.zallador.events.TestTypes.field;
import static com.zallador.events.TestTypes.typeBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoLike;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EventTypeBuilderTest {

	@Test
	void buildsTypeWithFieldsOfEveryKindAndAnnotations() throws Exception {
		EventType customer = typeBuilder("sample.Customer", true, field("name", TDF.string())).build();
		// An annotation type allowed on fields only.
		Annotation unit = annotationType("sample.Unit", "name", false, true).createAnnotationBuilder().setValue("name", "EUR").build();

		EventType order = typeBuilder("sample.Order", true,
				field("id", TDF.string()), field("flag", TDF.bool()), field("count", TDF.int32()), field("total", TDF.int64()),
				field("ratio", TDF.float32()), field("amount", TDF.float64(), unit), field("data", TDF.bytes()),
				field("created", TDF.time()), field("customer", TDF.eventType(customer)), field("tags", TDF.array(TDF.string(), 1)),
				field("attrs", TDF.map(TDF.string(), TDF.any())), field("extra", TDF.any()))
				.addAnnotation(eventId("id")).build();

		// getFields keeps the order in which the fields were added.
		List<String> names = order.getFields().stream().map(FieldDefinition::getName).collect(Collectors.toList());
		assertEquals(Arrays.asList("id", "flag", "count", "total", "ratio", "amount", "data", "created", "customer", "tags", "attrs", "extra"), names);
		assertEquals(TypeDescriptor.Kind.MAP, order.getField("attrs").getType().kind());
		assertEquals("EUR", order.getField("amount").getAnnotations().iterator().next().getValue("name"));
		assertEquals("EventId", order.getAnnotations().get(0).getAnnotationType().getName());
		// The customer field makes the customer type the only child event type; map and any fields
		// add none.
		assertEquals(Arrays.asList(customer), order.getChildEventTypes());
		// the variant key depends on the structure only, and is the same when built again
		assertEquals(order.getVariantKey(), order.toBuilder().build().getVariantKey());
		// Adding a field changes the structure and so the variant key.
		assertNotEquals(order.getVariantKey(), order.toBuilder().addFieldDefinition(field("more", TDF.int32())).build().getVariantKey());
	}

	@Test
	void usesDefaultInfo() throws Exception {
		// No info is set, so the built type gets one named after it, unique, publishable and
		// RELIABLE.
		EventTypeInfo info = TF.getEventTypeBuilder().setQualifiedName("sample.Order").build().getEventTypeInfo();
		assertEquals("sample.Order", info.getFullyQualifiedName());
		assertTrue(info.isUnique() && info.isPublishable());
		assertEquals(EventTypeInfoLike.DeliveryQoS.RELIABLE, info.getDeliveryQoS());
	}

	@Test
	void refusesInvalidNames() {
		EventTypeBuilder builder = TF.getEventTypeBuilder();
		// A part starting with a digit is refused, and a name of a single part is refused too.
		assertMessageKey("DEVDTE0003", () -> builder.setQualifiedName("sample.1Order"));
		assertMessageKey("DEVDTE0003", () -> builder.setQualifiedName("Order"));
		// A hyphen is not allowed in field names.
		assertMessageKey("DEVDTE0004", () -> TF.getFieldDefinitionBuilder().setName("a-b"));
		// Both names above were refused, so the builder has no name to build with.
		assertMessageKey("DEVDTE0013", () -> builder.build());
		// A field without a type cannot be built.
		assertMessageKey("DEVDTE0006", () -> TF.getFieldDefinitionBuilder().setName("a").build());
	}

	@Test
	void refusesDuplicateFieldsAndMisplacedAnnotations() throws Exception {
		EventTypeBuilder builder = typeBuilder("sample.Order", true, field("id", TDF.string()));
		// A second field of the same name is refused even with a different type.
		assertMessageKey("DEVDTE0018", () -> builder.addFieldDefinition(field("id", TDF.int32())));

		Annotation fieldOnly = annotationType("sample.Unit", "name", false, true).createAnnotationBuilder().build();
		// A field-only annotation is refused on the type, and the event-only EventId is refused on
		// a field.
		assertMessageKey("DEVDTE0010", () -> builder.addAnnotation(fieldOnly));
		assertMessageKey("DEVDTE0021", () -> field("id", TDF.string(), eventId("id")));
		builder.addAnnotation(eventId("id"));
		// The annotation type made by eventId is not repeatable, so a second EventId is refused.
		assertMessageKey("DEVDTE0024", () -> builder.addAnnotation(eventId("id")));
	}

	@Test
	void refusesMixedUniqueness() throws Exception {
		EventType nonUnique = typeBuilder("sample.Customer", false, field("name", TDF.string())).build();
		// The mix is found at build, not when the field is added.
		EventTypeBuilder builder = typeBuilder("sample.Order", true, field("customer", TDF.eventType(nonUnique)));
		assertMessageKey("DEVDTE0033", builder::build);
	}
}
