/*
 * Holds complex-kind map settings: an ordered list of key/value pairs, each side a rule or a
 * constant, plus the map's type descriptor. The constructor fixes the rule type to MAP. Collecting
 * these settings also adds the nested rules of every entry, and accept hands the object to the
 * matching visitor overload.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.type.TypeDescriptor;

import java.util.List;
import java.util.Map;

public class ComplexMapSettings extends Settings {

	/**
	 * List order counts, since List.equals compares element by element; the same entries in
	 * another order make the settings unequal.
	 */
	private List<Pair<RuleOrConstant, RuleOrConstant>> mapRules;

	public ComplexMapSettings(String ruleName, List<Pair<RuleOrConstant, RuleOrConstant>> mapRules, TypeDescriptor typeDescriptor) {
		super(RuleType.MAP, ruleName, SettingsType.COMPLEX, typeDescriptor);
		this.mapRules = mapRules;
	}

	public List<Pair<RuleOrConstant, RuleOrConstant>> getMapRules() {
		return mapRules;
	}

	@Override
	public void collectSettings(Map<String, Settings> settingsMap) {
		super.collectSettings(settingsMap);
		// This map is put in first, then both sides of each pair are walked depth first, so a
		// nested setting with a repeated name overwrites an earlier one. A null list throws
		// NullPointerException.
		for (Pair<RuleOrConstant, RuleOrConstant> entry : mapRules) {
			entry.getA().getSettings().collectSettings(settingsMap);
			entry.getB().getSettings().collectSettings(settingsMap);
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
		result = prime * result + ((mapRules == null) ? 0 : mapRules.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals already returns false for null or a different class, so the cast below
		// cannot fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ComplexMapSettings other = (ComplexMapSettings) obj;
		if (mapRules == null) {
			if (other.mapRules != null)
				return false;
		} else if (!mapRules.equals(other.mapRules))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(getTypeDescriptor()).append(", ").append(mapRules).append('}');

		return sb.toString();
	}
}
