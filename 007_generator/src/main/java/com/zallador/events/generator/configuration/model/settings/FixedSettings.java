/*
 * Holds fixed settings with one constant value of any type for a given rule type. Equality
 * compares the value with Objects.deepEquals, so array values compare by content. toString formats
 * the value through EventGeneratorHelper.buildValue.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

import java.util.Objects;

public class FixedSettings<T> extends Settings {

	private T value;

	public FixedSettings(RuleType ruleType, String ruleName, T value) {
		super(ruleType, ruleName, SettingsType.FIXED);
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The raw cast erases T so the call binds to the visit(FixedSettings<Object>) overload.
		// The cast is unchecked, but no object is converted.
		visitor.visit((FixedSettings<Object>) (FixedSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hashCode(value);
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
		FixedSettings other = (FixedSettings) obj;
		if (!Objects.deepEquals(value, other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(EventGeneratorHelper.buildValue(value)).append('}');

		return sb.toString();
	}
}
