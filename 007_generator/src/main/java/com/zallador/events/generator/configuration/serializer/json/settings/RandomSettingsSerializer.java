/*
 * Converts a random range between a JSON object with lower and upper fields and a RandomSettings
 * of XNumber bounds. Both bounds go through the same injected ValueSerializer, so one instance
 * serves one value kind. The rule type passed by the caller is kept on the result. toJson writes
 * the two fields back under the same names that fromJson reads.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

public final class RandomSettingsSerializer implements SettingsSerializer
{
	/**
	 * Field names of the JSON object; fromJson and toJson must use the same names for a round trip
	 * to work.
	 */
	public static final String UPPER = "upper";
	public static final String LOWER = "lower";

	/**
	 * Decodes and encodes both bounds.
	 */
	private ValueSerializer valueSerializer;

	/**
	 * Creation of the random settings serializer
	 *
	 * @param valueSerializer The value serialzier to use
	 */
	public RandomSettingsSerializer(ValueSerializer valueSerializer)
	{
		this.valueSerializer = valueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType,
																SettingsType settingsType, JsonNode settingsContent)
	{
		// Jackson's get returns null for an absent field, and that null is handed to the value
		// serializer as it is.
		JsonNode lowerNode = settingsContent.get(LOWER);
		JsonNode upperNode = settingsContent.get(UPPER);

		// Example: {"lower": 1, "upper": 10} yields lower 1 and upper 10; the bounds are taken as
		// given and are not reordered.
		return new RandomSettings<XNumber>(ruleType, ruleName, XNumber.valueOf(valueSerializer.fromJson(lowerNode)),
																		XNumber.valueOf(valueSerializer.fromJson(upperNode)));
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		RandomSettings<XNumber> randomSettings = (RandomSettings<XNumber>)settings;
		ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
		// Bounds are unwrapped from XNumber before encoding, the reverse of the valueOf wrapping
		// in fromJson.
		objectNode.set(LOWER, valueSerializer.toJson(randomSettings.getLower().getValue()));
		objectNode.set(UPPER, valueSerializer.toJson(randomSettings.getUpper().getValue()));
		return objectNode;
	}
}
