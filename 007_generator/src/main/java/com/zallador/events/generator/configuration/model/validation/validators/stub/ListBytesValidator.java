/*
 * Checks a list setting whose values are bytes strings. The array is checked as a whole, an empty
 * list is reported as an error and a one-element list as a warning, and then every element is
 * checked with its own context carrying its index. checkValue is the per-element step and is
 * protected, so a subclass can override it to change the element check while keeping the
 * list-level rules.
 */
package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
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

public class ListBytesValidator extends Validator
{
    public static final String VALUES_LIST = "values list";

    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement)
    {
        @SuppressWarnings("unchecked")
        ListSettings<String> listSettings = (ListSettings<String>) settings;

        String[] values = listSettings.getValue();

        // Index -1 marks this context as describing the whole list rather than one element.
        ValidationContext listContext = new ValidationContext(listSettings, ValidationContext.Validation.LIST_VALIDATION,
            ValidationContext.ContextId.FIELD, FieldMarker.LIST_VALUES, ValidationContext.ContextId.LIST, values,
            ValidationContext.ContextId.INDEX, -1, ValidationContext.ContextId.VALUE,
            values, ValidationContext.ContextId.RULES_STACK, rulesStack);

        // The whole-array check runs before the null guard, so a null array is still passed to it.
        checkInvalidObject(results, values, listContext, replacement);

        // A null array skips the size rules and the element loop.
        if (values != null)
        {
            String listValuesFieldName = replacement.replace(FieldMarker.LIST_VALUES, settings.getType(),
                settings.getSettingsType());

            // An empty array gives error DEVDEGE0054, and the loop below then does nothing.
            if (values.length == 0)
            {
                results.add(new EventsGeneratorValidationException(listContext,
                    Messages.getMessage("DEVDEGE0054", listValuesFieldName)));
            }

            // Exactly one value gives warning DEVDEGW0055, and that value is still checked in the
            // loop.
            if (values.length == 1)
            {
                results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, listContext,
                    Messages.getMessage("DEVDEGW0055", listValuesFieldName)));
            }

            for (int index = 0; index < values.length; index++)
            {
                String value = values[index];

                // listContext is rebuilt for each element with its index, so after the loop it
                // holds the context of the last element.
                listContext = new ValidationContext(listSettings, ValidationContext.Validation.LIST_VALIDATION,
                    ValidationContext.ContextId.FIELD, FieldMarker.LIST_VALUES, ValidationContext.ContextId.LIST, values,
                    ValidationContext.ContextId.INDEX, index, ValidationContext.ContextId.VALUE,
                    values, ValidationContext.ContextId.RULES_STACK, rulesStack);

                // Each element, null ones included, goes through both the invalid-object check and
                // checkValue.
                checkInvalidObject(results, value, listContext, replacement);
                checkValue(results, value, listContext, replacement);
            }
        }
    }

    /**
     * Checks one value of the list.
     */
    protected void checkValue(ValidationResults results, String value, ValidationContext context,
            ValidationMessageReplacement replacement)
    {
        // The element check here is checkBytes alone, with the element's context.
        checkBytes(results, value, context, replacement);
    }
}
