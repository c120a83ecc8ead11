package com.zallador.events.generator.configuration.model.datarule.stubs;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

/**
 * This class is a stub class used during JSON glue parsing to represent a referencing of rules to
 * other rules.
 * <p>
 * This class is a {@link Settings} class and not like others settings classes that inherit from a
 * specific setting (e.g.: {@link IncrementSettings}) because this class is not a real setting like
 * others but is just a stub used to record the name of a rule that are referenced in a multitude of
 * other rules.
 */
public class ReferenceSettingsStub extends Settings implements SettingsStub {

    /**
     * Rule type and settings type stay UNKNOWN because only the name has meaning. The real types
     * come from the referenced definition.
     */
    public ReferenceSettingsStub(String ruleName) {
        super(RuleType.UNKNOWN, ruleName, SettingsType.UNKNOWN);
    }

    @Override
    public void accept(ModelVisitor visitor) {
        // The call uses the stub overload of visit, so the visitor resolves the referenced rule by
        // name.
        visitor.visit(this);
    }

}
