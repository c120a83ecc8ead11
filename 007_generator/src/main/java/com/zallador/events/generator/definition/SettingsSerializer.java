/*
 * Converts the settings of one rule between JSON and the settings model. fromJson receives the
 * enclosing deserializer, a path string, and the rule type and settings type already chosen.
 * toJson returns the JSON form as a plain object.
 */
package com.zallador.events.generator.definition;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;

public interface SettingsSerializer {
    Settings fromJson(RulesConfigurationDeserializer deserializer,
                      String path,
                      RuleType ruleType,
                      SettingsType settingsType,
                      JsonNode node);

    Object toJson(RulesConfigurationSerializer serializer,
                  Settings settings);

}
