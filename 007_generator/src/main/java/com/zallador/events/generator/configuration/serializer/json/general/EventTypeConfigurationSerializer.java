/*
 * Writes one EventTypeConfiguration as a JSON object whose eventTypeName, eventRule and eventRate
 * fields are text, with the last two holding only the names of the rule and rate settings. The
 * settings contents are not written here. The output therefore reads back only when those names
 * exist in the rules and eventRates sections, where the deserializer looks them up.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;

/**
 * Class which is responsible for serializing EventTypeConfiguration objects to Json.
 */
public final class EventTypeConfigurationSerializer {

	public static final int FIXED_DEFAULT_EVENT_RATE = 1000;
	private static final String EVENT_RATE = "eventRate";
	private static final String EVENT_RULE = "eventRule";
	private static final String EVENT_TYPE_NAME = "eventTypeName";

	public EventTypeConfigurationSerializer() {
	}

	public JsonNode toJson(EventTypeConfiguration eventTypeConfiguration) {
		ObjectNode eventTypeConfigurationNode = JsonNodeFactory.instance.objectNode();

		Settings eventRateSettings = eventTypeConfiguration.getEventRateSettings();
		FixedEventSettings eventRuleSettings = eventTypeConfiguration
			.getEventRuleSettings();
		String eventTypeName = eventTypeConfiguration.getEventTypeName();

		// Each field is omitted when its value is null, matching the deserializer, which turns a
		// missing field into null. Example: a configuration with name A, a rule named R and no
		// rate becomes {eventTypeName: A, eventRule: R}.
		if (eventTypeName != null) {
			TextNode eventTypeNameNode = JsonNodeFactory.instance
				.textNode(eventTypeName);
			eventTypeConfigurationNode.set(EVENT_TYPE_NAME, eventTypeNameNode);
		}
		if (eventRuleSettings != null) {
			eventTypeConfigurationNode.set(EVENT_RULE, 
				JsonNodeFactory.instance.textNode(eventRuleSettings.getName()));
		}
		if (eventRateSettings != null) {
			eventTypeConfigurationNode.set(EVENT_RATE, 
				JsonNodeFactory.instance.textNode(eventRateSettings.getName()));
		}

		return eventTypeConfigurationNode;
	}

}
