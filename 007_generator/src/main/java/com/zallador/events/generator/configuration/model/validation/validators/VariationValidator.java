/*
 * Checks a variation setting's deviation for sign and records problems in the shared
 * ValidationResults. The mean value only goes through the inherited checkInvalidObject and
 * checkNumber checks and gets no sign check. Before its sign is tested, the deviation is reparsed
 * against the settings type and checked with XNumber's own isNegative and isZero, not through a
 * double. Each sign result carries a freshly built context holding the reparsed value.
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

public class VariationValidator extends Validator {

	public static final String DEVIATION = "deviation";
	public static final String MEAN_VALUE = "meanValue";

	/**
	 * The suppression covers the whole method, including the generic cast below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver,
			ResolverType resolverType, Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory,
			ValidationMessageReplacement replacement) {
		
		// Throws ClassCastException if settings is not a VariationSettings.
		VariationSettings<XNumber> variationSettings = (VariationSettings<XNumber>) settings;

		XNumber meanValue = variationSettings.getMeanValue();
		XNumber deviation = variationSettings.getDeviation();

		// These contexts reference settings, which is the same object as variationSettings.
		ValidationContext meanValueContext = new ValidationContext(settings,
				Validation.VARIATION_VALIDATION,
				ContextId.FIELD, FieldMarker.VARIATION_MEAN_VALUE,
				ContextId.VALUE, meanValue,
				ContextId.RULES_STACK, rulesStack);
		ValidationContext deviationContext = new ValidationContext(settings,
				Validation.VARIATION_VALIDATION,
				ContextId.FIELD, FieldMarker.VARIATION_DEVIATION,
				ContextId.VALUE, deviation,
				ContextId.RULES_STACK, rulesStack);

		checkInvalidObject(results, meanValue, meanValueContext, replacement);
		checkInvalidObject(results, deviation, deviationContext, replacement);

		// The mean value's checkNumber result is discarded, so no later step depends on it.
		checkNumber(results, meanValue, meanValueContext, replacement);
		boolean deviationCheckSuccessful = checkNumber(results, deviation, deviationContext, replacement);

		// The null test below applies to what parse returns, while deviationCheckSuccessful still
		// reflects the value before parsing.
		deviation = XNumber.parse(deviation, settings.getType());
		if (deviation != null && deviationCheckSuccessful) {
			if (deviation.isNegative()) {
				// A new context is built here instead of reusing deviationContext, so the recorded
				// VALUE is the parsed deviation.
				results.add(new EventsGeneratorValidationException(new ValidationContext(variationSettings,
						Validation.VARIATION_VALIDATION,
						ContextId.FIELD, FieldMarker.VARIATION_DEVIATION,
						ContextId.VALUE, deviation, ContextId.RULES_STACK, rulesStack),
						Messages.getMessage("DEVDEGE0058",
								replacement.replace(FieldMarker.VARIATION_DEVIATION, settings.getType(),
										settings.getSettingsType()),
								deviation)));
			}
			// This is tested independently of isNegative, so each check that holds adds its own
			// result.
			if (deviation.isZero()) {
				results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING,
						new ValidationContext(variationSettings, Validation.VARIATION_VALIDATION,
								ContextId.FIELD, FieldMarker.VARIATION_DEVIATION, ContextId.VALUE, deviation,
								ContextId.RULES_STACK, rulesStack),
						Messages.getMessage("DEVDEGW0059",
								replacement.replace(FieldMarker.VARIATION_DEVIATION, settings.getType(),
										settings.getSettingsType()))));
			}
		}
	}

}
