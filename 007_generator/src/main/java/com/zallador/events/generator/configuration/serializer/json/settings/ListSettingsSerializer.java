/*
 * Converts list settings whose elements are plain values between a JSON array and a ListSettings.
 * The injected ValueSerializer decodes and encodes each element, so one instance of this class
 * handles one value kind. fromJson builds a typed Java array from the decoded values, and toJson
 * writes each element back in the same order.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

import java.lang.reflect.Array;

public class ListSettingsSerializer implements SettingsSerializer
{
	/**
	 * Decodes and encodes single list elements; both directions share it, so reading and writing
	 * use the same value format.
	 */
	private ValueSerializer valueSerializer;

	/**
	 * Creation of the list settings serializer
	 *
	 * @param valueSerializer The value serialzier to use
	 */
	public ListSettingsSerializer(ValueSerializer valueSerializer)
	{
		this.valueSerializer = valueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		// Only a JSON array is accepted; any other node stops parsing with an
		// EventsGeneratorRuntimeException that carries the offending content.
		if (!settingsContent.isArray())
		{
			throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0034", settingsContent));
		}
		ArrayNode arrayNode = (ArrayNode)settingsContent;
		int size = arrayNode.size();
		// The first element is decoded separately because its runtime class decides the component
		// type of the result array.
		JsonNode jsonNode = arrayNode.get(0);
		Object value = valueSerializer.fromJson(jsonNode);
		// Example: if the first element decodes to a String, a String[] of the array's size is
		// created; every later decoded value must be an instance of that class, or the store in
		// the loop throws ArrayStoreException.
		Object[] list = (Object[]) Array.newInstance(value.getClass(), size);
		list[0] = value;
		for (int index = 1; index < size; index++)
		{
			jsonNode = arrayNode.get(index);
			list[index] = valueSerializer.fromJson(jsonNode);
		}
		// The rule type passed by the caller is kept on the result.
		return new ListSettings<Object>(ruleType, ruleName, list);
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		ListSettings<Object> listSettings = (ListSettings<Object>)settings;
		ArrayNode listSettingsNode = JsonNodeFactory.instance.arrayNode();
		for (Object elem : listSettings.getValue())
		{
			// Each element goes through the same value serializer that decoded it, keeping the
			// array order.
			listSettingsNode.add(valueSerializer.toJson(elem));
		}
		return listSettingsNode;
	}
}
