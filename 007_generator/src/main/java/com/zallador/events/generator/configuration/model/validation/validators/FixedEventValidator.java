/*
 * Validates an event built from per-field rules. The event type descriptor is checked first. Then
 * each entry of the field-to-rule map is tested for recursion, resolved, compared with the
 * declared type of the field of the same name, and validated recursively, with the type comparison
 * done before the nested validation. The shared rulesStack is pushed and popped only around a
 * recursion error. Such an error returns at once, so the map's iteration order decides which
 * fields are checked before it.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.helper.SettingsHelper;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;

import java.util.Deque;
import java.util.Map;

/**
 * Validates {@link FixedEventSettings}: the rule of each event field is resolved, validated and checked against the
 * type of that field in the event type.
 */
public class FixedEventValidator extends Validator {

    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType,
            Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {

        FixedEventSettings fixedEventSettings = (FixedEventSettings) settings;

        // The descriptor may be null; the per-field type lookup below is then skipped, but each
        // rule is still resolved and validated.
        EventTypeDescriptor typeDescriptor = (EventTypeDescriptor) fixedEventSettings.getTypeDescriptor();

        checkInvalidObject(results, typeDescriptor, new ValidationContext(fixedEventSettings, ValidationContext.Validation.FIXED_EVENT_REF_VALIDATON, ValidationContext.ContextId.FIELD, FieldMarker.TYPE_DESCRIPTOR,
                ValidationContext.ContextId.NESTED_SETTINGS, null, ValidationContext.ContextId.RULES_STACK, rulesStack), replacement);

        Map<String, RuleOrConstant> fieldRules = fixedEventSettings.getFieldRules();

        // Each map key is taken as a field name of the event type and used both in the FIELD_NAME
        // context and for the type lookup.
        for (Map.Entry<String, RuleOrConstant> field : fieldRules.entrySet()) {

            String fieldName = field.getKey();
            RuleOrConstant ruleOrConstant = field.getValue();
            Settings nestedSettings = ruleOrConstant.getSettings();
            // nestedContext stays null unless resolution succeeds, and only the success branch
            // uses it.
            ValidationContext nestedContext = null;

            String nestedSettingsName = nestedSettings.getName();

            // Only references are tested, as in the other reference validators. The pushed name
            // shows up in the DEVDEGE0046 message and context, and the pop restores the stack. The
            // return abandons every remaining field, not just this one.
            if (ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE && rulesStack.contains(nestedSettingsName)) {
                rulesStack.push(nestedSettingsName);
                results.add(new EventsGeneratorValidationException(new ValidationContext(fixedEventSettings, ValidationContext.Validation.FIXED_EVENT_REF_VALIDATON, ValidationContext.ContextId.RECURSION, null,
                        ValidationContext.ContextId.FIELD, FieldMarker.MAP_RULES, ValidationContext.ContextId.FIELD_NAME, fieldName, ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage(
                        "DEVDEGE0046", nestedSettingsName, fixedEventSettings.getName(), rulesStack)));
                rulesStack.pop();
                return;
            }

            Settings resolvedSettings = resolveRule(results, nestedSettings, ruleResolver, resolverType, rulesStack);
            // A failed resolution is reported with DEVDEGE0068 for this field name, and the loop
            // moves on to the next field.
            if (resolvedSettings == null) {
                results.add(new EventsGeneratorValidationException(new ValidationContext(settings, ValidationContext.Validation.FIXED_EVENT_REF_VALIDATON, ValidationContext.ContextId.FIELD,
                        FieldMarker.MAP_RULES, ValidationContext.ContextId.FIELD_NAME, fieldName, ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage(
                        "DEVDEGE0068", nestedSettingsName, fixedEventSettings.getName())));
            } else {
                nestedContext = new ValidationContext(settings, ValidationContext.Validation.FIXED_EVENT_REF_VALIDATON, ValidationContext.ContextId.FIELD, FieldMarker.MAP_RULES, ValidationContext.ContextId.FIELD_NAME, fieldName,
                        ValidationContext.ContextId.NESTED_SETTINGS, resolvedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack);
                TypeDescriptor fieldTypeDescriptor = null;
                FieldDefinition fd = null;
                // The field is looked up by the rule's map key and its result is used without a
                // null test, so while a descriptor is present each rule key must name a field of
                // the event type.
                if (typeDescriptor != null) {
                    fd = typeDescriptor.getEventType().getField(fieldName);
                    fieldTypeDescriptor = fd.getType();
                    checkInvalidObject(results, fieldTypeDescriptor, nestedContext, replacement);
                }
                TypeDescriptor nestedFieldDescriptor = resolvedSettings.getTypeDescriptor();
                // Example: a field declared as one type whose rule resolves to settings of another
                // type gets DEVDEGE0081, naming the resolved type, the rule, the expected type's
                // serialized name and the field. The cast requires the field's descriptor to be an
                // InternalTypeDescriptor.
                if (fieldTypeDescriptor != null && !fieldTypeDescriptor.equals(nestedFieldDescriptor)) {
                    String expectedType = ((InternalTypeDescriptor) fieldTypeDescriptor).getSerializedTypeName();
                    results.add(new EventsGeneratorValidationException(nestedContext, Messages.getMessage("DEVDEGE0081",
                            SettingsHelper.getTypeName(resolvedSettings), nestedSettingsName, expectedType, fieldName)));
                }
                // Nested validation runs even after a type mismatch, into its own results, which
                // are merged with a RECURSION context for this field.
                ValidationResults temp = new ValidationResults();
                validateSettings(temp, dataProvider, resolvedSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
                ValidationContext nestedRecursionContext = new ValidationContext(settings, ValidationContext.Validation.FIXED_EVENT_REF_VALIDATON, ValidationContext.ContextId.RECURSION, null,
                        ValidationContext.ContextId.FIELD, FieldMarker.MAP_RULES, ValidationContext.ContextId.FIELD_NAME, fieldName, ValidationContext.ContextId.NESTED_SETTINGS, resolvedSettings, ValidationContext.ContextId.RULES_STACK, rulesStack);

                mergeNestedRecursionErrors(results, temp, nestedRecursionContext);
            }
        }
    }

    
}
