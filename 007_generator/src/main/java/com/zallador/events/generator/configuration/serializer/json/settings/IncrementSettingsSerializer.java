/*
 * Converts increment rules, made of a lower bound, an upper bound and a step, between
 * IncrementSettings holding XNumber values and JSON objects with the keys lower, upper and delta.
 * The bounds go through one ValueSerializer and the step through a second one, which may be the
 * same instance.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

/**
 * Sérialiseur des règles d'incrément. Le pipo doit définir les bornes et le pas.
 *
 */
public class IncrementSettingsSerializer implements SettingsSerializer {

  public static final String DELTA = "delta";
  public static final String UPPER = "upper";
  public static final String LOWER = "lower";
  private ValueSerializer valueSerializer;
  private ValueSerializer deltaValueSerializer;

  /**
   * With a single serializer, the step is read and written in the same format as the bounds.
   */
  public IncrementSettingsSerializer(ValueSerializer valueSerializer) {
    this.valueSerializer = valueSerializer;
    this.deltaValueSerializer = valueSerializer;
  }

  /**
   * This constructor lets the step use a format that may differ from the format of the bounds.
   */
  public IncrementSettingsSerializer(ValueSerializer valueSerializer, ValueSerializer deltaValueSerializer) {
    this.valueSerializer = valueSerializer;
    this.deltaValueSerializer = deltaValueSerializer;
  }

  @Override
  public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName,
          RuleType ruleType, SettingsType settingsType, JsonNode settingsContent) {

    // For {"lower": 0, "upper": 100, "delta": 5}, the three nodes are 0, 100 and 5. A missing key
    // makes JsonNode.get return null, and that null is handed to the value serializer.
    JsonNode lowerNode = settingsContent.get(LOWER);
    JsonNode upperNode = settingsContent.get(UPPER);
    JsonNode deltaNode = settingsContent.get(DELTA);

    return new IncrementSettings<>(ruleType, ruleName, XNumber.valueOf(valueSerializer.fromJson(lowerNode)),
            XNumber.valueOf(valueSerializer.fromJson(upperNode)),
            XNumber.valueOf(deltaValueSerializer.fromJson(deltaNode)));
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    // This is an unchecked raw cast. Each bound and the step are unwrapped with getValue before
    // they are written, and the keys are added in the order lower, upper, delta.
    IncrementSettings<XNumber> incrementSettings = (IncrementSettings) settings;
    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
    objectNode.set(LOWER, valueSerializer.toJson(incrementSettings.getLower().getValue()));
    objectNode.set(UPPER, valueSerializer.toJson(incrementSettings.getUpper().getValue()));
    objectNode.set(DELTA, deltaValueSerializer.toJson(incrementSettings.getDelta().getValue()));
    return objectNode;
  }
}
