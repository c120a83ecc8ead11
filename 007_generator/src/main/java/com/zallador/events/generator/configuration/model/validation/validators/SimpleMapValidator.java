/*
 * Validates a simple-map rule's settings and adds each problem to the shared ValidationResults. It
 * first checks that the single occurrences value is a positive INT32 number. It then resolves both
 * the key rule and the value rule up front, and reports an empty key reference name, an unresolved
 * rule, or a resolved rule whose name is already on rulesStack. A cycle on either side ends
 * validation at once. Otherwise each resolved rule is validated into its own result set and merged
 * back. Finally the map's type descriptor is checked, and its key and value types are compared for
 * equality with the descriptors of the resolved rules.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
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
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.Deque;

public class SimpleMapValidator extends Validator {
    /**
     * Expects settings to be a SimpleMapSettings and its descriptor a MapDescriptor; other types
     * make the casts throw ClassCastException. Here occurrences is one number, not the
     * per-dimension list the array validator checks.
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

        final SimpleMapSettings typedSettings = (SimpleMapSettings)settings;

        final XNumber occurrences = typedSettings.getOccurrences();
        final RuleOrConstant keyRuleOrConstant = typedSettings.getKeyRuleOrConstant();
        final RuleOrConstant valueRuleOrConstant = typedSettings.getValueRuleOrConstant();

        // This one context serves both the number check and the sign error, pointing at the
        // SM_OCCURRENCES field and its value.
        final ValidationContext ctx =
                new ValidationContext(
                        typedSettings,
                        ValidationContext.Validation.SIMPLE_MAP_OCC_VALIDATION,
                        ValidationContext.ContextId.FIELD, FieldMarker.SM_OCCURRENCES,
                        ValidationContext.ContextId.VALUE, occurrences,
                        ValidationContext.ContextId.RULES_STACK, rulesStack);

        final boolean valid = checkNumber(errors, occurrences, ctx, message, RuleType.INT32);

        // The sign test runs only when checkNumber returns true, so a value that fails that check
        // is not also compared with zero.
        if (valid)
            if(occurrences.isNegative() || occurrences.isZero()) {
                // Zero and negative counts such as 0 or -3 are both rejected. message.replace
                // builds the first message argument from the field marker, the rule type and the
                // settings type.
                errors.add(new EventsGeneratorValidationException(ctx, Messages.getMessage("DEVDEGE0072", message.replace(FieldMarker.SM_OCCURRENCES, typedSettings.getType(), typedSettings.getSettingsType()), occurrences)));
            }

        final Settings nestedKeySettings = keyRuleOrConstant.getSettings();
        final Settings nestedValueSettings = valueRuleOrConstant.getSettings();

        // Both rules are resolved before any reference checks. Both resolveRule calls therefore
        // run, and may add to errors, even when an early return follows below.
        final Settings resolvedKeySettings = resolveRule(errors, nestedKeySettings, rules, type, rulesStack);
        final Settings resolvedValueSettings = resolveRule(errors, nestedValueSettings, rules, type, rulesStack);

        if(keyRuleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE) {
            // We have a reference, but the rule has no name
            String keyRuleName = keyRuleOrConstant.getSettings().getName();
            // Only the key side has this empty-name check. It does not stop validation, so
            // resolution and cycle results below are still reported.
            if(keyRuleName.isEmpty()) {
                errors.add(new EventsGeneratorValidationException(
                        new ValidationContext(
                                typedSettings,
                                ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                                ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                                ValidationContext.ContextId.NESTED_SETTINGS, nestedKeySettings,
                                ValidationContext.ContextId.RULES_STACK, rulesStack),
                        Messages.getMessage("DEVDEGE0086", nestedKeySettings.getName())));
            }
        }

        // We were clearly not able to resolve the key reference
        if(resolvedKeySettings == null) {
            // An unresolved key is reported and the value checks below still run; only a key cycle
            // stops early.
            errors.add(new EventsGeneratorValidationException(
                    new ValidationContext(
                            typedSettings,
                            ValidationContext.Validation.RESOLVE_RULE_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, nestedKeySettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                    Messages.getMessage("DEVDEGE0068", nestedKeySettings.getName(), typedSettings.getName())));

        } else if((rulesStack.contains(resolvedKeySettings.getName()))){
            // The cycle test uses the resolved rule's name, not the reference's, and applies
            // whether the key is a constant or a reference. For example, a key rule named A while
            // A is on the stack is reported with A pushed on top, then popped.
            rulesStack.push(resolvedKeySettings.getName());
            errors.add(new EventsGeneratorValidationException(
                    new ValidationContext(
                            resolvedKeySettings,
                            ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                            ValidationContext.ContextId.RECURSION, null,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, resolvedKeySettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                    Messages.getMessage("DEVDEGE0046", resolvedKeySettings.getName(), typedSettings.getName(), rulesStack)));
            rulesStack.pop();
            // Returning on a key cycle skips the value checks, nested validation and every
            // descriptor comparison, so value-side problems go unreported in this pass.
            return;
        }

        // We were clearly not able to resolve the value reference
        if(resolvedValueSettings == null) {
            // Handled like the key: an unresolved value is reported without stopping.
            errors.add(new EventsGeneratorValidationException(
                    new ValidationContext(
                            typedSettings,
                            ValidationContext.Validation.RESOLVE_RULE_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_VALUE_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, nestedValueSettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                    Messages.getMessage("DEVDEGE0068", nestedValueSettings.getName(), typedSettings.getName())));

        } else if((rulesStack.contains(resolvedValueSettings.getName()))){
            // A value cycle is reported in the same way as a key cycle; reaching here means the
            // key side raised no cycle.
            rulesStack.push(resolvedValueSettings.getName());
            errors.add(new EventsGeneratorValidationException(
                    new ValidationContext(
                            resolvedValueSettings,
                            ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                            ValidationContext.ContextId.RECURSION, null,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_VALUE_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, resolvedValueSettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack),
                    Messages.getMessage("DEVDEGE0046", resolvedValueSettings.getName(), typedSettings.getName(), rulesStack)));
            rulesStack.pop();
            // Returning here also skips nested validation of a resolved key, since that runs only
            // after both cycle checks pass.
            return;
        }

        if(resolvedKeySettings != null) {
            // When the key rule was resolved, we run validation on this rule
            final ValidationResults tmp = new ValidationResults();
            // Key and value are validated into separate ValidationResults. Each batch is then
            // merged under a context that names its own field, SM_KEY_REFERENCE or
            // SM_VALUE_REFERENCE.
            validateSettings(tmp, config, resolvedKeySettings, rules, type, rulesStack, factory, message);

            final ValidationContext valueValidationContext =
                    new ValidationContext(
                            typedSettings,
                            ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, nestedKeySettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack);

            mergeNestedRecursionErrors(errors, tmp, valueValidationContext);
        }

        if(resolvedValueSettings != null) {
            // When the value rule was resolved, we run validation on this rule
            final ValidationResults tmp = new ValidationResults();
            // Runs even if key validation found errors, so both sides are validated whenever both
            // resolved.
            validateSettings(tmp, config, resolvedValueSettings, rules, type, rulesStack, factory, message);

            final ValidationContext valueValidationContext =
                    new ValidationContext(
                            typedSettings,
                            ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.SM_VALUE_REFERENCE,
                            ValidationContext.ContextId.NESTED_SETTINGS, nestedValueSettings,
                            ValidationContext.ContextId.RULES_STACK, rulesStack);

            mergeNestedRecursionErrors(errors, tmp, valueValidationContext);
        }

        // Read from the untyped settings. The checkInvalidObject call below is given it even when
        // null, but the key and value comparisons run only when it is present.
        final MapDescriptor mapDescriptor = (MapDescriptor)settings.getTypeDescriptor();

        // This descriptor check runs before the null test below, and its context carries the
        // resolved key rule as nested settings.
        checkInvalidObject(errors, mapDescriptor,
                new ValidationContext(
                        settings,
                        ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                        ValidationContext.ContextId.FIELD, FieldMarker.TYPE_DESCRIPTOR,
                        ValidationContext.ContextId.NESTED_SETTINGS, resolvedKeySettings,
                        ValidationContext.ContextId.RULES_STACK, rulesStack), message);

        if(mapDescriptor != null) {
            // The map's declared key and value types are what each resolved rule's own descriptor
            // must equal.
            final TypeDescriptor keyType = mapDescriptor.getKeyType();
            final TypeDescriptor valueType = mapDescriptor.getValueType();

            if(resolvedKeySettings != null) {
                final TypeDescriptor keyDescriptor = resolvedKeySettings.getTypeDescriptor();

                // The resolved key rule's descriptor gets its own check, and a null descriptor
                // skips the equality test that follows.
                checkInvalidObject(errors, keyDescriptor,
                        new ValidationContext(
                                settings,
                                ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                                ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                                ValidationContext.ContextId.NESTED_SETTINGS, resolvedKeySettings,
                                ValidationContext.ContextId.RULES_STACK, rulesStack), message);

                // Uses TypeDescriptor.equals. For example, a key rule with a string descriptor
                // against a map declared with an integer key type gives DEVDEGE0031, with the
                // rule's descriptor, the map descriptor and the expected key type.
                if (keyDescriptor != null && !keyDescriptor.equals(keyType)) {
                    errors.add(new EventsGeneratorValidationException(
                            new ValidationContext(
                                    typedSettings,
                                    ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                                    ValidationContext.ContextId.FIELD, FieldMarker.SM_KEY_REFERENCE,
                                    ValidationContext.ContextId.NESTED_SETTINGS, resolvedKeySettings,
                                    ValidationContext.ContextId.RULES_STACK, rulesStack),
                            Messages.getMessage("DEVDEGE0031", keyDescriptor, mapDescriptor, keyType)));
                }
            }

            if(resolvedValueSettings != null) {
                final TypeDescriptor valueDescriptor = resolvedValueSettings.getTypeDescriptor();

                // Mirrors the key-side check for the value rule, under SM_VALUE_REFERENCE.
                checkInvalidObject(errors, valueDescriptor,
                        new ValidationContext(
                                settings,
                                ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                                ValidationContext.ContextId.FIELD, FieldMarker.SM_VALUE_REFERENCE,
                                ValidationContext.ContextId.NESTED_SETTINGS, resolvedValueSettings,
                                ValidationContext.ContextId.RULES_STACK, rulesStack), message);

                // Same equality rule as for keys; a null value descriptor is not compared.
                if(valueDescriptor != null && !valueDescriptor.equals(valueType)) {
                    errors.add(new EventsGeneratorValidationException(
                            new ValidationContext(
                                    typedSettings,
                                    ValidationContext.Validation.SIMPLE_MAP_REF_VALIDATION,
                                    ValidationContext.ContextId.FIELD, FieldMarker.SM_VALUE_REFERENCE,
                                    ValidationContext.ContextId.NESTED_SETTINGS, resolvedValueSettings,
                                    ValidationContext.ContextId.RULES_STACK, rulesStack),
                            Messages.getMessage("DEVDEGE0031", valueDescriptor, mapDescriptor, valueType)));
                }
            }
        }
    }
}
