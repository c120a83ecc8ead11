/*
 * Checks a complex-map settings object row by row. The list of key/value rule pairs and the map
 * type descriptor are first passed to checkInvalidObject. Then each row's key and value rules are
 * resolved through resolveRule, validated recursively through validateSettings into a separate
 * results object, and compared with the key and value types of the MapDescriptor. The shared
 * rulesStack of rule names is read to detect a rule that refers back to one already being
 * validated; it is pushed and popped only around that error, so the caller sees it unchanged. All
 * findings go into results, and a recursion hit ends the whole method.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.Deque;
import java.util.List;

/**
 * Validates {@link ComplexMapSettings}: the key and value rules of each map entry (a pair of {@link RuleOrConstant}) are
 * resolved, validated and checked against the key and value types of the map.
 */
public class ComplexMapValidator extends Validator {

    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType,
            Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {

        // The cast throws ClassCastException if settings is any other Settings type, so this
        // validator must only be called with ComplexMapSettings.
        ComplexMapSettings complexMapSettings = (ComplexMapSettings) settings;
        List<Pair<RuleOrConstant, RuleOrConstant>> mapRules = complexMapSettings.getMapRules();

        ValidationContext complexMapContext = new ValidationContext(settings, ValidationContext.Validation.TYPE_DESCRIPTOR_VALIDATION, ValidationContext.ContextId.FIELD, FieldMarker.MAP_RULES,
                ValidationContext.ContextId.SETTINGS, settings, ValidationContext.ContextId.RULES_STACK, rulesStack);
        // mapRules goes to checkInvalidObject before the null test further down, so whatever that
        // check records for a missing list, the per-row loop is still skipped when the list is
        // null.
        checkInvalidObject(results, mapRules, complexMapContext, replacement);

        // The map type comes from the settings, not from the rules, and may be null; rows are then
        // still resolved and validated, but no key or value type comparison is made.
        MapDescriptor mapDescriptor = (MapDescriptor) settings.getTypeDescriptor();
        checkInvalidObject(results, mapDescriptor, new ValidationContext(complexMapSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD,
                FieldMarker.TYPE_DESCRIPTOR, ValidationContext.ContextId.NESTED_SETTINGS, null, ValidationContext.ContextId.RULES_STACK, rulesStack), replacement);

        if (mapRules != null) {

            TypeDescriptor keyType;
            TypeDescriptor valueType;

            // Index i is the row number carried in every ROW context, so each error points at the
            // position of the offending pair in the list.
            for (int i = 0; i < mapRules.size(); i++) {

                Pair<RuleOrConstant, RuleOrConstant> entry = mapRules.get(i);
                RuleOrConstant keyRuleOrConstant = entry.getA();
                RuleOrConstant valueRuleOrConstant = entry.getB();
                Settings keySettings = keyRuleOrConstant.getSettings();
                Settings valueSettings = valueRuleOrConstant.getSettings();
                // A key reference with an empty name is reported with DEVDEGE0086 and the whole
                // row is skipped: its value rule is neither resolved nor checked, and no recursion
                // test runs for it. Only the key side gets this test; a value reference with an
                // empty name goes through resolveRule like any other.
                if (keyRuleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE && keyRuleOrConstant.getSettings().getName().isEmpty()) {

                    results.add(new EventsGeneratorValidationException(new ValidationContext(complexMapSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD,
                            FieldMarker.CM_KEY_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, keySettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0086",
                            keySettings.getName())));

                } else {

                    // keyType and keyTypeDescriptor start at null for each row, so a type from an
                    // earlier row is never compared here; both are set together only when
                    // resolution succeeds and a map descriptor exists.
                    keyType = null;
                    
                    TypeDescriptor keyTypeDescriptor = null;
                    
                    // results is handed to resolveRule as well, so resolution itself may add
                    // findings; a null return means the key rule could not be resolved.
                    Settings keyFieldSettings = resolveRule(results, keySettings, ruleResolver, resolverType, rulesStack);

                    if (keyFieldSettings != null) {
                        
                        // Nested validation writes into its own ValidationResults, so its findings
                        // reach results only through mergeNestedRecursionErrors, tied to row i and
                        // the CM_KEY_REFERENCE field.
                        ValidationResults temp = new ValidationResults();
                        
                        validateSettings(temp, dataProvider, keyFieldSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);

                        ValidationContext valueValidationContext = new ValidationContext(complexMapSettings,
                                ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD, FieldMarker.CM_KEY_REFERENCE,
                                ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, keySettings, ValidationContext.ContextId.RULES_STACK, rulesStack);
                        
                        mergeNestedRecursionErrors(results, temp, valueValidationContext);
                        
                        if (mapDescriptor != null) {
                            keyType = mapDescriptor.getKeyType();
                            // The expected type is the map's key type, and the actual one is
                            // whatever descriptor the resolved rule carries; if the resolved
                            // settings have none, the comparison below is skipped.
                            keyTypeDescriptor = keyFieldSettings.getTypeDescriptor();
                        }

                    } else {
                        
                        results.add(new EventsGeneratorValidationException(new ValidationContext(complexMapSettings, ValidationContext.Validation.RESOLVE_RULE_VALIDATION, ValidationContext.ContextId.FIELD,
                                FieldMarker.CM_KEY_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, keySettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0068",
                                keySettings.getName(), complexMapSettings.getName())));
                        
                        // Falling back to the unresolved key settings keeps keyFieldSettings
                        // non-null, so the recursion test further down can still read its name
                        // after a failed resolution.
                        keyFieldSettings = keySettings;
                    }

                    valueType = null;
                    
                    TypeDescriptor valueTypeDescriptor = null;
                   
                    // The value side repeats the key steps with CM_VALUE_REFERENCE,
                    // mapDescriptor.getValueType() and the same fallback when resolution fails.
                    Settings valueFieldSettings = resolveRule(results, valueSettings, ruleResolver, resolverType, rulesStack);

                    if (valueFieldSettings != null) {
                        
                        ValidationResults temp = new ValidationResults();

                        validateSettings(temp, dataProvider, valueFieldSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);

                        ValidationContext valueValidationContext = new ValidationContext(complexMapSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD,
                                FieldMarker.CM_VALUE_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, valueSettings, ValidationContext.ContextId.RULES_STACK, rulesStack);
                        
                        mergeNestedRecursionErrors(results, temp, valueValidationContext);
                        
                        if (mapDescriptor != null) {
                            valueType = mapDescriptor.getValueType();                                 
                            valueTypeDescriptor = valueFieldSettings.getTypeDescriptor();
                        }

                    } else {
                        
                        results.add(new EventsGeneratorValidationException(new ValidationContext(complexMapSettings, ValidationContext.Validation.RESOLVE_RULE_VALIDATION, ValidationContext.ContextId.FIELD,
                                FieldMarker.CM_VALUE_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, valueSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0068",
                                valueSettings.getName(), complexMapSettings.getName())));
                        
                        valueFieldSettings = valueSettings;
                    }

                    // Example: for a map with string keys whose row 2 key rule resolves to
                    // settings with an integer descriptor, DEVDEGE0031 is added with row 2 and the
                    // resolved key settings in its context.
                    if (keyTypeDescriptor != null && !keyTypeDescriptor.equals(keyType)) {
                        results.add(new EventsGeneratorValidationException(new ValidationContext(complexMapSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD,
                                FieldMarker.CM_KEY_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, keyFieldSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0031",
                                keyTypeDescriptor, mapDescriptor, mapDescriptor.getKeyType())));
                    }

                    // The value check is independent of the key check, so one row can yield two
                    // type errors, each reported against its own resolved settings.
                    if (valueTypeDescriptor != null && !valueTypeDescriptor.equals(valueType)) {
                        results.add(new EventsGeneratorValidationException(new ValidationContext(complexMapSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.FIELD,
                                FieldMarker.CM_VALUE_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, valueFieldSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage("DEVDEGE0031",
                                valueTypeDescriptor, mapDescriptor, mapDescriptor.getValueType())));
                    }

                    // The recursion test runs only after the row has been resolved, validated and
                    // type-checked. The name is pushed so that the context and the DEVDEGE0046
                    // message show the stack with the repeated name, then popped. Example: with A
                    // and then B pushed and the key resolving to A, the stack holds A, B, A from
                    // head to tail while the error is built.
                    if (rulesStack.contains(keyFieldSettings.getName())) {
                        
                        rulesStack.push(keyFieldSettings.getName());
                        results.add(new EventsGeneratorValidationException(new ValidationContext(keyFieldSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.RECURSION,
                                null, ValidationContext.ContextId.FIELD, FieldMarker.CM_KEY_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, keyFieldSettings, ValidationContext.ContextId.RULES_STACK, rulesStack),
                                Messages.getMessage("DEVDEGE0046", keyFieldSettings.getName(), complexMapSettings.getName(), rulesStack)));
                        
                        rulesStack.pop();
                        // Returning here ends the whole validation, so rows after i are not
                        // checked at all.
                        return;
                    }

                    // The value is tested only when the key was not recursive, so a row whose key
                    // and value both recur yields just the key error.
                    if (rulesStack.contains(valueFieldSettings.getName())) {
            
                        rulesStack.push(valueFieldSettings.getName());
                        results.add(new EventsGeneratorValidationException(new ValidationContext(valueFieldSettings, ValidationContext.Validation.COMPLEX_MAP_REF_VALIDATION, ValidationContext.ContextId.RECURSION,
                                null, ValidationContext.ContextId.FIELD, FieldMarker.CM_VALUE_REFERENCE, ValidationContext.ContextId.ROW, i, ValidationContext.ContextId.NESTED_SETTINGS, valueFieldSettings, ValidationContext.ContextId.RULES_STACK, rulesStack), Messages.getMessage(
                                "DEVDEGE0046", valueFieldSettings.getName(), complexMapSettings.getName(), rulesStack)));
                        rulesStack.pop();
                        return;
                    }
                }
            }
        }
    }
}
