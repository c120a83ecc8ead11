/*
 * Converts simple map settings between JSON and a SimpleMapSettings holding a key rule, a value
 * rule, one occurrences value and the map's type descriptor. The JSON object has an optional
 * occurrences field with a single value. It also has one field named after a serialized map type,
 * whose value is a two-element array with the key rule first and the value rule second. fromJson
 * resolves the type name through the deserializer's event type provider and type factory and
 * parses both rules with EventGeneratorHelper. toJson writes the same shape back, occurrences
 * first.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.Iterator;
import java.util.Map;

public class SimpleMapSettingsSerializer implements SettingsSerializer
{
	/**
	 * Reserved field name; any other name is taken as a map type name.
	 */
	public static final String OCCURRENCES = "occurrences";

	/**
	 * Decodes and encodes the occurrences value.
	 */
	private ValueSerializer valueSerializer;

	/**
	 * Creation of the simple map settings serializer for the given value serializer
	 *
	 * @param valueSerializer The value serialzier to use
	 */
	public SimpleMapSettingsSerializer(ValueSerializer valueSerializer)
	{
		this.valueSerializer = valueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		Iterator<Map.Entry<String, JsonNode>> fields = settingsContent.fields();
		RuleOrConstant keyRuleData = null;
		RuleOrConstant valueRuleData = null;
		// Defaults to zero, so a map without an occurrences field gets 0 and not null.
		XNumber occurrences = XNumber.valueOf(0);
		InternalTypeDescriptor typeDescriptor = null;
		while (fields.hasNext())
		{
			Map.Entry<String, JsonNode> next = fields.next();
			String key = next.getKey();
			if (key.equals(OCCURRENCES))
			{
				// occurrences must be a scalar JSON value, not an array; the single value is
				// decoded and wrapped, e.g. 3 gives an XNumber holding 3.
				ValueNode valueNode = (ValueNode)next.getValue();
				occurrences = XNumber.valueOf(valueSerializer.fromJson(valueNode));
			}
			else
			{
				// Every other field is resolved as a type; when several such fields appear, the
				// last one replaces the rules and descriptor of earlier ones.
				EventTypeProvider typeProvider = rulesConfigurationSerializer.getEventTypeProvider();
				typeDescriptor = (InternalTypeDescriptor)EventGeneratorHelper.getTypeDescriptor(typeProvider, rulesConfigurationSerializer.getTypeFactory(), key);
				// Only map types are accepted, because the key and value types are read from a
				// MapDescriptor below; other kinds raise an EventsGeneratorRuntimeException with
				// the expected kind, the actual kind and the type name.
				if (typeDescriptor.kind() != TypeDescriptor.Kind.MAP)
				{
					throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0031", TypeDescriptor.Kind.MAP, typeDescriptor.kind(), typeDescriptor.getSerializedTypeName()));
				}
				ArrayNode arrayNode = (ArrayNode)next.getValue();
				// The array is positional, with index 0 the key rule and index 1 the value rule,
				// so any other length, e.g. 3, raises an EventsGeneratorRuntimeException reporting
				// the expected 2, the actual size and the array.
				if (arrayNode.size() != 2)
				{
					throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0026", "2", arrayNode.size(), arrayNode));
				}
				// Both entries must be JSON objects, each describing one rule or constant.
				ObjectNode keyJsonNode = (ObjectNode)arrayNode.get(0);
				ObjectNode valueJsonNode = (ObjectNode)arrayNode.get(1);
				keyRuleData = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, keyJsonNode);
				// always set the type descriptor already at this point of time for the null constant
				if (EventGeneratorHelper.isNullConstant(keyRuleData))
				{
					// A null key constant receives the map's key type.
					keyRuleData.getSettings().setTypeDescriptor(((MapDescriptor)typeDescriptor).getKeyType());
				}
				valueRuleData = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, valueJsonNode);
				// always set the type descriptor already at this point of time for the null constant
				if (EventGeneratorHelper.isNullConstant(valueRuleData))
				{
					// The value side gets the value type, not the key type, so the two slots are
					// typed independently.
					valueRuleData.getSettings().setTypeDescriptor(((MapDescriptor)typeDescriptor).getValueType());
				}
			}
		}
		return new SimpleMapSettings(ruleName, keyRuleData, valueRuleData, occurrences, typeDescriptor);
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		SimpleMapSettings simpleMapSettings = (SimpleMapSettings)settings;
		RuleOrConstant keyRuleOrConstant = simpleMapSettings.getKeyRuleOrConstant();
		RuleOrConstant valueRuleOrConstant = simpleMapSettings.getValueRuleOrConstant();
		XNumber occurrences = simpleMapSettings.getOccurrences();
		ObjectNode simpleMapSettingsNode = JsonNodeFactory.instance.objectNode();
		// The single occurrences value is unwrapped and encoded directly, not as an array.
		simpleMapSettingsNode.set(OCCURRENCES, valueSerializer.toJson(occurrences.getValue()));
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
		// The key is added before the value to keep the positional order fromJson expects.
		arrayNode.add(EventGeneratorHelper.toJson(rulesConfigurationSerializer, keyRuleOrConstant));
		arrayNode.add(EventGeneratorHelper.toJson(rulesConfigurationSerializer, valueRuleOrConstant));
		InternalTypeDescriptor typeDescriptor = (InternalTypeDescriptor)simpleMapSettings.getTypeDescriptor();
		// The type name is used as the field name so that fromJson can resolve it again.
		simpleMapSettingsNode.set(typeDescriptor.getSerializedTypeName(), arrayNode);
		return simpleMapSettingsNode;
	}
}
