/*
 * Converts complex map rules, where each map entry pairs a key rule with a value rule, between
 * JSON and ComplexMapSettings. Reading expects an object whose first field is named after a map
 * data type and holds an array of two-element arrays, such as {"<mapType>": [[keyRule, valueRule],
 * ...]}. The name is resolved to a type descriptor through the deserializer's event type provider
 * and type factory, and each inner element is parsed with EventGeneratorHelper.getRuleObject.
 * Writing rebuilds the same nesting from the stored pairs, in list order.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sérialiseur des règles de map complexe : chaque entrée associe une règle de clé et une règle de
 * valeur.
 */
public class ComplexMapSettingsSerializer implements SettingsSerializer {

  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {

    // get the data type name
    Iterator<Map.Entry<String, JsonNode>> fields = settingsContent.fields();
    // Only the first field is read and any later ones are ignored; an empty object makes next()
    // throw NoSuchElementException.
    Map.Entry<String, JsonNode> next = fields.next();
    String dataTypeName = next.getKey();
    EventTypeProvider typeProvider = rulesConfigurationSerializer.getEventTypeProvider();
    InternalTypeDescriptor typeDescriptor =
            (InternalTypeDescriptor) EventGeneratorHelper.getTypeDescriptor(typeProvider,
                    rulesConfigurationSerializer.getTypeFactory(), dataTypeName);
    // Any non-map type is rejected with DEVDEGE0031, which reports the expected kind, the actual
    // kind and the serialized type name, so a list or scalar type name never reaches the entry
    // parsing.
    if (typeDescriptor.kind() != TypeDescriptor.Kind.MAP) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0031", TypeDescriptor.Kind.MAP,
              typeDescriptor.kind(), typeDescriptor.getSerializedTypeName()));
    }

    // The field value must be a JSON array; any other node kind fails this cast with
    // ClassCastException.
    ArrayNode mapArrayNode = (ArrayNode) next.getValue();

    // get all key entries
    Iterator<JsonNode> arrayNodeIterator = mapArrayNode.iterator();
    // Pairs are kept in array order, so toJson writes the entries back in the order they were
    // read.
    List<Pair<RuleOrConstant, RuleOrConstant>> mapRules = new ArrayList<>();
    while (arrayNodeIterator.hasNext()) {
      // get next map element rule
      ArrayNode mapFieldsArrayNode = (ArrayNode) arrayNodeIterator.next();

      // get key rule
      ObjectNode mapObjectNode = (ObjectNode) mapFieldsArrayNode.get(0);
      // Index 0 holds the key rule and index 1 holds the value rule. ArrayNode.get returns null
      // for a missing index, so an entry with fewer than two elements passes null on, and elements
      // after the second are ignored.
      RuleOrConstant keyRuleData = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, mapObjectNode);

      // get value rule
      mapObjectNode = (ObjectNode) mapFieldsArrayNode.get(1);
      RuleOrConstant valueRuleData =
              EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer, mapObjectNode);

      mapRules.add(new Pair<RuleOrConstant, RuleOrConstant>(keyRuleData, valueRuleData));


    }
    return new ComplexMapSettings(ruleName, mapRules, typeDescriptor);
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    // The cast requires that only ComplexMapSettings are dispatched to this serializer.
    ComplexMapSettings complexMapSettings = (ComplexMapSettings) settings;
    List<Pair<RuleOrConstant, RuleOrConstant>> mapRules = complexMapSettings.getMapRules();

    ArrayNode mapArrayNode = JsonNodeFactory.instance.arrayNode();

    // for each map entry
    for (Pair<RuleOrConstant, RuleOrConstant> elem : mapRules) {
      // make group of key and value
      ArrayNode mapEntryArrayNode = JsonNodeFactory.instance.arrayNode();
      // Each pair becomes a two-element array with the key first and the value second, the same
      // indexes that fromJson reads.
      mapEntryArrayNode.add(EventGeneratorHelper.toJson(rulesConfigurationSerializer, elem.getA()));
      mapEntryArrayNode.add(EventGeneratorHelper.toJson(rulesConfigurationSerializer, elem.getB()));
      // add entry node to list
      mapArrayNode.add(mapEntryArrayNode);
    }
    ObjectNode complexMapSettingsNode = JsonNodeFactory.instance.objectNode();
    InternalTypeDescriptor typeDescriptor = (InternalTypeDescriptor) complexMapSettings.getTypeDescriptor();
    // The entry list is keyed by the descriptor's serialized type name, which gives {"<name>":
    // [[key, value], ...]}.
    complexMapSettingsNode.set(typeDescriptor.getSerializedTypeName(), mapArrayNode);
    return complexMapSettingsNode;
  }

}
