/*
 * Settings for an ARRAY rule of the SIMPLE kind: it pairs the element source, a RuleOrConstant,
 * with an array of XNumber occurrence values and passes its type descriptor to the base class.
 * Collecting settings also walks into the element's own settings, and the visitor is dispatched to
 * the overload for this class.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.type.TypeDescriptor;

import java.util.Map;

public class SimpleArraySettings extends Settings {
	
	private RuleOrConstant ruleOrConstant;
	private XNumber[] occurrences;

	public SimpleArraySettings(String ruleName, RuleOrConstant ruleOrConstant, XNumber[] occurrences, TypeDescriptor typeDescriptor) {
		super(RuleType.ARRAY, ruleName, SettingsType.SIMPLE, typeDescriptor);
		this.ruleOrConstant = ruleOrConstant;
		this.occurrences = occurrences;
	}

	public RuleOrConstant getRuleOrConstant() {
		return ruleOrConstant;
	}

	public XNumber[] getOccurrences() {
		return occurrences;
	}

	@Override
	public void collectSettings(Map<String, Settings> settingsMap) {
		super.collectSettings(settingsMap);
		// This node is registered first, then the element's settings, so rules referenced by the
		// element also land in the map; ruleOrConstant and its settings must be non-null here.
		ruleOrConstant.getSettings().collectSettings(settingsMap);
	}

	@Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Hashing and equality come from the base class alone, so two instances that differ only in
	 * element or occurrences compare equal.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(super.toString()).append(", ").append(ruleOrConstant).append(", ").append(EventGeneratorHelper.buildArray(occurrences)).append('}');
		
		return sb.toString();
	}
}
