package com.zallador.events.generator.definition.tables;

import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

/**
 * Declares the lookup of the Validator for a pair of rule type and settings type, which
 * ModelValidatorClassFactory answers from its fixed table.
 */
public interface ValidatorClassFactory {
    
    Validator getValidator(RuleType ruleType, SettingsType settingsType);
    
}
