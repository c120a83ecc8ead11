/*
 * Builds one EventTypeConfiguration from an object with optional eventTypeName, eventRule and
 * eventRate text fields. fromJson resolves the rule and rate names into full settings through the
 * rules and rate deserializers passed to the constructor, which must already point at their JSON
 * sections. eventTypefromJson instead wraps each name in a stub and looks nothing up. In both
 * methods a missing field becomes null in the result.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;

/**
 * Class which is responsible for parsing EventTypeConfiguration objects from Json.
 */
public final class EventTypeConfigurationDeserializer {

	public static final int FIXED_DEFAULT_EVENT_RATE = 1000;
	private static final String EVENT_RATE = "eventRate";
	private static final String EVENT_RULE = "eventRule";
	private static final String EVENT_TYPE_NAME = "eventTypeName";

	private EventRatesConfigurationDeserializer eventRatesConfigurationSerializer;
	private RulesConfigurationDeserializer rulesConfigurationSerializer;

	public EventTypeConfigurationDeserializer(EventRatesConfigurationDeserializer eventRatesConfigurationSerializer,
		RulesConfigurationDeserializer rulesConfigurationSerializer) {
		
		this.eventRatesConfigurationSerializer = eventRatesConfigurationSerializer;
		this.rulesConfigurationSerializer = rulesConfigurationSerializer;
	}

	/**
	 * Leaves both collaborators null. With this constructor, fromJson works only on nodes without
	 * a non-empty rule or rate name, while eventTypefromJson needs neither collaborator.
	 */
	public EventTypeConfigurationDeserializer() {
	}

	public EventTypeConfiguration fromJson(JsonNode singleEventTypeConfigurationNode) {

		JsonNode eventTypeNameJsonNode = singleEventTypeConfigurationNode.get(EVENT_TYPE_NAME);
		JsonNode eventRuleJsonNode = singleEventTypeConfigurationNode.get(EVENT_RULE);
		JsonNode eventRateJsonNode = singleEventTypeConfigurationNode.get(EVENT_RATE);

		String eventTypeName = null;
		if (eventTypeNameJsonNode != null) {
			// asText turns non-text values into text, so a numeric eventTypeName of 5 becomes the
			// string 5.
			eventTypeName = eventTypeNameJsonNode.asText();
		}
		String eventRuleName = null;
		if (eventRuleJsonNode != null) {
			eventRuleName = eventRuleJsonNode.asText();
		}
		String eventRateName = null;
		if (eventRateJsonNode != null) {
			eventRateName = eventRateJsonNode.asText();
		}
		
		FixedEventSettings eventRuleSettings = null;
		Settings eventRateSettings = null;

		// Empty names are treated as absent here.
		if (eventRuleName != null && !eventRuleName.isEmpty()) {
			// The return value is not used, because the settings are read back from the rules
			// deserializer's map. That call must therefore leave an entry under eventRuleName, and
			// the entry must be a FixedEventSettings for the cast to succeed.
			rulesConfigurationSerializer.fromJson(eventRuleName);
			eventRuleSettings = (FixedEventSettings) rulesConfigurationSerializer
				.getRulesConfiguration().get(eventRuleName);
			// Stores the same settings again under their own name, which adds a second entry if
			// that name differs from the requested one.
			rulesConfigurationSerializer.getRulesConfiguration().put(
				eventRuleSettings.getName(), eventRuleSettings);
		}

		if (eventRateName != null && !eventRateName.isEmpty()) {
			// The rate deserializer caches under eventRateName with putIfAbsent, so the lookup
			// below finds the first settings parsed for that name.
			eventRatesConfigurationSerializer.fromJson(eventRateName);
			eventRateSettings = (Settings) eventRatesConfigurationSerializer
				.getEventRatesConfiguration().get(eventRateName);
			eventRatesConfigurationSerializer.getEventRatesConfiguration().put(
				eventRateSettings.getName(), eventRateSettings);
		}

		EventTypeConfiguration eventTypeConfiguration = new EventTypeConfiguration(
			eventTypeName, eventRuleSettings, eventRateSettings);

		return eventTypeConfiguration;
	}

	public EventTypeConfiguration eventTypefromJson(JsonNode singleEventTypeConfigurationNode) {

		JsonNode eventTypeNameJsonNode = singleEventTypeConfigurationNode.get(EVENT_TYPE_NAME);
		JsonNode eventRuleJsonNode = singleEventTypeConfigurationNode.get(EVENT_RULE);
		JsonNode eventRateJsonNode = singleEventTypeConfigurationNode.get(EVENT_RATE);

		String eventTypeName = null;
		if (eventTypeNameJsonNode != null) {
			eventTypeName = eventTypeNameJsonNode.asText();
		}
		String eventRuleName = null;
		if (eventRuleJsonNode != null) {
			eventRuleName = eventRuleJsonNode.asText();
		}
		String eventRateName = null;
		if (eventRateJsonNode != null) {
			eventRateName = eventRateJsonNode.asText();
		}

		FixedEventSettings eventRuleSettings = null;
		Settings eventRateSettings = null;

		// Only null is checked here. An empty eventRule still produces a stub, whereas fromJson
		// leaves the rule null for the same input.
		if (eventRuleName != null) {
			eventRuleSettings = new FixedEventRuleSettingsStub(eventRuleName);
		}

		if (eventRateName != null) {
			// The stub holds only the name; no rate section is consulted.
			eventRateSettings = new ReferenceSettingsStub(eventRateName);
		}

		EventTypeConfiguration eventTypeConfiguration = new EventTypeConfiguration(
			eventTypeName, eventRuleSettings, eventRateSettings);

		return eventTypeConfiguration;
	}
}
