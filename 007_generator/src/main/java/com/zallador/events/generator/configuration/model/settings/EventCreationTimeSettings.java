/*
 * Settings node for a TIME rule of the EVCR_TIME settings kind; it adds no fields of its own
 * beyond the rule name passed to the base class.
 */
package com.zallador.events.generator.configuration.model.settings;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public class EventCreationTimeSettings extends Settings {

	public EventCreationTimeSettings(String ruleName) {
		super(RuleType.TIME, ruleName, SettingsType.EVCR_TIME);
	}	
	
	@Override
	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}
	
}
