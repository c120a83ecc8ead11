/*
 * Checks the rule and rate settings of each event type configuration row, running the rule column
 * and then the rate column of every row through one shared helper. A setting with an empty name is
 * skipped. A setting without a type descriptor is looked up by name through the inherited
 * resolveRule, validated into a scratch result set, and its errors are merged under a context
 * naming the row and column. Any descriptor known after that must match the row: rule settings
 * need an event type descriptor for that same event type, and rate settings need a FLOAT64 type.
 * One rules stack is reused across all rows and cleared for each row.
 */
package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class EventTypeConfigurationsValidator extends AbstractValidator {
    /**
     * Null when built with the one-argument constructor, and a null resolver turns off the
     * unresolved-name error below.
     */
    private RuleResolver ruleResolver;
    private ValidatorClassFactory validatorClassFactory;

    public EventTypeConfigurationsValidator(ValidatorClassFactory validatorClassFactory) {
        this.validatorClassFactory = validatorClassFactory;
    }

    public EventTypeConfigurationsValidator(ValidatorClassFactory validatorClassFactory, RuleResolver ruleResolver) {
        this.validatorClassFactory = validatorClassFactory;
        this.ruleResolver = ruleResolver;
    }

    public void validate(ValidationResults results, DataProvider dataProvider,List<EventTypeConfiguration> data, ValidationMessageReplacement replacement){
        // One stack serves both columns of every row; ValidationContext clones it, so each error
        // keeps the stack as it was when the error was reported.
        Deque<String> rulesStack = new ArrayDeque<String>();
        for(EventTypeConfiguration entry:data) {
            // Clearing per row keeps rule names from an earlier row out of this row's contexts.
            rulesStack.clear();
            String eventTypeName = entry.getEventTypeName();
            Settings eventRuleSettings = entry.getEventRuleSettings();
            Settings eventRateSettings = entry.getEventRateSettings();

            // Rule column: an unresolved name reports DEVDEGE0082, and the descriptor is checked
            // against this row's event type.
            validateNestedRuleSettings(results, dataProvider, replacement, rulesStack, eventTypeName, FieldNamesHelper.EVENT_RULE_NAME, ruleResolver, RuleResolver.ResolverType.RULE, eventRuleSettings,"DEVDEGE0082");
            // Rate column: an unresolved name reports DEVDEGE0088, and the descriptor must be
            // FLOAT64.
            validateNestedRuleSettings(results, dataProvider, replacement, rulesStack, eventTypeName, FieldNamesHelper.EVENT_RATE_NAME, ruleResolver, RuleResolver.ResolverType.RATE, eventRateSettings,"DEVDEGE0088");
        }
    }

    private void validateNestedRuleSettings(ValidationResults results, DataProvider dataProvider, ValidationMessageReplacement replacement, Deque<String> rulesStack, String eventTypeName, String columnName, RuleResolver resolver, RuleResolver.ResolverType resolverType, Settings nestedSettings,String messageId) {
        String nestedSettingsName = nestedSettings.getName();
        // An empty name means the column is not set, so nothing is checked; getName() must not
        // return null.
        if(nestedSettingsName.isEmpty()){
            return;
        }
        TypeDescriptor typeDescriptor = nestedSettings.getTypeDescriptor();
        // Without a descriptor the setting is only a name and is resolved first; with one,
        // resolution is skipped and only the type check runs.
        if(typeDescriptor == null) {
            Settings resolvedSettings = resolveRule(results, nestedSettings,
                    ruleResolver, resolverType, rulesStack);
            // Built before the null check, so one context carries either the unresolved-name error
            // or the merged nested errors.
            ValidationContext validationContext = new ValidationContext(resolvedSettings,
                    ValidationContext.Validation.EVENT_TYPE_CONFIGURATION_VALIDATION,
                    ValidationContext.ContextId.FIELD, FieldMarker.EVENT_TYPE_TABLE,
                    ValidationContext.ContextId.ROW, eventTypeName,
                    ValidationContext.ContextId.COL, columnName,
                    ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                    ValidationContext.ContextId.RULES_STACK, rulesStack
            );
            if (resolvedSettings == null) {
                // Without a resolver no error is added, and the type check is also skipped because
                // typeDescriptor stays null.
                if (ruleResolver != null) {
                    results.add(new EventsGeneratorValidationException(validationContext, Messages.getMessage(messageId,
                            nestedSettingsName, eventTypeName)));
                }
            } else {
                // From here on the resolved settings are checked, while messages still use the
                // name taken from the row.
                nestedSettings = resolvedSettings;
                typeDescriptor = nestedSettings.getTypeDescriptor();
                // Validate the resolved rule and attach its errors to this context
                ValidationResults temp = new ValidationResults();
                // Errors go to a separate ValidationResults so that mergeNestedRecursionErrors can
                // attach them to this row and column context.
                validateSettings(temp,  dataProvider, nestedSettings, ruleResolver, resolverType,
                        rulesStack,validatorClassFactory,replacement);
                mergeNestedRecursionErrors(results, temp, validationContext);
            }
        }
        if(typeDescriptor != null){
            if(resolverType.equals(RuleResolver.ResolverType.RULE)) {
                // Any descriptor that is not an EventTypeDescriptor yields null here and so fails
                // the check.
                EventType eventType = typeDescriptor instanceof EventTypeDescriptor ? ((EventTypeDescriptor) typeDescriptor).getEventType() : null;
                // For example, the row "a.Order" with a rule typed for "a.Payment" fails, and so
                // does a rule whose descriptor has no event type.
                if (eventType == null || !eventType.getFullyQualifiedName().equals(eventTypeName)) {
                    // The message casts to InternalTypeDescriptor to read the serialized type
                    // name, so descriptors reaching this point must be of that class.
                    results.add(new EventsGeneratorValidationException(
                            new ValidationContext(nestedSettings,
                                    ValidationContext.Validation.EVENT_TYPE_CONFIGURATION_VALIDATION,
                                    ValidationContext.ContextId.FIELD, FieldMarker.EVENT_TYPE_TABLE,
                                    ValidationContext.ContextId.ROW, eventTypeName,
                                    ValidationContext.ContextId.COL, columnName,
                                    ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                                    ValidationContext.ContextId.RULES_STACK, rulesStack
                            ), Messages.getMessage("DEVDEGE0083", ((InternalTypeDescriptor) typeDescriptor).getSerializedTypeName(), nestedSettingsName, eventTypeName))
                    );
                }
            } else {
                // A rate must have the kind FLOAT64; any other kind reports DEVDEGE0083 with
                // "float64" as the expected type.
                if ( typeDescriptor.kind()!=TypeDescriptor.Kind.FLOAT64 ) {
                    results.add(new EventsGeneratorValidationException(
                            new ValidationContext(nestedSettings,
                                    ValidationContext.Validation.EVENT_TYPE_CONFIGURATION_VALIDATION,
                                    ValidationContext.ContextId.FIELD, FieldMarker.EVENT_TYPE_TABLE,
                                    ValidationContext.ContextId.ROW, eventTypeName,
                                    ValidationContext.ContextId.COL, columnName,
                                    ValidationContext.ContextId.NESTED_SETTINGS, nestedSettings,
                                    ValidationContext.ContextId.RULES_STACK, rulesStack
                            ), Messages.getMessage("DEVDEGE0083",
                            ((InternalTypeDescriptor) typeDescriptor).getSerializedTypeName(), nestedSettingsName, "float64"))
                    );
                }
            }
        }
    }

}
