/*
 * Checks an increment setting over time values, with lower and upper checked as dates and delta as
 * a duration. Where those checks pass, it compares the sign of delta with the order of the bounds
 * and examines how large delta is. It also warns when one step from lower already passes upper.
 * The booleans returned by checkDate and checkDuration gate every later comparison, so values that
 * failed their format checks are never compared. Contradictions between direction and order are
 * errors; equal bounds, a zero delta and an overshooting step are warnings.
 */
package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XDouble;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.time.Duration;
import java.util.Deque;

public class IncrementTimeValidator extends Validator
{
    public static final String UPPER = "upper";

    public static final String LOWER = "lower";

    public static final String DELTA = "delta";

    @SuppressWarnings("unchecked")
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement)
    {
        // An unchecked cast, so settings must be an IncrementSettings; its bounds and delta are
        // read as XNumber.
        IncrementSettings<XNumber> incrementSettings = (IncrementSettings<XNumber>) settings;

        XNumber lower = incrementSettings.getLower();
        XNumber upper = incrementSettings.getUpper();
        XNumber delta = incrementSettings.getDelta();

        // A separate context is built for each field so that each problem points at the field it
        // concerns.
        ValidationContext lowerContext = new ValidationContext(incrementSettings,
            ValidationContext.Validation.INCREMENT_VALIDATION, ValidationContext.ContextId.FIELD,
            FieldMarker.INCREMENT_LOWER, ValidationContext.ContextId.VALUE, lower,
            ValidationContext.ContextId.RULES_STACK, rulesStack);

        ValidationContext upperContext = new ValidationContext(incrementSettings,
            ValidationContext.Validation.INCREMENT_VALIDATION, ValidationContext.ContextId.FIELD,
            FieldMarker.INCREMENT_UPPER, ValidationContext.ContextId.VALUE, upper,
            ValidationContext.ContextId.RULES_STACK, rulesStack);

        ValidationContext deltaContext = new ValidationContext(incrementSettings,
            ValidationContext.Validation.INCREMENT_VALIDATION, ValidationContext.ContextId.FIELD,
            FieldMarker.INCREMENT_DELTA, ValidationContext.ContextId.VALUE, delta,
            ValidationContext.ContextId.RULES_STACK, rulesStack);

        // The invalid-object checks run on all three values but their outcome gates nothing; only
        // the booleans below do.
        checkInvalidObject(results, lower, lowerContext, replacement);
        checkInvalidObject(results, upper, upperContext, replacement);
        checkInvalidObject(results, delta, deltaContext, replacement);

        boolean lowerCheckSuccessful = checkDate(results, lower, lowerContext, replacement);
        boolean upperCheckSuccessful = checkDate(results, upper, upperContext, replacement);
        boolean deltaCheckSuccessful = checkDuration(results, delta, deltaContext, replacement);

        // Direction checks need both bounds present and valid; the display names come from the
        // replacement so messages use the names for this setting type.
        if (lower != null && upper != null && lowerCheckSuccessful && upperCheckSuccessful)
        {
            String lowerFieldName = replacement.replace(FieldMarker.INCREMENT_LOWER, settings.getType(),
                settings.getSettingsType());
            String upperFieldName = replacement.replace(FieldMarker.INCREMENT_UPPER, settings.getType(),
                settings.getSettingsType());

            // There are three cases: lower below upper with a negative delta gives error
            // DEVDEGE0050, lower above upper with a positive delta gives error DEVDEGE0051, and
            // equal bounds give warning DEVDEGW0053 whatever delta is.
            if (lower.isLess(upper))
            {
                // lower < upper
                if (delta != null && deltaCheckSuccessful && delta.isNegative())
                {

                    String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                        settings.getSettingsType());

                    results.add(
                        new EventsGeneratorValidationException(deltaContext,
                            Messages.getMessage("DEVDEGE0050", deltaFieldName, delta.toString(),
                                lowerFieldName + " < " + upperFieldName)));
                }
            }
            else if (lower.isGreater(upper))
            {
                // lower > upper

                if (delta != null && deltaCheckSuccessful && delta.isPositive())
                {
                    // This branch builds a fresh context with the same contents as deltaContext.
                    String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                        settings.getSettingsType());

                    results.add(new EventsGeneratorValidationException(
                        new ValidationContext(incrementSettings, ValidationContext.Validation.INCREMENT_VALIDATION,
                            ValidationContext.ContextId.FIELD, FieldMarker.INCREMENT_DELTA,
                            ValidationContext.ContextId.VALUE, delta, ValidationContext.ContextId.RULES_STACK,
                            rulesStack),
                        Messages.getMessage("DEVDEGE0051", deltaFieldName, delta.toString(),
                            lowerFieldName + " > " + upperFieldName)));
                }
            }
            else if (lower.isEqual(upper))
            {
                // lower == upper
                results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, new ValidationContext(incrementSettings, ValidationContext.Validation.INCREMENT_VALIDATION,
                        ValidationContext.ContextId.FIELD, FieldMarker.INCREMENT_LOWER,
                        ValidationContext.ContextId.VALUE, lower, ValidationContext.ContextId.RULES_STACK,
                        rulesStack),
                    Messages.getMessage("DEVDEGW0053", lowerFieldName, upperFieldName, lower.toString())));
            }
        }

        // Magnitude checks need a present and valid delta, and the outcome of the bound checks
        // does not matter here.
        if (delta != null && deltaCheckSuccessful)
        {
            // A string delta is parsed as an ISO-8601 duration, and its absolute length in
            // nanoseconds is compared; for example "PT0.0005S" gives 500,000, which is non-zero
            // and below 1,000,000, so error DEVDEGE0093 results.
            if (delta instanceof XString)
            {
                try
                {
                    // Duration.toNanos throws ArithmeticException when the length does not fit in
                    // a long, which the catch below handles.
                    XDouble deltaDoubleValue = (XDouble) XDouble
                        .valueOf(Duration.parse((CharSequence) ((XString) delta).getValue()).abs().toNanos());

                    // 1,000,000 nanoseconds is one millisecond, so any non-zero step shorter than
                    // that is an error.
                    if (deltaDoubleValue.isLess(1_000_000) && !deltaDoubleValue.isZero())
                    {
                        String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                            settings.getSettingsType());

                        results.add(
                            new EventsGeneratorValidationException(deltaContext,
                                Messages.getMessage("DEVDEGE0093", deltaFieldName, ((XString) delta).getValue())));
                    }
                    else if (deltaDoubleValue.isZero())
                    {
                        // A zero-length duration such as "PT0S" gives warning DEVDEGW0059 instead
                        // of an error.
                        String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                            settings.getSettingsType());

                        results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, deltaContext,
                            Messages.getMessage("DEVDEGW0059", deltaFieldName)));
                    }
                }
                catch (ArithmeticException e)
                {
                    // The duration is too large to be expressed in nanoseconds; only the zero check applies.
                    if (delta.isZero())
                    {
                        // Here the zero test uses the XNumber delta itself, because the nanosecond
                        // value could not be computed.
                        String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                            settings.getSettingsType());

                        results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, deltaContext,
                            Messages.getMessage("DEVDEGW0059", deltaFieldName)));
                    }
                }
            }
            else if (delta.isZero())
            {
                // Non-string deltas get only the zero warning, with no millisecond floor.
                String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                    settings.getSettingsType());

                results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, deltaContext,
                    Messages.getMessage("DEVDEGW0059", deltaFieldName)));
            }
        }

        // The overshoot check needs all three values present and valid.
        if (lower != null && upper != null && delta != null && lowerCheckSuccessful && upperCheckSuccessful
            && deltaCheckSuccessful)
        {
            // For example, lower 10, upper 15 and delta 10 give 20, which is above 15, so warning
            // DEVDEGW0052 follows; lower 10, upper 5 and delta -10 give 0, below 5, and warn too.
            // Equal bounds with any non-zero delta also warn here.
            if (!lower.isGreater(upper) && delta.isPositive() && lower.add(delta).isGreater(upper)
                || (!upper.isGreater(lower) && delta.isNegative() && lower.add(delta).isLess(upper)))
            {
                String lowerFieldName = replacement.replace(FieldMarker.INCREMENT_LOWER, settings.getType(),
                    settings.getSettingsType());
                String upperFieldName = replacement.replace(FieldMarker.INCREMENT_UPPER, settings.getType(),
                    settings.getSettingsType());
                String deltaFieldName = replacement.replace(FieldMarker.INCREMENT_DELTA, settings.getType(),
                    settings.getSettingsType());

                results.add(new EventsGeneratorValidationException(EventsGeneratorValidationException.ValidationSeverity.WARNING, deltaContext,
                    Messages.getMessage("DEVDEGW0052", deltaFieldName, delta.toString(), lowerFieldName,
                        upperFieldName)));
            }
        }
    }
}
