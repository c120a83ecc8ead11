/*
 * Checks the single value of a fixed setting that holds bytes as a String. One FIXED_VALIDATION
 * context for the fixed-value field is built, and the inherited invalid-object and bytes checks
 * run on that value in order. The data provider, resolver, rules stack and validator factory are
 * not used beyond putting the stack into the context.
 */
package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

import java.util.Deque;

public class FixedBytesValidator extends Validator
{
    public static final String VALUE = "value";


    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement)
    {
        // The generic argument is not checked at runtime, so a stored value that is not a String
        // fails with ClassCastException when it is assigned on the next statement.
        @SuppressWarnings("unchecked")
        FixedSettings<String> fixedSettings = (FixedSettings<String>) settings;

        String value = fixedSettings.getValue();

        // One context serves both checks, so each problem they report points at the fixed-value
        // field and carries the raw string.
        ValidationContext fixedBytesContext =
            new ValidationContext(fixedSettings, ValidationContext.Validation.FIXED_VALIDATION,
                ValidationContext.ContextId.FIELD, FieldMarker.FIXED_VALUE, ValidationContext.ContextId.VALUE, value,
                ValidationContext.ContextId.RULES_STACK, rulesStack);

        // Both checks always run in this order, and the outcome of the first does not stop the
        // second, so one value can produce reports from both.
        checkInvalidObject(results, value, fixedBytesContext, replacement);
        checkBytes(results, value, fixedBytesContext, replacement);
    }
}
