/*
 * Checks a variation setting's mean value and deviation and appends any problems to the shared
 * ValidationResults. A context is built per field, and both fields pass through the inherited
 * checkInvalidObject and checkNumber checks. The sign checks then run only on values that are
 * non-null and passed checkNumber: a deviation below zero adds a result and a zero deviation a
 * warning, while a mean value at or below zero adds a result.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.RuleResolver.ResolverType;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.Validation;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class VariationRateValidator extends Validator {

	public static final String DEVIATION = "deviation";
	public static final String MEAN_VALUE = "meanValue";

	/**
	 * The method's only output is what it adds to results. The resolver, data provider and class
	 * factory parameters are not read here.
	 */
	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver,
			ResolverType resolverType, Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory,
			ValidationMessageReplacement replacement) {

		// Throws ClassCastException if settings is not a VariationSettings.
		@SuppressWarnings("unchecked")
		VariationSettings<XNumber> variationSettings = (VariationSettings<XNumber>) settings;

		XNumber meanValue = variationSettings.getMeanValue();
		XNumber deviation = variationSettings.getDeviation();

		ValidationContext meanValueContext = new ValidationContext(variationSettings,
				Validation.VARIATION_VALIDATION,
				ContextId.FIELD, FieldMarker.VARIATION_MEAN_VALUE,
				ContextId.VALUE, meanValue,
				ContextId.RULES_STACK, rulesStack);
		ValidationContext deviationContext = new ValidationContext(variationSettings,
				Validation.VARIATION_VALIDATION,
				ContextId.FIELD, FieldMarker.VARIATION_DEVIATION,
				ContextId.VALUE, deviation,
				ContextId.RULES_STACK, rulesStack);

		// Both invalid-object checks run first, then both number checks, so results from one field
		// never hide those of the other.
		checkInvalidObject(results, meanValue, meanValueContext, replacement);
		checkInvalidObject(results, deviation, deviationContext, replacement);

		boolean meanValueCheckSuccessful = checkNumber(results, meanValue, meanValueContext,
				replacement);
		boolean deviationCheckSuccessful = checkNumber(results, deviation, deviationContext, replacement);

		// Sign checks are skipped for a null deviation or one that failed checkNumber. The field's
		// display name is resolved once and shared by both messages.
		if (deviation != null && deviationCheckSuccessful) {
			double deviationValue = deviation.doubleValue();
			String deviationFieldName = replacement.replace(FieldMarker.VARIATION_DEVIATION, settings.getType(), settings.getSettingsType());
			
			// For example, a deviation of 3 adds nothing, -1 adds the DEVDEGE0058 result carrying
			// -1.0, and 0 adds only the DEVDEGW0059 warning. -0.0 equals 0.0 and is not below it,
			// so it also draws only the warning.
			if (deviationValue < 0) {
				results.add(new EventsGeneratorValidationException(deviationContext,
						Messages.getMessage("DEVDEGE0058",
								deviationFieldName,
								deviationValue)));
			}
			if (deviationValue == 0.0) {
				results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, deviationContext,
						Messages.getMessage("DEVDEGW0059",
								deviationFieldName)));
			}
		}

		// Zero is rejected here, not merely warned about, because the test is <= 0. The message
		// receives the double, so a mean of 0 is reported as 0.0.
		if (meanValue != null && meanValueCheckSuccessful) {
			double meanValueValue = meanValue.doubleValue();
			String meanValueFieldName = replacement.replace(FieldMarker.VARIATION_MEAN_VALUE, settings.getType(), settings.getSettingsType());

			if (meanValueValue <= 0) {
				results.add(new EventsGeneratorValidationException(meanValueContext,
						Messages.getMessage("DEVDEGE0060", meanValueFieldName, meanValueValue)));
			}

		}
	}

}
