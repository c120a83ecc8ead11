/*
 * Round-trips an order event through JSON with DesEventSerializer and DesEventDeserializer over
 * Jackson. The serializer writes into a generator the test owns; the deserializer needs the
 * MapProvider and the type factory to find the order type and its nested customer type again from
 * the type information in the JSON. Also checks that JSON without type information is refused and
 * that DateConverter round-trips dates through its XML text format.
 */
package com.zallador.events.json.api.impl;

import static com.zallador.events.TestTypes.TDF;
import static com.zallador.events.TestTypes.TF;
import static com.zallador.events.TestTypes.field;
import static com.zallador.events.TestTypes.typeBuilder;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.Event;
import com.zallador.events.TestTypes.MapProvider;
import com.zallador.events.type.EventType;

import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void convertsEventToJsonAndBack() throws Exception {
		MapProvider provider = new MapProvider();
		// Both types get the provider and are put into it before deserializing, since the
		// deserializer finds them through it.
		EventType customer = typeBuilder("sample.Customer", true, field("name", TDF.string())).setEventTypeProvider(provider).build();
		EventType order = typeBuilder("sample.Order", true, field("id", TDF.string()), field("count", TDF.int32()),
				field("ratio", TDF.float32()), field("created", TDF.time()), field("data", TDF.bytes()),
				field("customer", TDF.eventType(customer)), field("tags", TDF.array(TDF.string(), 1)),
				field("attrs", TDF.map(TDF.string(), TDF.any()))).setEventTypeProvider(provider).build();
		provider.put(customer);
		provider.put(order);
		Event ann = customer.createEventBuilder().setValue("name", "Ann").build();
		Map<String, Object> attrs = new LinkedHashMap<>();
		// The map holds a Long and an event as any values; both come back with those types.
		attrs.put("n", 1L);
		attrs.put("who", ann);
		Event event = order.createEventBuilder().setValue("id", "o1").setValue("count", 3).setValue("ratio", 0.5f)
				.setValue("created", new Date(1000)).setValue("data", new byte[] { -1, 2 }).setValue("customer", ann)
				.setValue("tags", new String[] { "x", null }).setValue("attrs", attrs).build();

		ObjectMapper mapper = new ObjectMapper();
		StringWriter json = new StringWriter();
		// Closing the generator at the end of the try block flushes its buffered output into the
		// StringWriter before the text is read.
		try (JsonGenerator generator = mapper.getFactory().createGenerator(json)) {
			new DesEventSerializer(generator).serialize(event);
		}
		Event copy = new DesEventDeserializer(provider, TF).deserialize((ObjectNode) mapper.readTree(json.toString()));

		// The JSON carries the order's variant key under the VARIANT_KEY field.
		assertEquals(order.getVariantKey(), mapper.readTree(json.toString()).get(DesEventSerializer.VARIANT_KEY).asText());
		for (String name : new String[] { "id", "count", "ratio", "created" }) {
			assertEquals((Object) event.getValue(name), copy.getValue(name), name);
		}
		// The byte -1 comes back unchanged, so negative bytes survive the JSON form.
		assertArrayEquals(new byte[] { -1, 2 }, copy.getValue("data"));
		assertEquals("Ann", ((Event) copy.getValue("customer")).getValue("name"));
		// Null elements of string arrays are kept.
		assertArrayEquals(new String[] { "x", null }, copy.getValue("tags"));
		Map<String, Object> copiedAttrs = copy.getValue("attrs");
		assertEquals(1L, copiedAttrs.get("n"));
		assertEquals("Ann", ((Event) copiedAttrs.get("who")).getValue("name"));
	}

	@Test
	void refusesJsonWithoutTypeInformation() throws Exception {
		ObjectNode node = new ObjectMapper().createObjectNode();
		// An empty object node holds no type information, so deserializing fails.
		Exception e = assertThrows(Exception.class, () -> new DesEventDeserializer(new MapProvider(), TF).deserialize(node));
		// The message begins with the bracketed key; "[DEVDTE0054]" is exactly 12 characters long.
		assertEquals("[DEVDTE0054]", e.getMessage().substring(0, 12));
	}

	@Test
	void convertsDates() {
		Date date = new Date(1234567890123L);
		assertEquals(date, DateConverter.toDate(DateConverter.toXMLFormat(date)));
		// The offset is applied: 01:31:30.123 at +02:00 is 23:31:30.123 UTC on 13 February 2009,
		// which is 1234567890123 milliseconds since the epoch.
		assertEquals(1234567890123L, DateConverter.toDate("2009-02-14T01:31:30.123+02:00").getTime());
		// Text that is not in the XML date format is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DateConverter.toDate("14.02.2009"));
	}
}
