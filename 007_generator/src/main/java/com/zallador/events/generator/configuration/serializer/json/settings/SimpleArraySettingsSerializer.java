/*
 * Converts simple array settings between JSON and a SimpleArraySettings holding an element rule, a
 * list of occurrences values and the array's type descriptor. The JSON object has an occurrences
 * field holding an array of values, plus one field whose name is a serialized array type name and
 * whose value is the element's rule or constant. fromJson walks the fields in any order. It
 * resolves the type name through the deserializer's event type provider and type factory and
 * parses the element rule through EventGeneratorHelper. toJson writes occurrences first and then
 * the field named after the type.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;

import java.util.Iterator;
import java.util.Map;

public class SimpleArraySettingsSerializer implements SettingsSerializer
{
	/**
	 * Reserved field name; every other field name is read as a type name.
	 */
	public static final String OCCURRENCES = "occurrences";

	/**
	 * Decodes and encodes each occurrences entry.
	 */
	private ValueSerializer valueSerializer;

	/**
	 * Creation of the simple array settings serializer for the given value serializer
	 *
	 * @param valueSerializer is the value serialzier to use
	 */
	public SimpleArraySettingsSerializer(ValueSerializer valueSerializer)
	{
		this.valueSerializer = valueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType, SettingsType settingsType, JsonNode settingsContent)
	{
		// The locals start as null and stay null when their field is absent; the settings are
		// built from whatever was found.
		Iterator<Map.Entry<String, JsonNode>> fields = settingsContent.fields();
		RuleOrConstant ruleData = null;
		XNumber[] occurrences = null;
		InternalTypeDescriptor typeDescriptor = null;
		while (fields.hasNext())
		{
			Map.Entry<String, JsonNode> next = fields.next();
			String dataTypeName = next.getKey();
			if (next.getKey().equals(OCCURRENCES))
			{
				// occurrences must be a JSON array; each item is decoded, wrapped in an XNumber
				// and stored in order, e.g. [1, 5] gives two entries, 1 and 5.
				ArrayNode arrayNode = (ArrayNode)next.getValue();
				int size = arrayNode.size();
				occurrences = new XNumber[size];
				int occCounter = 0;
				Iterator<JsonNode> iterator = arrayNode.iterator();
				while (iterator.hasNext())
				{
					JsonNode occ = iterator.next();
					occurrences[occCounter] = XNumber.valueOf(valueSerializer.fromJson(occ));
					++occCounter;
				}
			}
			else
			{
				// Any other field name is resolved as a type; if several such fields appear, the
				// last one overwrites the rule and descriptor of the earlier ones.
				EventTypeProvider typeProvider = rulesConfigurationSerializer.getEventTypeProvider();
				typeDescriptor = (InternalTypeDescriptor)EventGeneratorHelper.getTypeDescriptor(typeProvider, rulesConfigurationSerializer.getTypeFactory(), dataTypeName);
				// Only array types are accepted, since the element type is read from an
				// ArrayDescriptor below; any other kind raises an EventsGeneratorRuntimeException
				// naming the expected kind, the actual kind and the type name.
				if (typeDescriptor.kind() != TypeDescriptor.Kind.ARRAY)
				{
					throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0031", TypeDescriptor.Kind.ARRAY, typeDescriptor.kind(), typeDescriptor.getSerializedTypeName()));
				}
				// The field value must be a JSON object describing a single rule or constant for
				// the elements.
				ObjectNode objectNode = (ObjectNode)next.getValue();
				ruleData = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, objectNode);
				// always set the type descriptor already at this point of time for the null constant
				if (EventGeneratorHelper.isNullConstant(ruleData))
				{
					// The element type is set, not the array type, because the constant stands for
					// one element; other rules keep the type their own parsing gave them.
					ruleData.getSettings().setTypeDescriptor(((ArrayDescriptor)typeDescriptor).getElementType());
				}
			}
		}
		return new SimpleArraySettings(ruleName, ruleData, occurrences, typeDescriptor);
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		// Any other settings class fails here with ClassCastException.
		SimpleArraySettings simpleArraySettings = (SimpleArraySettings)settings;
		RuleOrConstant ruleOrConstant = simpleArraySettings.getRuleOrConstant();
		XNumber[] occurrences = simpleArraySettings.getOccurrences();
		ObjectNode simpleArraySettingsNode = JsonNodeFactory.instance.objectNode();
		ArrayNode occArrayNode = JsonNodeFactory.instance.arrayNode();
		// Each occurrences entry is unwrapped from XNumber and appended in order, matching the
		// array that fromJson reads.
		for (XNumber occ : occurrences)
		{
			occArrayNode.add(valueSerializer.toJson(occ.getValue()));
		}
		simpleArraySettingsNode.set(OCCURRENCES, occArrayNode);
		InternalTypeDescriptor typeDescriptor = (InternalTypeDescriptor)simpleArraySettings.getTypeDescriptor();
		// The serialized type name becomes the field name, the reverse of the lookup in fromJson,
		// so the type must resolve again when the JSON is read back.
		simpleArraySettingsNode.set(typeDescriptor.getSerializedTypeName(), EventGeneratorHelper.toJson(rulesConfigurationSerializer, ruleOrConstant));
		return simpleArraySettingsNode;
	}
}
