/*
 * Builds the JSON tree for an EventGeneratorConfiguration with up to three top-level fields: the
 * event-type array, the named rate settings and the named rules. Each section is delegated to its
 * own serializer and written only when its source collection is non-null and non-empty, so a
 * configuration with all three empty yields {}. Event-type entries refer to rules and rates by
 * name only, so the settings contents appear under eventRates and rules.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.definition.tables.ModelSerializerClassFactory;

/**
 * Class which is responsible for serializing EventGeneratorConfiguration objects into Json.
 */
public final class EventGeneratorConfigurationSerializer {

	private static final String EVENT_TYPE_CONFIGURATIONS = "eventTypeConfigurations";
	private static final String EVENT_RATES = "eventRates";
	private static final String RULES = "rules";

	private EventRatesConfigurationSerializer eventRatesConfigurationSerializer 
		= new EventRatesConfigurationSerializer(
			ModelSerializerClassFactory.create());
	private EventTypeConfigurationsSerializer eventTypeConfigurationsSerializer;
	private RulesConfigurationSerializer rulesConfigurationSerializer 
		= new RulesConfigurationSerializer(
			ModelSerializerClassFactory.create());

	public EventGeneratorConfigurationSerializer() {
		eventTypeConfigurationsSerializer = new EventTypeConfigurationsSerializer();
	}

	public JsonNode toJson(EventGeneratorConfiguration egc) {
		ObjectNode rootNode = JsonNodeFactory.instance.objectNode();

		// Skipping an absent list here also keeps the list serializer, which throws on a null
		// list, from ever receiving null.
		if (egc.getEventTypeConfigurations() != null 
			&& !egc.getEventTypeConfigurations().isEmpty()) {
			
			// The cast holds because the list serializer builds its result as an ArrayNode.
			rootNode.set(EVENT_TYPE_CONFIGURATIONS,
					(ArrayNode) eventTypeConfigurationsSerializer
						.toJson(egc.getEventTypeConfigurations()));
		}

		if (egc.getEventRatesConfiguration() != null 
			&& !egc.getEventRatesConfiguration().isEmpty()) {
			
			// Each value of the map is written under its own settings name, not under its map key.
			rootNode.set(EVENT_RATES,
					eventRatesConfigurationSerializer
						.toJson(egc.getEventRatesConfiguration()));
		}

		if (egc.getRulesConfiguration() != null 
			&& !egc.getRulesConfiguration().isEmpty()) {
			
			rootNode.set(RULES,
					rulesConfigurationSerializer
						.toJson(egc.getRulesConfiguration()));
		}

		return rootNode;
	}

}
