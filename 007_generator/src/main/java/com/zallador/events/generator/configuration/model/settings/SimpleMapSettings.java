package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.type.TypeDescriptor;

import java.util.Map;

public class SimpleMapSettings extends Settings {
    
    /**
     * Kept here rather than passed to the base constructor; the getTypeDescriptor override below
     * is what callers see.
     */
    private TypeDescriptor typeDescriptor;
    private XNumber occurrences;
    private RuleOrConstant keyRuleData;
    private RuleOrConstant valueRuleData;

    public SimpleMapSettings(String ruleName, RuleOrConstant keyRuleData, RuleOrConstant valueRuleData, XNumber occurrences, TypeDescriptor typeDescriptor) {
        super(RuleType.MAP, ruleName, SettingsType.SIMPLE);
        this.typeDescriptor = typeDescriptor;
        this.keyRuleData = keyRuleData;
        this.valueRuleData = valueRuleData;
        this.occurrences = occurrences;
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
    	return typeDescriptor;
    }
    public RuleOrConstant getKeyRuleOrConstant() {
        return keyRuleData;
    }
    
    public RuleOrConstant getValueRuleOrConstant() {
        return valueRuleData;
    }

    public XNumber getOccurrences() {
        return occurrences;
    }

    @Override
    public void collectSettings(Map<String, Settings> settingsMap) {
        super.collectSettings(settingsMap);
        // Key and value settings are both collected, so neither keyRuleData nor valueRuleData may
        // be null here.
        keyRuleData.getSettings().collectSettings(settingsMap);
        valueRuleData.getSettings().collectSettings(settingsMap);
    }

    @Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Uses the same four fields as equals; change both together to keep equal objects hashing
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((keyRuleData == null) ? 0 : keyRuleData.hashCode());
		result = prime * result + ((occurrences == null) ? 0 : occurrences.hashCode());
		result = prime * result + ((typeDescriptor == null) ? 0 : typeDescriptor.hashCode());
		result = prime * result + ((valueRuleData == null) ? 0 : valueRuleData.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires the exact class, so a subclass instance is never equal to a plain
		// SimpleMapSettings.
		if (getClass() != obj.getClass())
			return false;
		SimpleMapSettings other = (SimpleMapSettings) obj;
		if (keyRuleData == null) {
			if (other.keyRuleData != null)
				return false;
		} else if (!keyRuleData.equals(other.keyRuleData))
			return false;
		if (occurrences == null) {
			if (other.occurrences != null)
				return false;
		} else if (!occurrences.equals(other.occurrences))
			return false;
		if (typeDescriptor == null) {
			if (other.typeDescriptor != null)
				return false;
		} else if (!typeDescriptor.equals(other.typeDescriptor))
			return false;
		if (valueRuleData == null) {
			if (other.valueRuleData != null)
				return false;
		} else if (!valueRuleData.equals(other.valueRuleData))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(typeDescriptor).append(", ").append(occurrences).append(", ")
				.append(keyRuleData).append(", ").append(valueRuleData).append('}');
		return sb.toString();
	}
}
