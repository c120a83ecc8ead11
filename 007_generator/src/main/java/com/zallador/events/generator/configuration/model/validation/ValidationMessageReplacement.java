package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

/**
 * The replacement enabled usage of the rule validations by users. Supplies the replacement values.
 */
public interface ValidationMessageReplacement {
	/**
	 * Returns the string value that replaces the given field marker in validation messages.
	 */
	String replace(FieldMarker fieldMarker, RuleType ruleType, SettingsType settingsType);
}
