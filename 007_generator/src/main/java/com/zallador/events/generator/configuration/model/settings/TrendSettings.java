/*
 * Settings of the TREND kind for a rule whose type the caller chooses. Each instance holds a mean
 * value and a trend of the same XNumber subtype T, and a deviation of any XNumber. Equality,
 * hashing and the string form start from the base Settings results and then add these three
 * fields, each of which may be null.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public class TrendSettings<T extends XNumber> extends Settings {
	
	private T meanValue;
	private XNumber deviation;
	private T trend;

	public TrendSettings(RuleType ruleType, String ruleName, T meanValue, XNumber deviation, T trend) {
		super(ruleType, ruleName, SettingsType.TREND);
		this.meanValue = meanValue;
		this.deviation = deviation;
		this.trend = trend;
	}
	
	public T getMeanValue() {
		return meanValue;
	}

	public XNumber getDeviation() {
		return deviation;
	}

	public T getTrend() {
		return trend;
	}

	@Override
	public void accept(ModelVisitor visitor) {
		// The double cast through the raw type lets one visitor overload taking
		// TrendSettings<XNumber> serve every T; the conversion is unchecked and performs no
		// runtime test.
		visitor.visit((TrendSettings<XNumber>) (TrendSettings) this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((deviation == null) ? 0 : deviation.hashCode());
		result = prime * result + ((meanValue == null) ? 0 : meanValue.hashCode());
		result = prime * result + ((trend == null) ? 0 : trend.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so a subclass instance never equals a plain
		// TrendSettings even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		TrendSettings other = (TrendSettings) obj;
		if (deviation == null) {
			if (other.deviation != null)
				return false;
		} else if (!deviation.equals(other.deviation))
			return false;
		if (meanValue == null) {
			if (other.meanValue != null)
				return false;
		} else if (!meanValue.equals(other.meanValue))
			return false;
		if (trend == null) {
			if (other.trend != null)
				return false;
		} else if (!trend.equals(other.trend))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(meanValue).append(", ").append(deviation).append(", ").append(trend).append('}');

		return sb.toString();
	}
}
