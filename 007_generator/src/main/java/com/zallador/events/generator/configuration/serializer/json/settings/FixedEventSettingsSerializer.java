/*
 * Converts fixed event rules, which give one rule or constant per field of an event type, to and
 * from JSON of the form {"<eventTypeName>": {"<field>": <rule>, ...}}. Reading resolves the event
 * type name, first from the deserializer's event type map and then through its event type
 * provider. It then parses each field rule with EventGeneratorHelper.getRuleObject and stores an
 * event type descriptor built by the type descriptor factory. Writing rebuilds the field object
 * and keys it by the event type's fully qualified name, taken back out of that descriptor.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sérialiseur de l'application de la rule fixed de type event. */
public final class FixedEventSettingsSerializer implements SettingsSerializer {

  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {

    // get the entry for the event {<eventTypeName>:{<fieldName>:<rule>}}
    Map.Entry<String, JsonNode> eventTypeDefinition = settingsContent.fields().next();
    // Only the first field names the event type. An empty settings object makes next() throw
    // NoSuchElementException, and any extra fields are ignored.
    String eventTypeName = eventTypeDefinition.getKey();
    // get the event type of the event, first from the already known event types
    EventType eventType = rulesConfigurationSerializer.getEventTypes().get(eventTypeName);
    if (eventType == null) {
      // Utilise le event type provider pour obtenir l'event type à partir du fully qualified name.
      EventTypeProvider typeProvider = rulesConfigurationSerializer.getEventTypeProvider();
      eventType = EventGeneratorHelper.getEventType(typeProvider, eventTypeName, null);
    }

    // If both lookups fail, reading ends with DEVDEGE0032, which names the unknown event type.
    if (eventType == null) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0032", eventTypeName));
    }

    // collect the rule of each field {<fieldName>:<rule>}
    Map<String, RuleOrConstant> fieldRuleMap = new LinkedHashMap<String, RuleOrConstant>();
    // The LinkedHashMap keeps the fields in JSON order. Each field value must be an object, or the
    // cast fails with ClassCastException.
    Iterator<Map.Entry<String, JsonNode>> fields = eventTypeDefinition.getValue().fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> fieldDefinition = fields.next();
      RuleOrConstant ruleOrConstant =
              EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer,
                      (ObjectNode) fieldDefinition.getValue());
      String fieldName = fieldDefinition.getKey();
      fieldRuleMap.put(fieldName, ruleOrConstant);
    }

    // The descriptor wraps the resolved event type, which toJson later reads back to build its
    // key.
    return new FixedEventSettings(ruleName, fieldRuleMap, rulesConfigurationSerializer
            .getTypeDescriptorFactory().eventType(eventType));
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    FixedEventSettings fixedEventSettings = (FixedEventSettings) settings;

    // get the field rule association object node
    // {< field rule 1>,...}
    ObjectNode fieldsNode = JsonNodeFactory.instance.objectNode();
    for (Map.Entry<String, RuleOrConstant> elem : fixedEventSettings.getFieldRules().entrySet()) {
      fieldsNode.set(elem.getKey(), EventGeneratorHelper.toJson(rulesConfigurationSerializer, elem.getValue()));
    }
    // key the fields node by the event type fully qualified name

    ObjectNode fixedSettingsNode = JsonNodeFactory.instance.objectNode();
    // The key is taken from the descriptor's event type, so no separate event type name is stored.
    // The descriptor must be an EventTypeDescriptor for this cast to succeed.
    fixedSettingsNode.set(((EventTypeDescriptor) fixedEventSettings.getTypeDescriptor()).getEventType()
            .getFullyQualifiedName(), fieldsNode);
    return fixedSettingsNode;
  }
}
