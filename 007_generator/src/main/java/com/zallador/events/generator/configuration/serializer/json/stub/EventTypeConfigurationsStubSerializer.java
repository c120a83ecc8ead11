package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.messages.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * EventTypeConfigurations Stub Serializer.
 * It will allow to write EventTypeConfigurations in a JSON format.
 */
public class EventTypeConfigurationsStubSerializer {
	private EventTypeConfigurationStubSerializer eventTypeConfigurationSerializer;

	public EventTypeConfigurationsStubSerializer() {
		eventTypeConfigurationSerializer = new EventTypeConfigurationStubSerializer();
	}

	/**
	 * Converts a list of EventTypeConfiguration objects to a JSON and write it to the given output stream.
	 * 
	 * @param listOfEventTypes
	 *            A list of EventTypeConfiguration objects as input.
	 * @param os
	 *            OutputStream where to write the converted event type configurations.
	 */
	public void toJson(List<EventTypeConfiguration> listOfEventTypes, OutputStream os) {
		// Closing this writer also closes the caller's stream. Output is always UTF-8, whatever
		// the platform default.
		try (OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			// A null list throws here, before anything is written, but the stream is still closed
			// on the way out.
			JsonNode serializedJson = toJson(listOfEventTypes);
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			try {
				JsonGenerator generator = jsonFactory.createGenerator(osw);
				mapper.writerWithDefaultPrettyPrinter().writeValue(generator, serializedJson);
			} catch (IOException e) {
				// I/O failures from writing and from closing both surface as
				// EventsGeneratorRuntimeException, so callers handle no checked exception.
				throw new EventsGeneratorRuntimeException(e);
			}
		} catch (IOException e) {
			throw new EventsGeneratorRuntimeException(e);
		}
	}

	/**
	 * Converts a list of the EventTypeConfiguration objects to a JSON Object.
	 *
	 * @param eventTypeConfigurations
	 *            A list of EventTypeConfiguration objects as input.
	 * @return configurations converted to a JSON array (actually a Jackson ArrayNode).
	 * @throws EventsGeneratorRuntimeException
	 *             Thrown when the given list is null.
	 */
	public JsonNode toJson(List<EventTypeConfiguration> eventTypeConfigurations) {
		// Null is rejected, but an empty list is accepted and produces "[]".
		if (eventTypeConfigurations == null) {
			throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0043"));
		}
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode(eventTypeConfigurations.size());
		// Array order follows list order, one element per configuration.
		for (EventTypeConfiguration etc : eventTypeConfigurations) {
			arrayNode.add(eventTypeConfigurationSerializer.toJson(etc));
		}
		return arrayNode;
	}

}
