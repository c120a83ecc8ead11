/*
 * Validates the fixed values of a list settings object. The whole array is checked once with index
 * -1, then its size is judged: an empty list is an error and a single value only a warning. Each
 * element is then checked separately, with its own index in the context.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.Validation;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class ListValidator extends Validator {

	/*
	 * Validate List settings
	 */
	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType,
			Deque<String> rulesStack,  ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
		// Unchecked cast; a settings object of another class fails with ClassCastException.
		ListSettings listSettings = (ListSettings)settings;
		
		// Validate list of fixed values
		Object[] values = listSettings.getValue();
		// Index -1 marks a finding about the list as a whole rather than about one element.
		ValidationContext valuesContext = new ValidationContext(listSettings, Validation.LIST_VALIDATION, 
				ContextId.FIELD, FieldMarker.LIST_VALUES, ContextId.LIST, values, 
				ContextId.INDEX, -1, ContextId.VALUE, values, ContextId.RULES_STACK, rulesStack);
		// Check if there is an error in the list field
		checkInvalidObject(results, values, valuesContext, replacement);
		
		// A null list skips the size and element checks; only the earlier checkInvalidObject call
		// sees it.
		if(values != null) {
			// Display name for the list field, used in both size messages.
			final String listName = replacement.replace(FieldMarker.LIST_VALUES, settings.getType(), settings.getSettingsType());
			// Check for empty list
			if(values.length == 0)
				results.add(new EventsGeneratorValidationException(valuesContext, 
						Messages.getMessage("DEVDEGE0054", listName)));
			// Check if the list contains only one value
			if(values.length == 1)
				results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, valuesContext, 
						Messages.getMessage("DEVDEGW0055", listName)));
			// Check each list element
			for(int i = 0; i < values.length; i++) {
				// For example, three values give element checks with indexes 0, 1 and 2 and no
				// size message; an empty array gives the error and no element checks.
				Object value = values[i];
				// A new context per element, so each finding carries its own index; the VALUE
				// entry still holds the whole array.
				valuesContext = new ValidationContext(listSettings, Validation.LIST_VALIDATION, 
						ContextId.FIELD, FieldMarker.LIST_VALUES, ContextId.LIST, values, 
						ContextId.INDEX, i, ContextId.VALUE, values, ContextId.RULES_STACK, rulesStack);
				checkInvalidObject(results, value, valuesContext, replacement);
			}
		}
	}

}
