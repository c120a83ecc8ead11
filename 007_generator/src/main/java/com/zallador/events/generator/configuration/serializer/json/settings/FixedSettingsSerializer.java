/*
 * Converts plain fixed rules, whose single value is read and written entirely by the
 * ValueSerializer passed to the constructor. This class therefore holds no type-specific logic;
 * the value format depends on the serializer supplied.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

/**
 * Sérialiseur de FixedRule. Le pipo doit définir la valeur.
 *
 */
public class FixedSettingsSerializer implements SettingsSerializer {

  private ValueSerializer valueSerializer;

  public FixedSettingsSerializer(ValueSerializer valueSerializer) {
    this.valueSerializer = valueSerializer;
  }

  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {
    // The rule type given by the caller is kept in the settings, and settingsContent goes
    // unchanged to the value serializer.
    return new FixedSettings<>(ruleType, ruleName, valueSerializer.fromJson(settingsContent));
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    // This is a raw cast to FixedSettings, and the value serializer's output is returned as the
    // settings node with no wrapping.
    return this.valueSerializer.toJson(((FixedSettings) settings).getValue());
  }
}
