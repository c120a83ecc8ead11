/*
 * Writes a list of event-type configurations as a JSON array, one object per entry in list order,
 * using a single EventTypeConfigurationSerializer.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.messages.Messages;

import java.util.List;

/**
 * Class responsible for serializing "eventTypeConfigurations" node of Json.
 */
public class EventTypeConfigurationsSerializer {

	private EventTypeConfigurationSerializer eventTypeConfigurationSerializer;

	public EventTypeConfigurationsSerializer() {
		eventTypeConfigurationSerializer = new EventTypeConfigurationSerializer();
	}

	public JsonNode toJson(List<EventTypeConfiguration> eventTypeConfigurations) {
		// A null list is rejected with message DEVDEGE0043 instead of producing a null array. An
		// empty list gives an empty array.
		if (eventTypeConfigurations == null) {
			throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0043"));
		}

		// The size serves only as a capacity hint for the array.
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode(eventTypeConfigurations.size());
		for (EventTypeConfiguration etc : eventTypeConfigurations) {
			arrayNode.add(eventTypeConfigurationSerializer.toJson(etc));
		}

		return arrayNode;
	}

}
