package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.definition.SettingsType;

/**
 * The fields which are validated for certain rules.
 */
public enum FieldMarker {
	/**
	 * Several markers share one field name (for example "lower", "meanValue", "occurrences"), so a
	 * field name alone does not identify its marker.
	 */
	FIXED_VALUE(SettingsType.FIXED.getSettingsTypeName()), LIST_VALUES(SettingsType.LIST.getSettingsTypeName()), RANDOM_LOWER("lower"), RANDOM_UPPER("upper"), RANDOM_LENGTH(
	        "length"), TREND("trend"), TREND_MEAN_VALUE("meanValue"), TREND_DEVIATION("deviation"), VARIATION_MEAN_VALUE("meanValue"), VARIATION_DEVIATION("deviation"), INCREMENT_LOWER(
	        "lower"), INCREMENT_UPPER("upper"), INCREMENT_DELTA("delta"), MAP_RULES("map field rules list"), ARRAY_OCCURRENCES("occurrences"), SM_OCCURRENCES(
	        "occurrences"), SM_KEY_REFERENCE("key reference"), SM_VALUE_REFERENCE("value reference"), TYPE_DESCRIPTOR("type descriptor"), REFERENCE(
	        "reference"), EVENT_TYPE_TABLE("eventTypeConfigurations"), ANY_EVENT_TYPE("type"), CM_MAP_RULES("key/value rules list"), CM_KEY_REFERENCE(
	        "key reference"), CM_VALUE_REFERENCE("value reference");
	private String fieldName;

	/**
	 * Default constructor to set the given field name.
	 * @param fieldName
	 *            The field name to set
	 */
	private FieldMarker(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Returns the field name.
	 * @return The field name.
	 */
	public String getFieldName() {
		return fieldName;
	}
}
