package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

import java.util.Deque;

/**
 * Subclasses implement validate. Callers go through doValidate, so this settings name is on the
 * rules stack while nested checks run.
 */
public abstract class Validator extends AbstractValidator{
	
	public abstract void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> descendingRulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement);

	/**
	 * Called by the outer validation tool. Additionally handles the rules stack.
	 * @param results
	 *            The specified {@link ValidationResults} object.
	 * @param settings
	 *            The settings to validate.
	 * @param ruleResolver
	 *            The {@link RuleResolver} instance which resolves the rule name that were used inside validated {@link Settings} object
	 * @param rulesStack
	 *            An {@link Deque} instance which stores names of the currently validated rules
	 * @param validatorClassFactory The ModelValidatorClassFactory stores association between RuleType and SettingsType and Validator
	 * @param replacement
	 *            The {@link ValidationMessageReplacement} instance which replaces the value for message parameters.
	 */
	public void doValidate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
		// push adds at the head, so contexts built during validate record the chain innermost
		// first.
		rulesStack.push(settings.getName());
		validate(results, dataProvider, settings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
		// Popping restores the stack, so sibling validations do not see this name.
		rulesStack.pop();
	}
}
