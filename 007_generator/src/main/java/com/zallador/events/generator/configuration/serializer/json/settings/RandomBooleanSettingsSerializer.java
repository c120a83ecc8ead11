/*
 * Handles random boolean settings, whose range has nothing to configure. fromJson ignores the JSON
 * content and always builds a false-to-true range tagged BOOLEAN, and toJson writes a JSON null. A
 * configuration therefore round-trips as null and is read back as the same fixed range.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.xnumber.XBoolean;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

public final class RandomBooleanSettingsSerializer implements SettingsSerializer
{
	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 * For booleans lower is always false, upper always true
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		// Neither settingsContent nor ruleType is read; only the rule name comes from the caller,
		// and the type is always BOOLEAN.
		return new RandomSettings<XBoolean>(RuleType.BOOLEAN, ruleName, XBoolean.valueOf(false), XBoolean.valueOf(true));
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 * Returns {@link com.fasterxml.jackson.databind.node.NullNode} because for booleans lower is always false, upper always true
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		// Nothing is read from settings, so any settings object serializes to null whatever bounds
		// it holds.
		return JsonNodeFactory.instance.nullNode();
	}
}
