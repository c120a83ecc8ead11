/*
 * Extends fixed ANY settings with the name of the value's type, kept as a separate string. It
 * inherits the nested collection of the rule or constant. It overrides accept so visitors get the
 * stub overload rather than the FixedAnySettings one, and it extends equality, hashing and
 * toString with the type name.
 */
package com.zallador.events.generator.configuration.model.settings.stub;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;

/**
 * Fixed "any" settings of the UI model, which also keep the name of the type the value has.
 */
public class FixedAnyStubSettings extends FixedAnySettings {

	private String ruleTypeName;

	public FixedAnyStubSettings(String ruleName, String ruleTypeName, RuleOrConstant ruleOrConstant) {
		super(ruleName, ruleOrConstant);
		this.ruleTypeName = ruleTypeName;
	}

	public String getRuleTypeName() {
		return ruleTypeName;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// Here this has the static type FixedAnyStubSettings, so overload resolution picks
		// visit(FixedAnyStubSettings). Without this override, the inherited accept would call the
		// FixedAnySettings overload.
		visitor.visit(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((ruleTypeName == null) ? 0 : ruleTypeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// super.equals has already compared the name, both types and ruleOrConstant; only the type
		// name is left to compare.
		if (getClass() != obj.getClass())
			return false;
		FixedAnyStubSettings other = (FixedAnyStubSettings) obj;
		if (ruleTypeName == null) {
			if (other.ruleTypeName != null)
				return false;
		} else if (!ruleTypeName.equals(other.ruleTypeName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(ruleTypeName).append('}');

		return sb.toString();
	}
}
