/*
 * Placeholder event rule that holds only a rule name, with an empty field map and no type
 * descriptor, so a visitor can later look up the real event rule under that name.
 */
package com.zallador.events.generator.configuration.model.datarule.stubs;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a stub class used during JSON parsing to represent a reference to the defined event
 * rule.
 */
public class FixedEventRuleSettingsStub extends FixedEventSettings implements SettingsStub {

    public FixedEventRuleSettingsStub(String ruleName) {
        super(ruleName, new LinkedHashMap<>(), null);
    }

    @Override
    public Map<String, RuleOrConstant> getFieldRules() {
        // Callers must resolve the stub to the named rule before reading field rules; this always
        // throws.
        throw new UnsupportedOperationException("No valid data stored in stub for event rule settings");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }

}
