/*
 * Checks a trend setting's mean value, deviation and trend numbers, and records every problem in
 * the shared ValidationResults instead of throwing. Each field gets its own ValidationContext that
 * ties together the settings object, a field marker, the value and the rules stack. All three
 * fields first go through the inherited checkInvalidObject and checkNumber checks. Sign checks
 * then run only for a field that is non-null and whose checkNumber call returned true: a negative
 * deviation adds a result and a zero deviation a warning, a mean value at or below zero adds a
 * result, and a zero trend warns while a negative trend is an explicit error.
 */
package com.zallador.events.generator.configuration.model.validation.validators;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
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

public class TrendRateValidator extends Validator {

	public static final String DEVIATION = "deviation";
	public static final String TREND = "trend";
	public static final String MEAN_VALUE = "meanValue";

	/**
	 * Reports only through results and returns nothing. dataProvider, ruleResolver, resolverType
	 * and validatorClassFactory are not read in this method.
	 */
	@Override
	public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
			final RuleResolver ruleResolver, ResolverType resolverType, Deque<String> rulesStack,
			ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement) {

		// Any settings object that is not a TrendSettings throws ClassCastException here. Because
		// the type argument is unchecked, a non-XNumber field would fail at the getter assignments
		// below instead.
		@SuppressWarnings("unchecked")
		TrendSettings<XNumber> trendSettings = (TrendSettings<XNumber>) settings;

		XNumber meanValue = trendSettings.getMeanValue();
		XNumber deviation = trendSettings.getDeviation();
		XNumber trend = trendSettings.getTrend();

		// The three contexts share one rules stack, so each result added below points at its own
		// field and value.
		ValidationContext meanValueContext = new ValidationContext(trendSettings,
				Validation.TREND_VALIDATION,
				ContextId.FIELD, FieldMarker.TREND_MEAN_VALUE,
				ContextId.VALUE, meanValue,
				ContextId.RULES_STACK, rulesStack);
		ValidationContext deviationContext = new ValidationContext(trendSettings, Validation.TREND_VALIDATION,
				ContextId.FIELD, FieldMarker.TREND_DEVIATION,
				ContextId.VALUE, deviation,
				ContextId.RULES_STACK, rulesStack);
		ValidationContext trendContext = new ValidationContext(trendSettings, Validation.TREND_VALIDATION,
				ContextId.FIELD, FieldMarker.TREND,
				ContextId.VALUE, trend,
				ContextId.RULES_STACK, rulesStack);

		// All three invalid-object checks run before any number check, and a problem in one field
		// does not stop the checks on the others.
		checkInvalidObject(results, meanValue, meanValueContext, replacement);
		checkInvalidObject(results, deviation, deviationContext, replacement);
		checkInvalidObject(results, trend, trendContext, replacement);

		// These booleans gate the sign checks below, so a value that fails checkNumber gets no
		// further messages.
		boolean meanValueCheckSuccessful = checkNumber(results, meanValue, meanValueContext,
				replacement);
		boolean deviationCheckSuccessful = checkNumber(results, deviation, deviationContext, replacement);
		boolean trendCheckSuccessful = checkNumber(results, trend, trendContext, replacement);
		
		if (deviation != null && deviationCheckSuccessful) {
			double derivationValue = deviation.doubleValue();

			// The negative and zero tests are separate ifs but cannot both hold. -0.0 compares
			// equal to 0.0 and not below it, so it draws only the warning.
			if (derivationValue < 0) {
				results.add(new EventsGeneratorValidationException(deviationContext,
						Messages.getMessage("DEVDEGE0058",
								replacement.replace(FieldMarker.TREND_DEVIATION, settings.getType(),
										settings.getSettingsType()),
								derivationValue)));
			}
			if (derivationValue == 0.0) {
				results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, deviationContext,
						Messages.getMessage("DEVDEGW0059",
								replacement.replace(FieldMarker.TREND_DEVIATION, settings.getType(),
										settings.getSettingsType()))));
			}
		}

		// Unlike deviation, a mean value of exactly 0 counts as a problem: both 0 and -2.5 add the
		// DEVDEGE0060 result, which is built without an explicit severity.
		if (meanValue != null && meanValueCheckSuccessful) {
			double meanValueValue = meanValue.doubleValue();

			if (meanValueValue <= 0) {
				results.add(new EventsGeneratorValidationException(meanValueContext,
						Messages.getMessage("DEVDEGE0060",
								replacement.replace(FieldMarker.TREND_MEAN_VALUE, settings.getType(),
										settings.getSettingsType()),
								meanValue)));
			}

		}
		// The display name is resolved once and used by both messages. For example, a trend of 0
		// gives the DEVDEGW0059 warning, -0.1 gives the ERROR DEVDEGE0065 carrying the trend, and
		// 0.1 adds nothing.
		if (trend != null && trendCheckSuccessful) {
			double trendValue = trend.doubleValue();
			String trendFieldName = replacement.replace(FieldMarker.TREND, settings.getType(), settings.getSettingsType());

			if (trendValue == 0.0) {
				results.add(new EventsGeneratorValidationException(ValidationSeverity.WARNING, trendContext,
						Messages.getMessage("DEVDEGW0059", trendFieldName)));
			} else if (trendValue < 0) {
				results.add(new EventsGeneratorValidationException(ValidationSeverity.ERROR, trendContext,
						Messages.getMessage("DEVDEGE0065", trendFieldName, trend)));
			}
		}
	}
}
