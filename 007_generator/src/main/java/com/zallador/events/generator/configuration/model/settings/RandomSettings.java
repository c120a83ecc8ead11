/*
 * Holds random settings for a numeric rule type: lower and upper bounds of the same number kind T.
 * Unlike increment settings, no step is kept. The bounds join the base fields in equality, hashing
 * and toString.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public class RandomSettings<T extends XNumber> extends Settings {

	/**
	 * The constructor stores both bounds as given, with no check of their order or for null.
	 */
	private T lower;
	private T upper;

	public RandomSettings(RuleType ruleType, String ruleName, T lower, T upper) {
		super(ruleType, ruleName, SettingsType.RANDOM);
		this.lower = lower;
		this.upper = upper;
	}

	public T getLower() {
		return lower;
	}

	public T getUpper() {
		return upper;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The raw cast to RandomSettings<XNumber> matches the visitor overload. T always extends
		// XNumber, so nothing is converted.
		visitor.visit((RandomSettings<XNumber>) (RandomSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Example: with base hash h and bound hashes l and u, the result is (h*31+l)*31+u.
		result = prime * result + ((lower == null) ? 0 : lower.hashCode());
		result = prime * result + ((upper == null) ? 0 : upper.hashCode());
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
		RandomSettings other = (RandomSettings) obj;
		if (lower == null) {
			if (other.lower != null)
				return false;
		} else if (!lower.equals(other.lower))
			return false;
		if (upper == null) {
			if (other.upper != null)
				return false;
		} else if (!upper.equals(other.upper))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(lower).append(", ").append(upper).append('}');

		return sb.toString();
	}
}
