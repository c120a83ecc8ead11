/*
 * Converts fixed rules of the any type, whose settings are a single rule or constant that is
 * parsed and written back through EventGeneratorHelper.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

public class FixedAnySettingsSerializer implements SettingsSerializer {
  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {
    // settingsContent must be a JSON object; any other node kind fails the cast with
    // ClassCastException.
    RuleOrConstant ruleOrConstant = EventGeneratorHelper.getRuleObject(rulesConfigurationSerializer,
            (ObjectNode) settingsContent);
    // a null constant has no type of its own, so it gets the "any" type
    if (EventGeneratorHelper.isNullConstant(ruleOrConstant)) {
      // The descriptor comes from the deserializer's RuleDefinitions, which its constructor builds
      // from the type factory's descriptor factory.
      ruleOrConstant.getSettings().setTypeDescriptor(rulesConfigurationSerializer
              .getTypeDescriptor(RuleType.ANY));
    }
    // The rule type and settings type arguments are not used here; the result holds only the name
    // and the nested rule or constant.
    return new FixedAnySettings(ruleName, ruleOrConstant);
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    FixedAnySettings fixedAnySettings = (FixedAnySettings) settings;
    // The nested rule or constant is written with no wrapping key, which matches fromJson reading
    // settingsContent directly.
    return EventGeneratorHelper.toJson(rulesConfigurationSerializer, fixedAnySettings.getRuleOrConstant());
  }
}
