/*
 * Writes rate settings back in the eventRates JSON shape that the rate deserializer reads: an
 * object mapping each settings name to a one-field object keyed by the settings type name. The
 * content for each type comes from the serializer the factory returns for that settings object's
 * own rule type and settings type.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.SerializerClassFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class responsible for serializing "eventRatesConfiguration" node in Json.
 */
public class EventRatesConfigurationSerializer {
	
	private Map<String, Settings> eventRatesConfiguration = new LinkedHashMap<String, Settings>();

	private SerializerClassFactory serializerClassFactory;

	public EventRatesConfigurationSerializer(SerializerClassFactory serializerClassFactory) {
		this.serializerClassFactory = serializerClassFactory;
	}

	public Map<String, Settings> getEventRatesConfiguration() {
		return eventRatesConfiguration;
	}

	public boolean isStubSerializer() {
		return false;
	}

	public ObjectNode toJson(Settings eventRateConfiguration) {
		ObjectNode settingsNode = JsonNodeFactory.instance.objectNode();

		SettingsType settingsType = eventRateConfiguration.getSettingsType();
		SettingsSerializer serializer = serializerClassFactory.getSerializer(eventRateConfiguration.getType(),settingsType);
		// Example: settings of type typeA produce {typeA: content}. The cast assumes the type
		// serializer returns a JsonNode.
		settingsNode.set(settingsType.getSettingsTypeName(), (JsonNode) serializer.toJson(null, eventRateConfiguration));
		return settingsNode;
	}

	public ObjectNode toJson(Map<String, Settings> eventRatesConfiguration) {
		// Null or empty input yields null rather than an empty object.
		if (eventRatesConfiguration == null || eventRatesConfiguration.isEmpty()) {
			return null;
		}

		ObjectNode eventRatesNode = JsonNodeFactory.instance.objectNode();

		for(Settings settings: eventRatesConfiguration.values()) {
			// Keys come from getName, not from the map key. Two settings with the same name leave
			// only the later one, since set replaces an existing field.
			eventRatesNode.set(settings.getName(), toJson(settings));
		}

		return eventRatesNode;
	}
}
