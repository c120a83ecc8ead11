/*
 * Validates a simple-array rule's settings and adds each problem it finds to the shared
 * ValidationResults instead of stopping at the first. It first checks the occurrences list: it
 * must be present and non-empty, hold one entry per array dimension, and have each entry be a
 * positive INT32 number. It then handles the element rule. A reference whose name is already on
 * rulesStack is reported as recursion and ends validation. Otherwise the rule is resolved, its
 * type is compared with the array's element type, and it is validated through validateSettings,
 * with its errors merged back under this array's context.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.helper.SettingsHelper;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.Deque;

public class SimpleArrayValidator extends Validator {
    /**
     * Expects settings to be a SimpleArraySettings; any other Settings subtype makes the cast
     * below throw ClassCastException. rulesStack is searched for the nested rule's name to detect
     * a reference cycle, and this method pushes onto it only for the length of one error report.
     */
    @Override
    public void validate(ValidationResults errors,
                         DataProvider config,
                         Settings settings,
                         RuleResolver rules,
                         RuleResolver.ResolverType type,
                         Deque<String> rulesStack,
                         ValidatorClassFactory factory,
                         ValidationMessageReplacement message) {

        final SimpleArraySettings typedSettings = (SimpleArraySettings)settings;

        final XNumber[] occurrences = typedSettings.getOccurrences();
        final RuleOrConstant ruleOrConstant = typedSettings.getRuleOrConstant();

        // Context for list-level occurrence errors. INDEX -1 and a null VALUE mark the whole list
        // as at fault, while the contexts built in the loop below carry the real index and value.
        final ValidationContext ctx =
                new ValidationContext(
                        typedSettings,
                        ValidationContext.Validation.SIMPLE_ARRAY_OCC_VALIDATION,
                        ValidationContext.ContextId.FIELD, FieldMarker.ARRAY_OCCURRENCES,
                        ValidationContext.ContextId.LIST, occurrences,
                        ValidationContext.ContextId.INDEX, -1,
                        ValidationContext.ContextId.VALUE, null,
                        ValidationContext.ContextId.RULES_STACK, rulesStack);

        // A missing list is reported, but validation goes on, so descriptor, reference and
        // nested-rule problems are still collected in the same pass.
        if(occurrences == null) {
            errors.add(new EventsGeneratorValidationException(ctx, Messages.getMessage("DEVDEGE0069")));
        }

        final TypeDescriptor descriptor = typedSettings.getTypeDescriptor();

        // Runs whatever the occurrence outcome. The casts to ArrayDescriptor further down assume
        // descriptor describes an array; any other descriptor type throws ClassCastException
        // there.
        checkInvalidObject(errors, descriptor, ctx, message);

        if(occurrences != null) {

            // An empty list gets its own message and skips the dimension comparison; the loop
            // below then runs zero times.
            if (occurrences.length == 0) {
                errors.add(new EventsGeneratorValidationException(
                        new ValidationContext(
                                typedSettings,
                                ValidationContext.Validation.SIMPLE_ARRAY_OCC_VALIDATION,
                                ValidationContext.ContextId.FIELD, FieldMarker.ARRAY_OCCURRENCES,
                                ValidationContext.ContextId.LIST, occurrences,
                                ValidationContext.ContextId.INDEX, -1,
                                ValidationContext.ContextId.VALUE, null,
                                ValidationContext.ContextId.RULES_STACK, rulesStack),
                        Messages.getMessage("DEVDEGE0070")));
            } else {
                if (descriptor != null) {
                    // Each occurrences entry sizes one array dimension, so the counts must match.
                    // For example, two entries against a three-dimensional descriptor report "2"
                    // and 3; radix 10 writes the count in decimal.
                    if (occurrences.length != ((ArrayDescriptor) descriptor).getDimensions()) {
                        errors.add(new EventsGeneratorValidationException(
                                new ValidationContext(
                                        typedSettings,
                                        ValidationContext.Validation.SIMPLE_ARRAY_OCC_VALIDATION,
                                        ValidationContext.ContextId.FIELD, FieldMarker.ARRAY_OCCURRENCES,
                                        ValidationContext.ContextId.LIST, occurrences,
                                        ValidationContext.ContextId.INDEX, -1,
                                        ValidationContext.ContextId.VALUE, null,
                                        ValidationContext.ContextId.RULES_STACK, rulesStack),
                                Messages.getMessage("DEVDEGE0096", Integer.toString(occurrences.length, 10), ((ArrayDescriptor) descriptor).getDimensions())));
                    }
                }
            }
            // Every entry is checked even after the length errors above, so one list can yield
            // both a count error and per-entry errors.
            for (int i=0; i<occurrences.length; i++) {
                // General Occurrence Check
                final ValidationContext validationContext =
                        new ValidationContext(
                                typedSettings,
                                ValidationContext.Validation.SIMPLE_ARRAY_OCC_VALIDATION,
                                ValidationContext.ContextId.FIELD, FieldMarker.ARRAY_OCCURRENCES,
                                ValidationContext.ContextId.LIST, occurrences,
                                ValidationContext.ContextId.INDEX, i,
                                ValidationContext.ContextId.VALUE, occurrences[i],
                                ValidationContext.ContextId.RULES_STACK, rulesStack);

                // The result gates the sign test below, so an entry that fails checkNumber is not
                // also tested for being non-positive.
                final boolean valid = checkNumber(errors, occurrences[i], validationContext, message, RuleType.INT32);

                // Additional Occurrence Check: every occurrence must be positive
                if (occurrences[i] != null) {
                    if (valid) {
                        if (occurrences[i].isNegative() || occurrences[i].isZero()) {
                            // The position passed to the message is one-based. With occurrences
                            // [4, 0], the zero at index 1 is reported as entry 2.
                            errors.add(new EventsGeneratorValidationException(validationContext, Messages.getMessage("DEVDEGE0071", occurrences[i], i+1)));
                        }
                    }
                }
            }
        }

        // ruleOrConstant and its nested settings are dereferenced without a null check, so a null
        // here throws NullPointerException.
        final Settings nestedSettings = ruleOrConstant.getSettings();
        String ruleName = nestedSettings.getName();

        // Only a reference is tested against the stack; a constant goes straight to resolution.
        if(ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE) {
            // We have a reference that has already been encountered on our stack,
            // so we have found a recursive reference
            if(rulesStack.contains(ruleName)) {
                // The repeated name is pushed so the stack given to the message ends with the name
                // that closes the cycle. For example, referencing A while A is already on the
                // stack reports A twice; pop then restores the caller's stack.
                rulesStack.push(ruleName);
                errors.add(new EventsGeneratorValidationException(
                        new ValidationContext(
                                typedSettings,
                                ValidationContext.Validation.SIMPLE_ARRAY_REF_VALIDATION,
                                ValidationContext.ContextId.RECURSION, null,
                                ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                                ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                                ValidationContext.ContextId.RULES_STACK, rulesStack),
                        Messages.getMessage("DEVDEGE0046", ruleName, typedSettings.getName(), rulesStack)));
                rulesStack.pop();
                // Returning here means the referenced rule is neither resolved nor validated again
                // from this point.
                return;
            }
        }

        // resolveRule is also handed errors, so it may add its own entries; a null result is the
        // only sign of failure checked here.
        Settings resolvedSettings = resolveRule(errors, nestedSettings, rules, type, rulesStack);

        // We were clearly not able to resolve the reference
        if(resolvedSettings == null) {
            // The context uses the untyped settings plus the rule name and
            // RESOLVE_RULE_VALIDATION, and no type or nested checks follow for this element.
            errors.add(new EventsGeneratorValidationException(
                    new ValidationContext(
                            settings,
                            ValidationContext.Validation.RESOLVE_RULE_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                            ValidationContext.ContextId.RULE_NAME, ruleName,
                            ValidationContext.ContextId.SETTINGS, settings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                    Messages.getMessage("DEVDEGE0068", ruleName, typedSettings.getName())));

        } else {
            if (descriptor != null) {
                // The resolved rule must match the array's element type, not the array type. Its
                // serialized name is the form SettingsHelper.hasType is given to match.
                final TypeDescriptor elementDescriptor = ((ArrayDescriptor) descriptor).getElementType();
                final String typeName = ((InternalTypeDescriptor) elementDescriptor).getSerializedTypeName();

                // A null constant is exempt from the type match, so it passes for any element
                // type.
                if(!EventGeneratorHelper.isNullConstant(ruleOrConstant) && !SettingsHelper.hasType(resolvedSettings, typeName)) {
                    errors.add(new EventsGeneratorValidationException(
                            new ValidationContext(
                                    settings,
                                    ValidationContext.Validation.TYPE_DESCRIPTOR_VALIDATION,
                                    ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                                    ValidationContext.ContextId.RULE_NAME, ruleName,
                                    ValidationContext.ContextId.SETTINGS, settings,
                                    ValidationContext.ContextId.RULES_STACK, rulesStack),
                            Messages.getMessage("DEVDEGE0067", SettingsHelper.getTypeName(resolvedSettings), ruleName,
                                    SettingsHelper.getTypeName(typedSettings), typedSettings.getName())));
                }
            }

            // When the rule was resolved, we run validation on this rule
            final ValidationResults tmp = new ValidationResults();
            // Nested errors go to a fresh ValidationResults first. mergeNestedRecursionErrors then
            // receives them together with a context that carries RECURSION and this reference's
            // rule name.
            validateSettings(tmp, config, resolvedSettings, rules, type, rulesStack, factory, message);
            mergeNestedRecursionErrors(
                    errors, tmp,
                    new ValidationContext(
                            settings,
                            ValidationContext.Validation.RESOLVE_RULE_VALIDATION,
                            ValidationContext.ContextId.RECURSION, null,
                            ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                            ValidationContext.ContextId.RULE_NAME, ruleName,
                            ValidationContext.ContextId.SETTINGS, settings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack));

        }
    }
}
