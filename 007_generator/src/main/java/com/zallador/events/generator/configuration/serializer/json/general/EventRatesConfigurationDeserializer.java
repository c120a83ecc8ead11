/*
 * Parses named rate settings from the eventRates JSON section on demand and caches each result
 * under the name it was requested by. setStartNode must be called with the section before
 * fromJson(String). Each entry there must be an object with exactly one field; the name and node
 * that EventGeneratorHelper.getData takes from it select the settings type and supply its content
 * for the serializer the factory returns for the RATE rule type. Callers read the cache through
 * getEventRatesConfiguration after a lookup, and init empties it.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.RuleDefinitions;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.SerializerClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.TypeFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class responsible for parsing rate settings from the "eventRates" node of Json.
 */
public class EventRatesConfigurationDeserializer {
	
	/**
	 * Insertion-ordered and keyed by requested rate name. Because of putIfAbsent, the first parse
	 * of a name stays cached even if the same name is parsed again.
	 */
	private Map<String, Settings> eventRatesConfiguration = new LinkedHashMap<String, Settings>();
	
	private JsonNode eventRatesNode;
	private SerializerClassFactory serializerClassFactory;
	private RuleDefinitions ruleDefinitions;
	
	public EventRatesConfigurationDeserializer(SerializerClassFactory serializerClassFactory, TypeFactory tf) {
		this.serializerClassFactory = serializerClassFactory;
		this.ruleDefinitions = new RuleDefinitions(tf.getTypeDescriptorFactory());
	}

	public boolean isStubDeserializer() {
		return false;
	}

	public Settings fromJson(String ruleName) throws EventsGeneratorRuntimeException {
		    
		if(null == eventRatesNode) {
			// Raised when setStartNode was never called or was given null, for example when the
			// root has no eventRates field.
			throw new EventsGeneratorRuntimeException("");
		}
		
		// get returns null for a missing name, which is handled below. An entry that is present
		// but is not a JSON object fails this cast.
		ObjectNode ruleNode = (ObjectNode)eventRatesNode.get(ruleName);
		
		if(null == ruleNode) {
 		  throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0025", ruleName));
 		}
		
		// Example: r1: {typeA: {...}} passes with size 1, while an empty object or one with two
		// type fields is rejected.
		if(ruleNode.size() != 1) {
			throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0026", "1", ruleNode.size(), ruleNode));	
	}

		Settings settings = fromJson(ruleName, ruleNode);
		
		// A repeated request for r1 returns freshly parsed settings but leaves the first cached
		// instance in the map.
		eventRatesConfiguration.putIfAbsent(ruleName, settings);
		
		return settings;
	}
	
	public Map<String, Settings> getEventRatesConfiguration() {
		return eventRatesConfiguration;
	}
	
	public void setStartNode(JsonNode startNode) {
		this.eventRatesNode = startNode;
	}

	public Settings fromJson(String ruleName, ObjectNode eventRateNode) {
		RuleType ruleType = RuleType.RATE;
		EventGeneratorHelper.ObjectData settingsData = EventGeneratorHelper.getData(eventRateNode);
		SettingsType settingsType = SettingsType.get(settingsData.name);
		JsonNode settingsContent = settingsData.node;
		
		SettingsSerializer serializer = serializerClassFactory.getSerializer(ruleType, settingsType);
		
		Settings settings = serializer.fromJson(null, ruleName, ruleType, settingsType, settingsContent);
		// The type serializer may leave the type descriptor unset. In that case the default
		// descriptor for RATE from RuleDefinitions is filled in.
		if(settings.getTypeDescriptor() == null) {
			settings.setTypeDescriptor(ruleDefinitions.getTypeDescriptor(ruleType));
		}
		
		return settings;
	}

	public void init() {
		eventRatesConfiguration.clear();
	}

}
