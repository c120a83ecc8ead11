/*
 * Converts variation settings, a mean value plus a deviation, between a JSON object and a
 * VariationSettings model. It uses two injected ValueSerializers: one for the mean and one for the
 * deviation. fromJson reads both fields, converts each raw value with its serializer and wraps the
 * result in XNumber. toJson unwraps each XNumber and writes it back under the same two keys, so
 * the two directions mirror each other.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

public final class VariationSettingsSerializer implements SettingsSerializer {
  /**
   * These key names are shared by fromJson and toJson, so changing one changes the JSON format for
   * both reading and writing.
   */
  public static final String MEAN_VALUE = "meanValue";
  public static final String DEVIATION = "deviation";

  /**
   * Keeping two serializers lets the mean and the deviation use different value encodings.
   */
  private ValueSerializer valueSerializer;
  private ValueSerializer deviationValueSerializer;

  public VariationSettingsSerializer(ValueSerializer valueSerializer, ValueSerializer deviationValueSerializer) {
    this.valueSerializer = valueSerializer;
    this.deviationValueSerializer = deviationValueSerializer;
  }

  @Override
  public Settings fromJson(
      RulesConfigurationDeserializer rulesConfigurationSerializer,
      String ruleName,
      RuleType ruleType,
      SettingsType settingsType,
      JsonNode settingsContent) {

    // get returns null for an absent key, and that null is handed straight to the value
    // serializer, so the value serializer decides what a missing field means.
    final JsonNode meanValueNode = settingsContent.get(MEAN_VALUE);
    final JsonNode deviationNode = settingsContent.get(DEVIATION);
    // Example: {"meanValue": 10, "deviation": 2} becomes VariationSettings with mean
    // XNumber.valueOf(valueSerializer result for 10) and deviation
    // XNumber.valueOf(deviationValueSerializer result for 2).
    return new VariationSettings<>(ruleType, ruleName,
        XNumber.valueOf(valueSerializer.fromJson(meanValueNode)),
        XNumber.valueOf(deviationValueSerializer.fromJson(deviationNode)));
  }

  @Override
  public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings) {
    // The cast expects settings built as VariationSettings holding XNumber values, which is what
    // fromJson produces; getValue() unwraps each XNumber before the value serializer sees it.
    @SuppressWarnings("unchecked") final VariationSettings<XNumber> variationSettings = (VariationSettings<XNumber>) settings;
    final ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
    objectNode.set(MEAN_VALUE, valueSerializer.toJson(variationSettings.getMeanValue().getValue()));
    objectNode.set(DEVIATION, deviationValueSerializer.toJson(variationSettings.getDeviation().getValue()));
    return objectNode;
  }
}
