/*
 * Maps event creation time rules, which have no parameters: reading keeps only the rule name, and
 * writing produces a JSON null.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

/** Sérialiseur des règles d'heure de création d'événement, sans paramètre. */
public class EventCreationTimeSettingsSerializer implements SettingsSerializer {

  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {
    // settingsContent is ignored, so anything the rule holds under its settings key is accepted
    // and then dropped.
    return new EventCreationTimeSettings(ruleName);
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    // RulesConfigurationSerializer places this null under the settings type name, so the written
    // rule looks like {"type": "<rule>", "<settingsType>": null}.
    return JsonNodeFactory.instance.nullNode();
  }
}
