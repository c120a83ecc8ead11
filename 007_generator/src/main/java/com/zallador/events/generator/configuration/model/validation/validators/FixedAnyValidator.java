/*
 * Validates settings that wrap a single rule or constant. A reference whose name is already on
 * rulesStack is reported as recursion, and validation stops there. Otherwise the nested settings
 * are resolved with resolveRule and, if found, validated recursively through validateSettings into
 * a separate results object that mergeNestedRecursionErrors then folds in.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class FixedAnyValidator extends Validator {

    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType,
            Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {

        FixedAnySettings fixedAnySettings = (FixedAnySettings) settings;
        RuleOrConstant ruleOrConstant = fixedAnySettings.getRuleOrConstant();
        Settings nestedSettings = ruleOrConstant.getSettings();
        String nestedSettingsName = nestedSettings.getName();

        // Only references are tested for recursion; a constant skips this even if its name is on
        // the stack. The name is pushed so the context and DEVDEGE0046 message show it repeated,
        // and the pop restores the caller's stack before returning without resolving or validating
        // anything.
        if (ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE && rulesStack.contains(nestedSettingsName)) {
            rulesStack.push(nestedSettingsName);
            results.add(new EventsGeneratorValidationException(new ValidationContext(fixedAnySettings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION, ValidationContext.ContextId.RECURSION,
                    null, ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE, ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0046",
                    nestedSettingsName, fixedAnySettings.getName(), rulesStack)));
            rulesStack.pop();
            return;
        }

        // resolveRule also receives results, so it may add its own findings; null means the
        // reference did not resolve.
        Settings resolvedSettings = resolveRule(results, nestedSettings, ruleResolver, resolverType, rulesStack);
        if (resolvedSettings == null) {
            // resolvedSettings is null on this branch, so the context's nested-settings entry is
            // null, and the message names the rule through nestedSettingsName instead.
            results.add(new EventsGeneratorValidationException(new ValidationContext(settings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION, ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                    ValidationContext.ContextId.NESTED_SETTINGS, resolvedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0068", nestedSettingsName,
                    fixedAnySettings.getName())));
        } else {
            // Nested findings collect in their own results and reach the caller's results only
            // through mergeNestedRecursionErrors, with a RECURSION context naming this settings
            // object and the resolved nested settings.
            ValidationResults temp = new ValidationResults();
            validateSettings(temp, dataProvider, resolvedSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
            ValidationContext nestedContext = new ValidationContext(settings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION, ValidationContext.ContextId.RECURSION, null, ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                    ValidationContext.ContextId.NESTED_SETTINGS, resolvedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack);
            mergeNestedRecursionErrors(results, temp, nestedContext);
        }
    }

   
}
