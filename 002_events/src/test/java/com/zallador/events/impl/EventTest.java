/*
 * Tests events of a unique order type whose fields cover every descriptor kind, including a nested
 * customer event, arrays, maps and any-typed fields. Both types are built once and registered in a
 * shared MapProvider, which the types use to look up nested event types. Tests round-trip events
 * through toBytes and createEvent with the event's own byte format, check which format the values
 * set lead to, and read events written by one variant through another with
 * InternalEventFactory.provideSubscriberSchemaEvent.
 */
package com.zallador.events.impl;

import static com.zallador.events.TestTypes.TDF;
import static com.zallador.events.TestTypes.assertMessageKey;
import static com.zallador.events.TestTypes.eventId;
import static com.zallador.events.TestTypes.field;
import static com.zallador.events.TestTypes.typeBuilder;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.TestTypes.MapProvider;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.common.EventVerificationException;
import com.zallador.events.type.EventType;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventTest {

	/**
	 * Static, so event types put in by one test stay registered for the following tests of this
	 * class.
	 */
	private static final MapProvider PROVIDER = new MapProvider();

	private static EventType customer;

	private static EventType order;

	@BeforeAll
	static void createTypes() throws Exception {
		// Both types get the provider before anything is registered; they are put into it only
		// after both are built.
		customer = typeBuilder("sample.Customer", true, field("name", TDF.string())).setEventTypeProvider(PROVIDER).build();
		// One field per descriptor kind, plus an EventId annotation that names the id field.
		order = typeBuilder("sample.Order", true,
				field("id", TDF.string()), field("flag", TDF.bool()), field("count", TDF.int32()), field("total", TDF.int64()),
				field("ratio", TDF.float32()), field("amount", TDF.float64()), field("data", TDF.bytes()),
				field("created", TDF.time()), field("customer", TDF.eventType(customer)),
				field("tags", TDF.array(TDF.string(), 1)), field("matrix", TDF.array(TDF.int32(), 2)),
				field("attrs", TDF.map(TDF.string(), TDF.int32())), field("extra", TDF.any()), field("extras", TDF.array(TDF.any(), 1)))
				.addAnnotation(eventId("id")).setEventTypeProvider(PROVIDER).build();
		PROVIDER.put(customer);
		PROVIDER.put(order);
	}

	@Test
	void buildsEventAndReadsItsValues() throws Exception {
		// Arrays of strings may hold null elements.
		Event event = order.createEventBuilder().setValue("count", 7).setValue("tags", new String[] { "a", null }).build();

		assertEquals(7, (int) event.getValue("count"));
		assertArrayEquals(new String[] { "a", null }, event.getValue("tags"));
		assertTrue(event.hasValue("count"));
		// An unset field has no value yet reads as its type's default, 0L for int64, while an
		// unset event field reads as null.
		assertFalse(event.hasValue("total"));
		assertEquals(0L, (long) event.getValue("total"));
		assertNull(event.getValue("customer"));
		// the field named by the EventId annotation gets a generated id
		assertEquals(36, event.getEventId().length());
		// The generated id is stored in the annotated field, so both reads agree.
		assertEquals(event.getEventId(), event.getValue("id"));
	}

	@Test
	void convertsEventToBytesAndBack() throws Exception {
		Event ann = customer.createEventBuilder().setValue("name", "Ann").build();
		Map<String, Integer> attrs = new LinkedHashMap<>();
		attrs.put("a", 1);
		attrs.put("b", null);
		// Every value here, including an event in the any field and nulls inside arrays and the
		// map, keeps the event at the first byte format.
		Event event = order.createEventBuilder().setValue("id", "o1").setValue("flag", true).setValue("count", -3)
				.setValue("total", 1L << 40).setValue("ratio", 0.5f).setValue("amount", 12.25).setValue("data", new byte[] { 1, 2 })
				.setValue("created", new Date(1000)).setValue("customer", ann).setValue("tags", new String[] { "x", null, "y" })
				.setValue("matrix", new Integer[][] { { 1, 2 }, null, {} }).setValue("attrs", attrs).setValue("extra", ann)
				.setValue("extras", new Object[] { "s", 5, null, ann }).build();
		assertEquals(ByteFormat.DES1_PROTO25, event.getByteFormat());

		// createEvent must be told the format the bytes were written in; passing
		// event.getByteFormat() keeps the two in step.
		Event copy = order.createEvent(event.toBytes(), event.getByteFormat());

		// Compared with equals only where it compares content; arrays and nested events are
		// checked one by one below.
		for (String name : Arrays.asList("id", "flag", "count", "total", "ratio", "amount", "created", "attrs")) {
			assertEquals((Object) event.getValue(name), copy.getValue(name), name);
		}
		assertArrayEquals(new byte[] { 1, 2 }, copy.getValue("data"));
		assertArrayEquals(new String[] { "x", null, "y" }, copy.getValue("tags"));
		// A null row and an empty row both survive the round trip as different values.
		assertTrue(Arrays.deepEquals(new Integer[][] { { 1, 2 }, null, {} }, copy.getValue("matrix")));
		assertEquals("Ann", ((Event) copy.getValue("customer")).getValue("name"));
		assertEquals("Ann", ((Event) copy.getValue("extra")).getValue("name"));
		Object[] extras = copy.getValue("extras");
		// Any-typed elements keep their Java types, the Integer 5 and the null included.
		assertEquals(Arrays.asList("s", 5, null), Arrays.asList(extras).subList(0, 3));
		assertEquals("Ann", ((Event) extras[3]).getValue("name"));
	}

	@Test
	void storesAnyTimesArraysAndMapsInTheSecondFormat() throws Exception {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("k", 1L);
		// With a map in the any field and a Date and a nested array among the any elements, the
		// event is built in DES2_PROTO25.
		Event event = order.createEventBuilder().setValue("extra", map)
				.setValue("extras", new Object[] { new Date(5), new String[] { "a", null } }).build();
		assertEquals(ByteFormat.DES2_PROTO25, event.getByteFormat());

		Event copy = order.createEvent(event.toBytes(), event.getByteFormat());

		// The Long 1L comes back as a Long, so map equality holds.
		assertEquals(map, copy.getValue("extra"));
		Object[] extras = copy.getValue("extras");
		assertEquals(new Date(5), extras[0]);
		assertArrayEquals(new String[] { "a", null }, (Object[]) extras[1]);
	}

	@Test
	void keepsAnyEventsWhenEventIsChanged() throws Exception {
		// Registered here so that the copy can look up the type of the event placed in extras.
		EventType other = typeBuilder("sample.Other", true, field("n", TDF.int32())).build();
		PROVIDER.put(other);
		Event ann = customer.createEventBuilder().setValue("name", "Ann").build();
		Event event = order.createEventBuilder().setValue("extra", ann).build();

		// toBuilder keeps the customer in extra while extras gets an event of another type.
		Event changed = event.toBuilder().setValue("extras", new Object[] { other.createEventBuilder().setValue("n", 3).build() }).build();
		Event copy = order.createEvent(changed.toBytes(), changed.getByteFormat());

		assertEquals("Ann", ((Event) copy.getValue("extra")).getValue("name"));
		assertEquals(3, (int) ((Event) ((Object[]) copy.getValue("extras"))[0]).getValue("n"));
	}

	@Test
	void refusesInvalidValues() throws Exception {
		EventBuilder builder = order.createEventBuilder();
		EventType other = typeBuilder("sample.Other", true, field("name", TDF.string())).build();
		Event otherEvent = other.createEventBuilder().setValue("name", "Ann").build();

		// A wrong Java type and a wrong array depth are both refused when the value is set.
		assertThrows(EventVerificationException.class, () -> builder.setValue("count", "7"));
		assertThrows(EventVerificationException.class, () -> builder.setValue("tags", new String[][] { { "a" } }));
		// Null is refused for the int32 field, unlike an unset event field, which simply reads as
		// null.
		assertMessageKey("DEVDTE0046", () -> builder.setValue("count", null));
		assertMessageKey("DEVDTE0019", () -> builder.setValue("missing", 1));
		// The customer field takes only events of the customer type, even if another type has the
		// same field.
		assertMessageKey("DEVDTE0027", () -> builder.setValue("customer", otherEvent));
		// An any field refuses a plain Object.
		assertMessageKey("DEVDTE0011", () -> builder.setValue("extra", new Object()));
	}

	@Test
	void readsEventThroughAnotherVariant() throws Exception {
		// Same qualified name, not unique, different fields: two variants of one type, the writer
		// with value and the reader with unit.
		EventType writer = typeBuilder("sample.Reading", false, field("id", TDF.string()), field("value", TDF.float64())).build();
		EventType reader = typeBuilder("sample.Reading", false, field("id", TDF.string()), field("unit", TDF.string())).build();
		Event written = writer.createEventBuilder().setValue("id", "r1").setValue("value", 2.5).build();

		// The bytes are first read back as a writer event, then seen through the reader's fields.
		Event read = InternalEventFactory.provideSubscriberSchemaEvent(writer.createEvent(written.toBytes(), ByteFormat.DES1_PROTO25), reader);

		// The shared field id carries over; unit, not written, has no value and reads as the
		// string default; value, absent from the reader, fails like an unknown field.
		assertEquals("r1", read.getValue("id"));
		assertFalse(read.hasValue("unit"));
		assertEquals("", read.getValue("unit"));
		assertMessageKey("DEVDTE0019", () -> read.getValue("value"));
		// Bytes of the reader's view can be read back by the reader type itself.
		assertEquals("r1", reader.createEvent(read.toBytes(), read.getByteFormat()).getValue("id"));
	}

	@Test
	void refusesReadingThroughIncompatibleType() throws Exception {
		EventType writer = typeBuilder("sample.Reading", false, field("id", TDF.string())).build();
		Event event = writer.createEventBuilder().setValue("id", "r1").build();
		EventType otherFieldType = typeBuilder("sample.Reading", false, field("id", TDF.int32())).build();
		EventType unique = typeBuilder("sample.Reading", true, field("id", TDF.string())).build();
		EventType uniqueVariant = typeBuilder("sample.Reading", true, field("other", TDF.string())).build();
		EventType otherName = typeBuilder("sample.Other", false, field("id", TDF.string())).build();

		// A differing field type is found only when the value is read, not when the view is made.
		assertMessageKey("DEVDTE0020", () -> InternalEventFactory.provideSubscriberSchemaEvent(event, otherFieldType).getValue("id"));
		// A unique reader for an event of a non-unique type is refused at once.
		assertMessageKey("DEVDTE0031", () -> InternalEventFactory.provideSubscriberSchemaEvent(event, unique));
		assertMessageKey("DEVDTE0030",
				() -> InternalEventFactory.provideSubscriberSchemaEvent(unique.createEventBuilder().build(), uniqueVariant));
		// A reader with a different qualified name is refused.
		assertMessageKey("DEVDTE0022", () -> InternalEventFactory.provideSubscriberSchemaEvent(event, otherName));
	}
}
