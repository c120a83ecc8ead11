/*
 * Validates the lower and upper bounds of a random settings object. Each bound gets its own
 * context and passes through checkInvalidObject and checkNumber, then is parsed to the settings
 * type. The bounds are compared only when both parse to non-null values and both number checks
 * succeeded. Lower above upper is then an error and equal bounds a warning, both attached to the
 * lower field.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.Validation;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class RandomValidator extends Validator {
    
    /**
     * Works only on the cast RandomSettings; the other parameters belong to the shared validate
     * signature.
     */
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
        
        // Validating lower and upper fields
        RandomSettings<XNumber> randomSettings = (RandomSettings<XNumber>) settings;
        
        // Raw bound values; replaced by their parsed form after the per-field checks.
        XNumber lower = randomSettings.getLower();
        XNumber upper = randomSettings.getUpper();
        
        ValidationContext lowerContext = new ValidationContext(settings, Validation.RANDOM_VALIDATION,
                ContextId.FIELD, FieldMarker.RANDOM_LOWER, ContextId.VALUE, lower, ContextId.RULES_STACK, rulesStack);
        ValidationContext upperContext = new ValidationContext(settings, Validation.RANDOM_VALIDATION,
                ContextId.FIELD, FieldMarker.RANDOM_UPPER, ContextId.VALUE, upper, ContextId.RULES_STACK, rulesStack);
        
        // Both bounds are checked before any early return, so each invalid field is reported on
        // its own.
        checkInvalidObject(results, lower, lowerContext, replacement);
        checkInvalidObject(results, upper, upperContext, replacement);
        
        // Separate flags keep a failure in one bound from hiding a finding on the other.
        boolean lowerCheckSuccessful = checkNumber(results, lower, lowerContext, replacement);
        boolean upperCheckSuccessful = checkNumber(results, upper, upperContext, replacement);
        
        lower = XNumber.parse(lower, settings.getType());
        upper = XNumber.parse(upper, settings.getType());

        // The comparison needs two valid parsed numbers; otherwise the per-field findings above
        // are all that is reported.
        if(lower == null || upper == null || !lowerCheckSuccessful || !upperCheckSuccessful)
            return;
        
        // Display names for the bounds; each is used twice in the range error message.
        final String lowerName = replacement.replace(FieldMarker.RANDOM_LOWER, settings.getType(), settings.getSettingsType());
        final String upperName = replacement.replace(FieldMarker.RANDOM_UPPER, settings.getType(), settings.getSettingsType());
        
        // Example: lower 5 and upper 3 give this error; lower 3 and upper 5 give nothing.
        if(lower.isGreater(upper)) {
            results.add(new EventsGeneratorValidationException(lowerContext, Messages.getMessage("DEVDEGE0056",
                    lowerName, lower.toString(), upperName, upper.toString(), lowerName, upperName)));
        }
        
        // Example: lower 4 and upper 4 give this warning.
        if(lower.isEqual(upper)) {
            results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, lowerContext, Messages.getMessage("DEVDEGW0057",
                    lowerName, lower.toString(), upperName, upper.toString())));
        }
    }
}
