/*
 * Converts random-bytes settings, which hold only a length, between a single JSON value and a
 * RandomBytesSettings. The length is read and written through the injected ValueSerializer and
 * wrapped in an XNumber on the way in. toJson unwraps it again, so the JSON form is the bare value
 * and not an object with a named field.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

public final class RandomBytesSettingsSerializer implements SettingsSerializer
{
	public static final String LENGTH = "length";

	/**
	 * Decodes and encodes the length value.
	 */
	private ValueSerializer valueSerializer;

	/**
	 * Creation of the random bytes settings serializer
	 *
	 * @param valueSerializer The value serialzier to use
	 */
	public RandomBytesSettingsSerializer(ValueSerializer valueSerializer)
	{
		this.valueSerializer = valueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		// The whole settings content goes to the value serializer, so it must be the length value
		// itself, e.g. 16, not an object that holds it; ruleType is not passed on.
		return new RandomBytesSettings<XNumber>(ruleName, XNumber.valueOf(valueSerializer.fromJson(settingsContent)));
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		RandomBytesSettings<XNumber> randomBytesSettings = (RandomBytesSettings<XNumber>)settings;
		// Only the length is written, unwrapped from its XNumber, giving the same bare-value shape
		// that fromJson reads.
		return valueSerializer.toJson(randomBytesSettings.getLength().getValue());
	}
}
