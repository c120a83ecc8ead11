/*
 * Holds list settings: an array of values for a rule type. Equality and hashing use
 * Arrays.deepEquals and Arrays.deepHashCode, so nested arrays compare by content. When an element
 * is a RuleOrConstant, its nested settings are collected too, and toString formats the array
 * through EventGeneratorHelper.buildArray.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

import java.util.Arrays;
import java.util.Map;

public class ListSettings<T> extends Settings {

	/**
	 * The array is kept by reference and returned as is by getValue, so changing it afterwards
	 * changes the equality and hash code of these settings.
	 */
	private T[] value;

	public ListSettings(RuleType ruleType, String ruleName, T[] value) {
		super(ruleType, ruleName, SettingsType.LIST);
		this.value = value;
	}

	public T[] getValue() {
		return value;
	}

	@Override
	public void collectSettings(Map<String, Settings> settingsMap) {
		super.collectSettings(settingsMap);
		// a list of "any" values holds nested rules
		if (value != null) {
			// Elements of other types are skipped, and so are null elements, since instanceof is
			// false for null.
			for (T elem : value) {
				if (elem instanceof RuleOrConstant) {
					((RuleOrConstant) elem).getSettings().collectSettings(settingsMap);
				}
			}
		}
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The raw cast selects the visit(ListSettings<Object>) overload whatever T is.
		visitor.visit((ListSettings<Object>) (ListSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.deepHashCode(value);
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
		ListSettings other = (ListSettings) obj;
		if (!Arrays.deepEquals(value, other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(EventGeneratorHelper.buildArray(value)).append('}');

		return sb.toString();
	}
}
