/*
 * Converts the settings of an any rule between JSON and model form: fromJson turns a JSON array of
 * rule-or-constant objects into a ListSettings of RuleOrConstant entries, and toJson turns such
 * settings back into a JSON array. Each element is handed to EventGeneratorHelper, which parses or
 * writes a single rule or constant. This class only builds the surrounding array and keeps element
 * order in both directions.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

public class ListAnySettingsSerializer implements SettingsSerializer
{
	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		// The content is cast without a check, so it must be a JSON array, and each element must
		// be a JSON object, as the cast inside the loop requires.
		ArrayNode listOfRulesNode = (ArrayNode)settingsContent;
		int size = listOfRulesNode.size();
		RuleOrConstant[] anyRuleOrConstant = new RuleOrConstant[size];
		for (int index = 0; index < size; index++)
		{
			anyRuleOrConstant[index] = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, (ObjectNode)listOfRulesNode.get(index));
		}
		// The rule type is fixed to ANY instead of being taken from the ruleType argument, so the
		// returned settings are tagged ANY whatever the caller passes.
		return new ListSettings<RuleOrConstant>(RuleType.ANY, ruleName, anyRuleOrConstant);
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		ArrayNode fixedAnyArrayNode = JsonNodeFactory.instance.arrayNode();
		// A settings object that is not a ListSettings fails here with ClassCastException.
		ListSettings<RuleOrConstant> listAnySettings = (ListSettings<RuleOrConstant>)settings;
		RuleOrConstant [] ruleOrConstantArray = listAnySettings.getValue();
		for (RuleOrConstant ruleOrConstant : ruleOrConstantArray)
		{
			// Elements are appended in array order, so a round trip keeps every entry at its
			// position.
			fixedAnyArrayNode.add(EventGeneratorHelper.toJson(rulesConfigurationSerializer, ruleOrConstant));
		}
		return fixedAnyArrayNode;
	}
}
