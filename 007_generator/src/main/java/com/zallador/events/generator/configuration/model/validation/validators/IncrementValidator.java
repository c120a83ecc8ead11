/*
 * Validates the lower, upper and delta fields of an increment settings object in stages. Each
 * field first gets its own context and goes through checkInvalidObject and checkNumber, then is
 * parsed to the settings type. The parsed values drive the direction checks: delta must point from
 * lower toward upper, and equal bounds or a zero delta give warnings. A last warning covers a
 * single delta step that passes the far bound. The range checks only use fields whose parse result
 * is non-null and whose checkNumber call succeeded.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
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

public class IncrementValidator extends Validator {
    
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
        
        // Validating lower, upper and delta fields
        IncrementSettings<XNumber> incrementSettings = (IncrementSettings<XNumber>) settings;
        
        // Raw field values as stored; they are reassigned to their parsed form further down.
        XNumber lower = incrementSettings.getLower();
        XNumber upper = incrementSettings.getUpper();
        XNumber delta = incrementSettings.getDelta();
        
        // One context per field, so every finding points at the right field marker; the delta
        // context also carries the direction and overshoot findings.
        ValidationContext lowerContext = new ValidationContext(incrementSettings, Validation.INCREMENT_VALIDATION,
                ContextId.FIELD, FieldMarker.INCREMENT_LOWER, ContextId.VALUE, lower, ContextId.RULES_STACK, rulesStack);
        ValidationContext upperContext = new ValidationContext(incrementSettings, Validation.INCREMENT_VALIDATION,
                ContextId.FIELD, FieldMarker.INCREMENT_UPPER, ContextId.VALUE, upper, ContextId.RULES_STACK, rulesStack);
        ValidationContext deltaContext = new ValidationContext(incrementSettings, Validation.INCREMENT_VALIDATION,
                ContextId.FIELD, FieldMarker.INCREMENT_DELTA, ContextId.VALUE, delta, ContextId.RULES_STACK, rulesStack);
        
        checkInvalidObject(results, lower, lowerContext, replacement);
        checkInvalidObject(results, upper, upperContext, replacement);
        checkInvalidObject(results, delta, deltaContext, replacement);
        
        // Each checkNumber result is kept in its own flag, so all three fields are checked and
        // reported even when an earlier one fails.
        boolean lowerCheckSuccessful = checkNumber(results, lower, lowerContext, replacement);
        boolean upperCheckSuccessful = checkNumber(results, upper, upperContext, replacement);
        boolean deltaCheckSuccessful = checkNumber(results, delta, deltaContext, replacement);
        
        // Parsing to the settings type replaces the raw values; a null result keeps that field out
        // of every comparison below.
        lower = XNumber.parse(lower, settings.getType());
        upper = XNumber.parse(upper, settings.getType());
        delta = XNumber.parse(delta, settings.getType());
        
        if(lower != null && upper != null) {
            if(lowerCheckSuccessful && upperCheckSuccessful) {
                final String lowerName = replacement.replace(FieldMarker.INCREMENT_LOWER, settings.getType(), settings.getSettingsType());
                final String upperName = replacement.replace(FieldMarker.INCREMENT_UPPER, settings.getType(), settings.getSettingsType());
                // Ascending range, for example lower 1 and upper 10: a delta of -2 moves away from
                // upper and is reported as an error on the delta field, while zero or positive
                // deltas pass here.
                if(lower.isLess(upper)) {
                    if(delta != null && deltaCheckSuccessful && delta.isNegative()) {
                        final String deltaName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(), settings.getSettingsType());
                        results.add(new EventsGeneratorValidationException(deltaContext,
                                Messages.getMessage("DEVDEGE0050", deltaName, delta.toString(), lowerName + " < " + upperName))
                        );
                    }
                }
                else if(lower.isGreater(upper)) {
                    // Descending range, for example lower 10 and upper 1: a positive delta such as
                    // 3 moves away from upper and is reported as an error.
                    if(delta != null && deltaCheckSuccessful && delta.isPositive()) {
                        final String deltaName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(), settings.getSettingsType());
                        results.add(new EventsGeneratorValidationException(deltaContext,
                                Messages.getMessage("DEVDEGE0051", deltaName, delta.toString(), lowerName + " > " + upperName))
                        );
                    }
                }
                else if(lower.isEqual(upper)) {
                    // Equal bounds are only a warning, attached to the lower field.
                    results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, lowerContext,
                            Messages.getMessage("DEVDEGW0053", lowerName, upperName, lower.toString())));
                }
            }
        }
        
        // This check sits outside the bound checks, so a zero delta is warned about even when
        // lower or upper is missing or invalid.
        if(delta != null && deltaCheckSuccessful && delta.isZero()) {
            final String deltaName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(), settings.getSettingsType());
            results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, deltaContext,
                    Messages.getMessage("DEVDEGW0059", deltaName)));
        }
        
        // Everything below needs all three fields parsed and numerically valid, since it does
        // arithmetic with lower.add(delta).
        if(lower == null || upper == null || delta == null || !lowerCheckSuccessful || !upperCheckSuccessful || !deltaCheckSuccessful)
            return;
        

        // Warn when a single step of delta already overshoots the range
        if(!lower.isGreater(upper) && delta.isPositive() && lower.add(delta).isGreater(upper) ||
                !upper.isGreater(lower) && delta.isNegative() && lower.add(delta).isLess(upper)) {
            // Overshoot example: lower 1, upper 10 and delta 20 give 1 + 20 = 21 > 10; lower 10,
            // upper 1 and delta -20 give -10 < 1. When lower equals upper one of the clauses
            // always matches, so any non-zero delta also triggers this warning next to the
            // equal-bounds one.
            final String lowerName = replacement.replace(FieldMarker.INCREMENT_LOWER, settings.getType(), settings.getSettingsType());
            final String upperName = replacement.replace(FieldMarker.INCREMENT_UPPER, settings.getType(), settings.getSettingsType());
            final String deltaName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(), settings.getSettingsType());
            results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, deltaContext,
                    Messages.getMessage("DEVDEGW0052", deltaName, delta.toString(), lowerName, upperName))
            );
        }
    }
}
