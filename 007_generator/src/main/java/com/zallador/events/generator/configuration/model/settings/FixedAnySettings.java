/*
 * Holds fixed settings for an ANY rule, where a single rule or constant supplies the value.
 * Collecting these settings also collects the settings behind that rule or constant. Equality adds
 * the rule or constant to the base name, rule type and settings kind.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

import java.util.Map;

public class FixedAnySettings extends Settings {

	private RuleOrConstant ruleOrConstant;

	public FixedAnySettings(String ruleName, RuleOrConstant ruleOrConstant) {
		super(RuleType.ANY, ruleName, SettingsType.FIXED);
		this.ruleOrConstant = ruleOrConstant;
	}

	public RuleOrConstant getRuleOrConstant() {
		return ruleOrConstant;
	}

	@Override
	public void collectSettings(Map<String, Settings> settingsMap) {
		super.collectSettings(settingsMap);
		// Runs unconditionally, so ruleOrConstant must be non-null here, even though hashCode and
		// equals accept null.
		ruleOrConstant.getSettings().collectSettings(settingsMap);
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// Passing this with its static type selects the FixedAnySettings overload.
		// FixedAnyStubSettings overrides accept to reach its own overload instead.
		visitor.visit(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((ruleOrConstant == null) ? 0 : ruleOrConstant.hashCode());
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
		FixedAnySettings other = (FixedAnySettings) obj;
		if (ruleOrConstant == null) {
			if (other.ruleOrConstant != null)
				return false;
		} else if (!ruleOrConstant.equals(other.ruleOrConstant))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(ruleOrConstant).append('}');

		return sb.toString();
	}
}
