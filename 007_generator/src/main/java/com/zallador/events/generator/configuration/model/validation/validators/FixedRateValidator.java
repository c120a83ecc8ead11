/*
 * Checks a fixed rate value. The stored value is converted to an XNumber and passed to
 * checkInvalidObject and checkNumber under one FIXED_VALUE context. Only if checkNumber succeeds
 * is it rejected with DEVDEGE0048 when it is zero or negative.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class FixedRateValidator extends Validator {

    @Override
    public void validate(final ValidationResults results, final DataProvider dataProvider, final Settings settings, final RuleResolver ruleResolver,
            final RuleResolver.ResolverType resolverType, final Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, final ValidationMessageReplacement replacement) {

        @SuppressWarnings("unchecked")
        FixedSettings<XNumber> fixedSettings = (FixedSettings<XNumber>) settings;
        // XNumber.valueOf converts whatever the fixed settings hold, and the context below carries
        // this converted value, so every error here reports it.
        XNumber value = XNumber.valueOf(fixedSettings.getValue());

        ValidationContext fixedRateContext = new ValidationContext(fixedSettings, ValidationContext.Validation.FIXED_VALIDATION, ValidationContext.ContextId.FIELD, FieldMarker.FIXED_VALUE, ValidationContext.ContextId.VALUE, value,
                ValidationContext.ContextId.RULES_STACK, rulesStack);

        checkInvalidObject(results, value, fixedRateContext, replacement);

        // The sign test below runs only when this returns true, so a value already rejected as a
        // number gets no second error.
        boolean valueCheckSuccessful = checkNumber(results, value, fixedRateContext, replacement);

        // a rate must be strictly positive
        if (value != null && valueCheckSuccessful && (value.isNegative() || value.isZero())) {
            // replacement turns the FIXED_VALUE marker into the field name shown for this settings
            // type. Example: 0 and -2 are both reported with DEVDEGE0048, while 0.5 passes.
            String valueFieldName = replacement.replace(FieldMarker.FIXED_VALUE, settings.getType(), settings.getSettingsType());
            results.add(new EventsGeneratorValidationException(fixedRateContext, Messages.getMessage("DEVDEGE0048", valueFieldName)));
        }
    }

}
