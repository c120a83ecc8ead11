/*
 * Validates the one stored value of a fixed settings object. The value is wrapped in a validation
 * context that records the settings, the validation kind, its field marker and the current rules
 * stack. The inherited checkInvalidObject then receives the value, that context and the shared
 * results.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.Validation;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

import java.util.Deque;

public class FixedValidator extends Validator {
    
    /*
     * Validate Fixed settings
     */
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
        // Unchecked cast: the caller must pass a FixedSettings, otherwise a ClassCastException is
        // thrown before anything is added to results.
        FixedSettings<Object> fixedSettings = (FixedSettings<Object>)settings;
        
        // Validating fixed value
        final Object value = fixedSettings.getValue();
        // Context arguments come as ContextId and value pairs after the settings and validation
        // kind, so a finding on this value can be traced to the fixed value field and to the rule
        // chain that led here.
        ValidationContext valueContext = new ValidationContext(fixedSettings, Validation.FIXED_VALIDATION,
                ContextId.FIELD, FieldMarker.FIXED_VALUE, ContextId.VALUE, value, ContextId.RULES_STACK, rulesStack);
        checkInvalidObject(results, value, valueContext, replacement);
    }

}
