/*
 * Holds increment settings for a numeric rule type: lower and upper bounds of the same number kind
 * T and a step delta. Equality and hashing cover all three values besides the base fields. accept
 * hands the object to the visitor's IncrementSettings<XNumber> overload.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public class IncrementSettings<T extends XNumber> extends Settings {

	private T lower;
	private T upper;
	/**
	 * delta is typed XNumber rather than T, so its number kind need not match the kind of the
	 * bounds.
	 */
	private XNumber delta;

	public IncrementSettings(RuleType ruleType, String ruleName, T lower, T upper, XNumber delta) {
		super(ruleType, ruleName, SettingsType.INCREMENT);
		this.lower = lower;
		this.upper = upper;
		this.delta = delta;
	}

	public T getLower() {
		return lower;
	}

	public T getUpper() {
		return upper;
	}

	public XNumber getDelta() {
		return delta;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The raw cast widens T to XNumber, which every T extends, so the call reaches the visitor
		// overload without any conversion.
		visitor.visit((IncrementSettings<XNumber>) (IncrementSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Example: with base hash h and field hashes d, l and u, the result is
		// ((h*31+d)*31+l)*31+u.
		result = prime * result + ((delta == null) ? 0 : delta.hashCode());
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
		IncrementSettings other = (IncrementSettings) obj;
		if (delta == null) {
			if (other.delta != null)
				return false;
		} else if (!delta.equals(other.delta))
			return false;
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
		sb.append('{').append(super.toString()).append(", ").append(lower).append(", ").append(upper).append(", ").append(delta).append('}');

		return sb.toString();
	}
}
