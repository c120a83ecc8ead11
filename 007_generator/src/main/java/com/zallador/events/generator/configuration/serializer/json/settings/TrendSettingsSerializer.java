/*
 * Converts trend settings between a JSON object with meanValue, deviation and trend fields and a
 * TrendSettings of three XNumbers. Mean value and trend share one ValueSerializer, while deviation
 * uses a separate one, so the deviation can have a different value format from the other two. Both
 * directions use the same field names and the same choice of serializer per field, so toJson
 * writes the shape that fromJson reads.
 */
package com.zallador.events.generator.configuration.serializer.json.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.ValueSerializer;

public final class TrendSettingsSerializer implements SettingsSerializer
{
	/**
	 * JSON field names read by fromJson and written by toJson.
	 */
	public static final String MEAN_VALUE = "meanValue";
	public static final String DEVIATION = "deviation";
	public static final String TREND = "trend";

	/**
	 * Used for the mean value and the trend.
	 */
	private ValueSerializer valueSerializer;
	/**
	 * Used only for the deviation; swapping it with valueSerializer would change how the deviation
	 * is read and written.
	 */
	private ValueSerializer deviationValueSerializer;

	/**
	 * Creation of the trend settings serializer for the given value serializer
	 *
	 * @param valueSerializer is the value serialzier to use
	 * @param deviationValueSerializer is the value serialzier to use for the deviation
	 */
	public TrendSettingsSerializer(ValueSerializer valueSerializer, ValueSerializer deviationValueSerializer)
	{
		this.valueSerializer = valueSerializer;
		this.deviationValueSerializer = deviationValueSerializer;
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#fromJson(RulesConfigurationDeserializer, String, RuleType, SettingsType, JsonNode)}
	 */
	@Override
	public Settings fromJson(RulesConfigurationDeserializer rulesConfigurationSerializer, String ruleName, RuleType ruleType,
																SettingsType settingsType, JsonNode settingsContent)
	{
		// A missing field yields null from get, which is passed unchanged to the serializer.
		JsonNode meanValueNode = settingsContent.get(MEAN_VALUE);
		JsonNode deviationNode = settingsContent.get(DEVIATION);
		JsonNode trendNode = settingsContent.get(TREND);
		// Argument order is mean value, deviation, trend, each wrapped in an XNumber; the caller's
		// rule type is kept.
		return new TrendSettings<XNumber>(ruleType, ruleName, XNumber.valueOf(valueSerializer.fromJson(meanValueNode)),
					XNumber.valueOf(deviationValueSerializer.fromJson(deviationNode)), XNumber.valueOf(valueSerializer.fromJson(trendNode)));
	}

	/**
	 * From {@link com.zallador.events.generator.definition.SettingsSerializer#toJson(RulesConfigurationSerializer, Settings)}
	 */
	@Override
	public Object toJson(RulesConfigurationSerializer rulesConfigurationSerializer, Settings settings)
	{
		// Any settings object that is not a TrendSettings fails here with ClassCastException.
		TrendSettings<XNumber> trendSettings = (TrendSettings<XNumber>)settings;
		ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
		objectNode.set(MEAN_VALUE, valueSerializer.toJson(trendSettings.getMeanValue().getValue()));
		// The deviation is encoded with its own serializer, matching how fromJson decodes it.
		objectNode.set(DEVIATION, deviationValueSerializer.toJson(trendSettings.getDeviation().getValue()));
		objectNode.set(TREND, valueSerializer.toJson(trendSettings.getTrend().getValue()));
		return objectNode;
	}
}
