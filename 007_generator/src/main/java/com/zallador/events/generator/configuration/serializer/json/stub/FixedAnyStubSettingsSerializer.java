package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

import java.util.Iterator;
import java.util.Map;

/**
 * Serialization for settings fixed any content.
 */
public class FixedAnyStubSettingsSerializer implements SettingsSerializer {

	/**
	 * Converts a JSON representation of the content of a fixed any value to an object from the FixedAnyStubSettings
	 * class.
	 *
	 * @param ruleName
	 *            Name of the rule.
	 * @param ruleType
	 *            Name of the type this rule relies on.
	 * @param settingsType
	 *            Component (rate, rule).
	 * @param settingsContent
	 *            JSON object representation of the related settings.
	 * @return Settings object for fixed any.
	 * @throws EventsGeneratorRuntimeException
	 *             thrown when the JSON does not comply to expected schema.
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
			RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {
		// Expected shape is a single-entry object, e.g. {"myType": {...rule or constant...}}.
		// Non-object content fails this cast with ClassCastException.
		ObjectNode anyContent = (ObjectNode) settingsContent;
		// Exactly one entry is allowed so the type name is unambiguous. Zero or two entries are
		// rejected.
		if (anyContent.size() != 1) {
			throw new EventsGeneratorRuntimeException("one entry expected with type name as key");
		}
		Iterator<Map.Entry<String, JsonNode>> fields = anyContent.fields();
		// The size check above guarantees that this call finds an entry.
		Map.Entry<String, JsonNode> next = fields.next();
		String type = next.getKey();
		// The entry value must itself be an object, or the cast fails.
		return new FixedAnyStubSettings(ruleName, type,
				EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, (ObjectNode) next.getValue()));
	}

	/**
	 * Converts a FixedAnyStubSettings object to a JSON object.
	 *
	 * @param settings
	 *            Settings object to persist.
	 * @return Settings converted to a JSON object.
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
		FixedAnyStubSettings fixedAnySettings = (FixedAnyStubSettings) settings;
		String ruleTypeName = fixedAnySettings.getRuleTypeName();
		RuleOrConstant ruleOrConstant = fixedAnySettings.getRuleOrConstant();
		ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
		JsonNode ruleOrConstantNode = EventGeneratorHelper.toJson(rulesConfigurationSerializer, ruleOrConstant);
		// Mirrors fromJson: one entry keyed by the rule type name, so the output can be read back.
		objectNode.set(ruleTypeName, ruleOrConstantNode);
		return objectNode;
	}
}
