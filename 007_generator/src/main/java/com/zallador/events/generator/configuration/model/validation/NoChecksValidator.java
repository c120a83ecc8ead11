/*
 * Validator with an empty validate body, so running it through doValidate only pushes and pops the
 * rule name and adds no results.
 */
package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

import java.util.Deque;

public class NoChecksValidator extends Validator {

	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> descendingRulesStack,
                         ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {
	}

}
