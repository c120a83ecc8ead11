/*
 * Checks a fixed "any" stub setting in two parts: its rule type name, and the nested rule or
 * constant it wraps. The type name must be non-empty and, when the data provider offers type
 * descriptors, must resolve to one. The nested settings are first tested for a reference cycle
 * against rulesStack, then resolved and validated into a separate result set, which is merged back
 * under a recursion context. Last, the nested settings' serialized type name must match the named
 * type. Problems are added to results rather than thrown, and rulesStack is shared with the
 * caller.
 */
package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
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

public class FixedAnyStubValidator extends Validator
{
    /**
     * Key passed to both dataProvider.isAvailable and dataProvider.getData; the lookup argument is
     * always the setting's rule type name.
     */
    public static final String TYPE_DESCRIPTOR = "getTypeDescriptor";


    /**
     * The settings argument must be a FixedAnyStubSettings, or the cast below fails with
     * ClassCastException.
     */
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement)
    {
        FixedAnyStubSettings fixedAnySettings = (FixedAnyStubSettings) settings;

        // A null and an empty name both give DEVDEGE0091, and the descriptor lookup is skipped;
        // validation of the nested settings still goes on below.
        if (fixedAnySettings.getRuleTypeName() == null || fixedAnySettings.getRuleTypeName().isEmpty())
        {
            results.add(new EventsGeneratorValidationException(
                new ValidationContext(fixedAnySettings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                    ValidationContext.ContextId.FIELD, FieldMarker.ANY_EVENT_TYPE,
                    ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0091")));
        }
        else
        {
            // The lookup runs only when a provider exists and supplies this key, so with no
            // provider an unknown type name goes unreported here.
            if (dataProvider != null && dataProvider.isAvailable(this, TYPE_DESCRIPTOR))
            {
                InternalTypeDescriptor typeDescriptor = (InternalTypeDescriptor) dataProvider.getData(this,
                    TYPE_DESCRIPTOR, fixedAnySettings.getRuleTypeName());

                // A null descriptor means the provider does not know the name, reported as
                // DEVDEGE0092 with that name.
                if (typeDescriptor == null)
                {
                    results.add(new EventsGeneratorValidationException(
                        new ValidationContext(fixedAnySettings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.ANY_EVENT_TYPE,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                        Messages.getMessage("DEVDEGE0092", fixedAnySettings.getRuleTypeName())));
                }
            }
        }

        // The rule or constant and its settings are dereferenced without null checks, so both must
        // be present.
        RuleOrConstant ruleOrConstant = fixedAnySettings.getRuleOrConstant();

        Settings nestedSettings = ruleOrConstant.getSettings();

        // The name is captured before resolution, so the messages below use the name as written
        // even after nestedSettings is replaced.
        String nestedSettingsName = nestedSettings.getName();

        // A cycle is a reference whose target name is already on the stack; for example, with
        // stack [A, B] and nested name A, A is pushed to give [A, A, B], so the message shows the
        // loop closing.
        if (ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE
            && rulesStack.contains(nestedSettingsName))
        {
            rulesStack.push(nestedSettingsName);

            results.add(new EventsGeneratorValidationException(
                new ValidationContext(fixedAnySettings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                    ValidationContext.ContextId.RECURSION, null, ValidationContext.ContextId.FIELD,
                    FieldMarker.REFERENCE, ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                    ValidationContext.ContextId.RULES_STACK, rulesStack),
                Messages.getMessage("DEVDEGE0046", nestedSettingsName, fixedAnySettings.getName(), rulesStack)));

            // Popping restores the caller's stack before returning; the early return skips
            // resolution and nested validation, which would otherwise recurse through the cycle.
            rulesStack.pop();

            return;
        }

        // Resolution may replace the settings object; a null result means the name could not be
        // resolved.
        nestedSettings = resolveRule(results, nestedSettings, ruleResolver, resolverType, rulesStack);

        if (nestedSettings == null)
        {
            // This context uses the raw settings argument and records the null nested settings
            // together with the captured name.
            results.add(new EventsGeneratorValidationException(
                new ValidationContext(settings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                    ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                    ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                    ValidationContext.ContextId.RULES_STACK, rulesStack),
                Messages.getMessage("DEVDEGE0068", nestedSettingsName, fixedAnySettings.getName())));
        }
        else
        {
            // Nested results go to a separate collection so they can be merged under a recursion
            // context instead of being added directly.
            ValidationResults temp = new ValidationResults();

            validateSettings(temp, dataProvider, nestedSettings, ruleResolver, resolverType, rulesStack,
                validatorClassFactory, replacement);

            mergeNestedRecursionErrors(results, temp,
                new ValidationContext(settings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                    ValidationContext.ContextId.RECURSION, null, ValidationContext.ContextId.FIELD,
                    FieldMarker.REFERENCE, ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                    ValidationContext.ContextId.RULES_STACK, rulesStack));

            // The descriptor is looked up again here; it is null when the name was empty or
            // unknown, and then the comparison is skipped because the earlier branch already
            // reported it.
            if (dataProvider != null && dataProvider.isAvailable(this, TYPE_DESCRIPTOR))
            {
                InternalTypeDescriptor typeDescriptor = (InternalTypeDescriptor) dataProvider.getData(this,
                    TYPE_DESCRIPTOR, fixedAnySettings.getRuleTypeName());

                // Only references are compared, and only when both descriptors exist; differing
                // serialized type names give DEVDEGE0067, naming the nested type, the nested name,
                // the expected type and this setting.
                if (ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE
                    && nestedSettings.getTypeDescriptor() != null && typeDescriptor != null
                    && !((InternalTypeDescriptor) nestedSettings.getTypeDescriptor()).getSerializedTypeName()
                        .equals(typeDescriptor.getSerializedTypeName()))
                {
                    results.add(new EventsGeneratorValidationException(
                        new ValidationContext(fixedAnySettings, ValidationContext.Validation.FIXED_ANY_REF_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                        Messages.getMessage("DEVDEGE0067",
                            ((InternalTypeDescriptor) nestedSettings.getTypeDescriptor()).getSerializedTypeName(),
                            nestedSettingsName, fixedAnySettings.getRuleTypeName(), fixedAnySettings.getName())));
                }
            }
        }
    }
}
