/*
 * Turns an EventGeneratorConfiguration back into one JSON object with up to three sections: event
 * type configurations, event rates and rules. Each section is delegated to its own stub
 * serializer. A section is written only when its collection is non-null and non-empty, so an empty
 * configuration produces {}.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;

public final class EventGeneratorConfigurationStubSerializer {

  private static final String EVENT_TYPE_CONFIGURATIONS = "eventTypeConfigurations";
  private static final String EVENT_RATES = "eventRates";
  private static final String RULES = "rules";

  private EventRatesConfigurationStubSerializer eventRatesConfigurationSerializer;
  private RulesConfigurationStubSerializer rulesConfigurationSerializer;
  private EventTypeConfigurationsStubSerializer eventTypeConfigurationsSerializer;

  public EventGeneratorConfigurationStubSerializer() {
    eventRatesConfigurationSerializer = new EventRatesConfigurationStubSerializer();
    rulesConfigurationSerializer = new RulesConfigurationStubSerializer();
    eventTypeConfigurationsSerializer = new EventTypeConfigurationsStubSerializer();
  }

  public JsonNode toJson(EventGeneratorConfiguration egc) {
    // create json representation
    final ObjectNode rootNode = JsonNodeFactory.instance.objectNode();

    // Skipping null or empty collections keeps absent sections out of the output instead of
    // writing null or an empty container.
    if (egc.getEventTypeConfigurations() != null && !egc.getEventTypeConfigurations().isEmpty()) {
      // The cast requires the list serializer to return an array node for this section.
      rootNode.set(EVENT_TYPE_CONFIGURATIONS, (ArrayNode)eventTypeConfigurationsSerializer.toJson(egc.getEventTypeConfigurations()));
    }

    if (egc.getEventRatesConfiguration() != null && !egc.getEventRatesConfiguration().isEmpty()) {
      rootNode.set(EVENT_RATES, eventRatesConfigurationSerializer.toJson(egc.getEventRatesConfiguration()));
    }

    if (egc.getRulesConfiguration() != null && !egc.getRulesConfiguration().isEmpty()) {
      rootNode.set(RULES, rulesConfigurationSerializer.toJson(egc.getRulesConfiguration()));
    }

    return rootNode;
  }

}
