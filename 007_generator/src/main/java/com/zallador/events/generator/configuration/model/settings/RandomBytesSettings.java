/*
 * Holds settings for a BYTES rule that produces random bytes. The only parameter is the length,
 * held as a number of kind T. The constructor fixes the rule type and the settings kind, and the
 * length takes part in equality, hashing and toString.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public class RandomBytesSettings<T extends XNumber> extends Settings {

	/**
	 * Any XNumber kind is accepted here. RandomBytesValidator reads the length as INT32 and
	 * reports zero or negative values.
	 */
	private T length;

	public RandomBytesSettings(String ruleName, T length) {
		super(RuleType.BYTES, ruleName, SettingsType.RANDOM);
		this.length = length;
	}

	public T getLength() {
		return length;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The raw cast widens T to XNumber to match the visitor overload.
		visitor.visit((RandomBytesSettings<XNumber>) (RandomBytesSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((length == null) ? 0 : length.hashCode());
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
		RandomBytesSettings other = (RandomBytesSettings) obj;
		if (length == null) {
			if (other.length != null)
				return false;
		} else if (!length.equals(other.length))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(length).append('}');

		return sb.toString();
	}
}
