/*
 * Parses the eventTypeConfigurations array element by element, in order, with one
 * EventTypeConfigurationDeserializer that holds the shared rate and rules deserializers. Every
 * element therefore resolves its names against the same sections and caches.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for parsing "eventTypeConfigurations" node of Json Model data.
 */
public class EventTypeConfigurationsDeserializer {

	private EventTypeConfigurationDeserializer eventTypeConfigurationSerializer;

	public EventTypeConfigurationsDeserializer(
			EventRatesConfigurationDeserializer eventRatesConfigurationDeserializer,
			RulesConfigurationDeserializer rulesConfigurationDeserializer) {
		eventTypeConfigurationSerializer = new EventTypeConfigurationDeserializer(
			eventRatesConfigurationDeserializer, rulesConfigurationDeserializer);
	}

	// Method responsible for parsing ArrayNode with eventTypeConfiguration from
	// json to List<EventTypeConfiguration>
	public List<EventTypeConfiguration> fromJson(ArrayNode eventTypeConfigurationsArrayNode) {

		// A missing array gives null rather than an empty list, while an empty array gives an
		// empty list.
		if (eventTypeConfigurationsArrayNode == null) {
			return null;
		}

		List<EventTypeConfiguration> eventTypeConfigurationsList = new ArrayList<EventTypeConfiguration>();
		for (int i = 0, size = eventTypeConfigurationsArrayNode.size(); i < size; i++) {
			// Elements are passed on as they are. Each is expected to be an object, since get on
			// another node kind finds no fields and yields an entry with every value null.
			JsonNode singleEventTypeConfigurationNode = eventTypeConfigurationsArrayNode.get(i);
			eventTypeConfigurationsList
				.add(eventTypeConfigurationSerializer.fromJson(singleEventTypeConfigurationNode));
		}
		return eventTypeConfigurationsList;
	}

}
