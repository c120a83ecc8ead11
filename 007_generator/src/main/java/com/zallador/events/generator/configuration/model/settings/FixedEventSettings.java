/*
 * Holds fixed settings for an EVENT rule: a rule or constant for each event field, keyed by field
 * name, together with the event's type descriptor. Collecting these settings walks the nested
 * settings of every field. Visitors receive the object through their FixedEventSettings overload.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.type.TypeDescriptor;

import java.util.Map;

public class FixedEventSettings extends Settings {

	private Map<String, RuleOrConstant> fieldRules;

	/**
	 * @param ruleName
	 *            the name of the rule
	 * @param fieldRules
	 *            the rule or constant of each event field, by field name
	 * @param typeDescriptor
	 *            the event type descriptor
	 */
	@SuppressWarnings("unchecked")
	public FixedEventSettings(String ruleName, Map<String, ?> fieldRules, TypeDescriptor typeDescriptor) {
		super(RuleType.EVENT, ruleName, SettingsType.FIXED, typeDescriptor);
		// The map is stored as given, with no copy and an unchecked cast. Its values are only
		// checked when read, so a value that is not a RuleOrConstant fails with ClassCastException
		// once the loop in collectSettings reaches it.
		this.fieldRules = (Map<String, RuleOrConstant>) fieldRules;
	}

	public Map<String, RuleOrConstant> getFieldRules() {
		return fieldRules;
	}

	@Override
	public void collectSettings(Map<String, Settings> settingsMap) {
		super.collectSettings(settingsMap);
		// the field is used here as a stub subclass does not give its field rules
		for (RuleOrConstant ruleOrConstant : fieldRules.values()) {
			ruleOrConstant.getSettings().collectSettings(settingsMap);
		}
	}

	@Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Map.hashCode sums the hashes of the entries, so equal field maps hash alike whatever
		// their map implementation.
		result = prime * result + ((fieldRules == null) ? 0 : fieldRules.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FixedEventSettings other = (FixedEventSettings) obj;
		if (fieldRules == null) {
			if (other.fieldRules != null)
				return false;
		} else if (!fieldRules.equals(other.fieldRules))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(fieldRules).append('}');

		return sb.toString();
	}
}
