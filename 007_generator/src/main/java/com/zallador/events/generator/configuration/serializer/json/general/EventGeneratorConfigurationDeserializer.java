/*
 * Turns a parsed JSON root object into an EventGeneratorConfiguration. The constructor builds one
 * rate deserializer and one rules deserializer, then hands those same two instances to the
 * event-type-configurations deserializer. Settings that event-type entries look up by name are
 * therefore parsed from, and cached in, the shared objects. fromJson must point both shared
 * deserializers at their sections before it parses the event-type array, because each entry
 * resolves its rule and rate names against those sections.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.definition.tables.ModelSerializerClassFactory;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.util.List;

/**
 * Class which is responsible for parsing EventGeneratorConfiguration objects from Json.
 */
public final class EventGeneratorConfigurationDeserializer {

	private static final String EVENT_TYPE_CONFIGURATIONS = "eventTypeConfigurations";
	private static final String EVENT_RATES = "eventRates";
	private static final String RULES = "rules";

	private EventRatesConfigurationDeserializer eventRatesConfigurationSerializer;
	private EventTypeConfigurationsDeserializer eventTypeConfigurationsSerializer;
	private RulesConfigurationDeserializer rulesConfigurationSerializer;

	public EventGeneratorConfigurationDeserializer(EventTypeProvider eventTypeProvider, TypeFactory tf) {
		eventRatesConfigurationSerializer = new EventRatesConfigurationDeserializer(
			ModelSerializerClassFactory.create(), tf);
		rulesConfigurationSerializer = new RulesConfigurationDeserializer(ModelSerializerClassFactory
			.create(), eventTypeProvider, tf);
		// Receives the two instances built above rather than new ones, which is how event-type
		// entries reach the rules and rates sections.
		eventTypeConfigurationsSerializer = new EventTypeConfigurationsDeserializer(
			eventRatesConfigurationSerializer, rulesConfigurationSerializer);
	}

	public EventGeneratorConfiguration fromJson(ObjectNode rootNode) {

		// findValue searches the root and its descendants for the first field with that name and
		// yields null when there is none. Given a null start node, the rate deserializer throws on
		// any later rate lookup.
		rulesConfigurationSerializer.setStartNode(rootNode.findValue(RULES));
		eventRatesConfigurationSerializer.setStartNode(rootNode.findValue(EVENT_RATES));

		// If no eventTypeConfigurations field exists, the cast passes null through and the list
		// comes back null. A field that is not a JSON array fails the cast with
		// ClassCastException.
		List<EventTypeConfiguration> eventTypeConfigurations = eventTypeConfigurationsSerializer
			.fromJson((ArrayNode) rootNode.findValue(EVENT_TYPE_CONFIGURATIONS));

		EventGeneratorConfiguration eventGeneratorConfiguration = new EventGeneratorConfiguration();
		eventGeneratorConfiguration.setEventTypeConfiguration(eventTypeConfigurations);

		return eventGeneratorConfiguration;
	}

}
