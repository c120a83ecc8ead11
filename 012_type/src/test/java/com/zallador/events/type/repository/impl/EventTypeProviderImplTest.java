/*
 * Checks that EventTypeProviderImpl lets the JSON deserializer turn type names back into the event
 * types of a repository folder. One test writes an event through DesEventSerializer and reads it
 * back through DesEventDeserializer, which asks the provider for each type, nested ones included.
 * The other shows that a name with several stored variants resolves only together with a variant
 * key.
 */
package com.zallador.events.type.repository.impl;

import static com.zallador.events.type.repository.impl.TestRepositories.ALARM_KEY;
import static com.zallador.events.type.repository.impl.TestRepositories.TF;
import static com.zallador.events.type.repository.impl.TestRepositories.writeSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.json.api.impl.DesEventDeserializer;
import com.zallador.events.json.api.impl.DesEventSerializer;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryNotUniqueException;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventTypeProviderImplTest {

	@TempDir
	Path root;

	@Test
	void resolvesTypesOfJsonEvents() throws Exception {
		writeSample(root);
		Repositories repositories = RepositoriesFactory.getRepositories(root);
		EventType reading = repositories.getTypeRepository().getUniqueEventType("com.acme.Reading");
		EventType location = repositories.getTypeRepository().getUniqueEventType("com.acme.Location");
		// Location is a nested event in the field location, so deserializing it needs a second
		// lookup through the provider.
		Event event = reading.createEventBuilder().setValue("id", "r1")
				.setValue("location", location.createEventBuilder().setValue("lat", 1.5).setValue("lon", 2.5).build()).build();
		ObjectMapper mapper = new ObjectMapper();
		StringWriter json = new StringWriter();
		// Closing the generator at the end of the block flushes it, so the StringWriter holds the
		// whole JSON before it is parsed below.
		try (JsonGenerator generator = mapper.getFactory().createGenerator(json)) {
			new DesEventSerializer(generator).serialize(event);
		}

		Event copy = new DesEventDeserializer(new EventTypeProviderImpl(repositories), TF)
				.deserialize((ObjectNode) mapper.readTree(json.toString()));

		assertEquals(reading, copy.getTypeDefinition());
		assertEquals("r1", copy.getValue("id"));
		assertEquals(2.5, (Double) ((Event) copy.getValue("location")).getValue("lon"));
	}

	@Test
	void resolvesNonUniqueTypesOnlyByVariantKey() throws Exception {
		writeSample(root);
		EventTypeProviderImpl provider = new EventTypeProviderImpl(RepositoriesFactory.getRepositories(root));

		assertEquals(ALARM_KEY, provider.getEventTypeByName("com.acme.Alarm", ALARM_KEY).getVariantKey());
		// With a null key the name alone must pick the type, and com.acme.Alarm has two variants;
		// the provider reports this as an EventException whose cause is the repository's
		// RepositoryNotUniqueException.
		EventException e = assertThrows(EventException.class, () -> provider.getEventTypeByName("com.acme.Alarm", null));
		assertInstanceOf(RepositoryNotUniqueException.class, e.getCause());
	}
}
