/*
 * Walks the rule-or-constant elements of a list-any settings object and validates each element's
 * nested settings. A reference whose name is already on the rules stack is reported as recursion
 * and ends the walk. Other elements are resolved through resolveRule. Resolved ones are validated
 * recursively into a separate result set, whose recursion errors are merged back under this list's
 * context. Unresolved ones are reported as errors.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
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

public class ListAnyValidator extends Validator {
	
	/*
	 * Validate ListAny settings
	 */
	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType,
			Deque<String> rulesStack,  ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
		// Validating list of rules
		ListSettings listAnySettings = (ListSettings)settings;
		// Precondition: getValue must return a non-null RuleOrConstant array; an empty array adds
		// nothing.
		RuleOrConstant[] values = (RuleOrConstant[]) listAnySettings.getValue();
		Settings nestedSettings;
		RuleOrConstant ruleOrConstant;
		for(int i = 0; i < values.length; i++) {
			ruleOrConstant = values[i];
			nestedSettings = ruleOrConstant.getSettings();
			String settingsName = nestedSettings.getName();
			// If the element is a reference already present in the current rules stack,
			// report the recursion and stop, otherwise continue.
			if(ruleOrConstant.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE &&
					rulesStack.contains(settingsName)) {
				// Pushing the repeated name shows the closed cycle in the message and context. For
				// example, with A and B on the stack and an element referencing A, A appears again
				// on top; the pop restores the shared stack for the caller.
				rulesStack.push(settingsName);
				results.add(new EventsGeneratorValidationException(
					new ValidationContext(listAnySettings, Validation.LIST_ANY_REF_VALIDATION, 
						ContextId.RECURSION, null, ContextId.FIELD, FieldMarker.REFERENCE, 
						ContextId.LIST, values, ContextId.INDEX, Integer.valueOf(i), ContextId.VALUE, settingsName, 
						ContextId.NESTED_SETTINGS, nestedSettings, ContextId.RULES_STACK, rulesStack),
					Messages.getMessage("DEVDEGE0046", settingsName, listAnySettings.getName(), rulesStack)
				));
				rulesStack.pop();
				// Returning stops the loop, so elements after the first recursive reference are
				// not checked.
				return;
			}
			
			// Resolve the settings for current element
			Settings keySettings = resolveRule(results, nestedSettings, ruleResolver, resolverType, rulesStack);
			// A null from resolveRule means the element could not be resolved; the else branch
			// reports it and the loop goes on.
			if(keySettings != null) {
				// Validate the nested settings and merge their recursion errors.
				ValidationResults temp = new ValidationResults();
				// Nested findings are collected in temp instead of results. They reach results
				// only through mergeNestedRecursionErrors, which receives them with a context
				// naming this list, the element index and the nested settings.
				validateSettings(temp, dataProvider, nestedSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
				final ValidationContext context = new ValidationContext(listAnySettings, Validation.LIST_ANY_REF_VALIDATION, 
						ContextId.RECURSION, null, ContextId.FIELD, FieldMarker.REFERENCE, 
						ContextId.LIST, values, ContextId.INDEX, i, ContextId.VALUE, settingsName, 
						ContextId.NESTED_SETTINGS, nestedSettings, ContextId.RULES_STACK, rulesStack);
				mergeNestedRecursionErrors(results, temp, context);
			}
			else {
				results.add(new EventsGeneratorValidationException(
						new ValidationContext(listAnySettings, Validation.RESOLVE_RULE_VALIDATION,
								ContextId.FIELD, FieldMarker.LIST_VALUES,
								ContextId.NESTED_SETTINGS, nestedSettings,
								ContextId.RULES_STACK, rulesStack),
								Messages.getMessage("DEVDEGE0068", nestedSettings.getName(), listAnySettings.getName()))
				);
			}
		}
	}

	
}
