/*
 * Shared base for settings validators: it resolves named rule references to concrete settings and
 * asks a factory for the validator matching the resolved rule type and settings type.
 * validateSettings is the entry point; it calls resolveRule, then delegates while passing along
 * the same results, resolver, rule stack and replacement, so nested validations share them. The
 * field checks add localized errors to a ValidationResults and return whether the value passed.
 * They take the field name from the first element of the context's FIELD data, which must be a
 * FieldMarker. Each rule resolved from a reference is recorded in this instance's
 * insertion-ordered map.
 */
package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.SettingsStub;
import com.zallador.events.generator.configuration.model.validation.RuleResolver.ResolverType;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XType;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.json.api.impl.DateConverter;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractValidator {
	/**
	 * Maps rule name to resolved settings; a later resolution under the same name replaces the
	 * earlier entry.
	 */
	private Map<String, Settings> rules = new LinkedHashMap<>();

	/**
	 * Merge results from nested validations into main validation results.
	 * 
	 * @param results
	 *            main validation results
	 * @param settings
	 *            settings for which nested validation was invoked
	 * @param tempResults
	 *            nested validation results
	 * @param message
	 *            message describing validation context in which nested error
	 *            takes place
	 * @param validationContext
	 *            validation context for which error will be added
	 * @param replacement
	 */
	protected void mergeNestedValidationResults(ValidationResults results, Settings settings, ValidationResults tempResults, String message,
			ValidationContext validationContext, ValidationMessageReplacement replacement) {
		// Each nested problem is re-added against this settings, using the caller's validation and
		// a NESTED_CONTEXT wrapping the nested problem's own context. The severity is kept, but
		// the text is replaced by the caller's message.
		for (EventsGeneratorValidationException e : tempResults.getProblems()) {
			ValidationContext nestedValidationContext = new ValidationContext(settings, validationContext.getValidation(),
					ContextId.NESTED_CONTEXT, e.getContext());
			results.add(new EventsGeneratorValidationException(e.getValidationSeverity(), nestedValidationContext, message));
		}
	}

	/**
	 * A reference that cannot be resolved adds nothing to results, whether no resolver is given or
	 * the resolver returns null. Otherwise the factory's validator for the resolved rule type and
	 * settings type does the work, so the factory must supply one for every pair reached here.
	 */
	public void validateSettings(ValidationResults results, DataProvider dataProvider, Settings settings, RuleResolver ruleResolver,
			ResolverType resolverType, Deque<String> rulesStack, ValidatorClassFactory validatorClassFactory,
			ValidationMessageReplacement replacement) {


		Settings resolvedSettings = resolveRule(results, settings, ruleResolver, resolverType, rulesStack);
		if (resolvedSettings != null) {
			RuleType ruleType = resolvedSettings.getType();
			SettingsType settingsType = resolvedSettings.getSettingsType();
			Validator validator = validatorClassFactory.getValidator(ruleType, settingsType);
			validator.doValidate(results, dataProvider, resolvedSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
		}
	}

	/**
	 * Checks if object represents data existence. Returns error if object
	 * represents null or XNumber object represents null.
	 * 
	 * @param results
	 * @param value
	 * @param validationContext
	 * @param replacement
	 */
	protected void checkInvalidObject(ValidationResults results, Object value, ValidationContext validationContext,
			ValidationMessageReplacement replacement) {
		// Fails for a null value and also for an XNumber wrapper whose inner value is null; any
		// other non-null object passes.
		if ((value == null) || (value instanceof XNumber && ((XNumber) value).getValue() == null)) {
			Object[] context = validationContext.getContext(ContextId.FIELD);
			results.add(new EventsGeneratorValidationException(validationContext, Messages.getMessage("DEVDEGE0049",
					replacement.replace((FieldMarker) context[0], validationContext.getRuleType(), validationContext.getSettingsType()))));
		}
	}

	/**
	 * Validates if String represents a Number, and if whether its value is in
	 * range of the RuleType Data Type. Does nothing if String does not represent
	 * Number.
	 * 
	 * @param validationResults
	 * @param value
	 * @param validationContext
	 * @param replacement
	 * @return
	 */
	protected boolean checkNumber(ValidationResults validationResults, XNumber value, ValidationContext validationContext,
			ValidationMessageReplacement replacement) {
		// Passing no rule type means the context's rule type decides which range applies.
		return checkNumber(validationResults, value, validationContext, replacement, null);
	}

	protected boolean checkNumber(ValidationResults validationResults, XNumber value, ValidationContext validationContext,
			ValidationMessageReplacement replacement, RuleType ruleType) {
		// Only values given as strings are checked; a null value or an XNumber of another XType
		// passes without any message.
		if (value != null) {
			if (value.getXType().equals(XType.STRING)) {
				String numeric = (String) value.getValue();
				// An explicit rule type overrides the context's, letting a caller check a value
				// against a type other than the rule being validated.
				if (ruleType == null) {
					ruleType = validationContext.getRuleType();
				}
				SettingsType settingsType = validationContext.getSettingsType();
				FieldMarker field = (FieldMarker) validationContext.getContext(ContextId.FIELD)[0];
				switch (ruleType) {
				case INT32:
					try {
						// Parsing as long first separates out-of-range from malformed input:
						// "3000000000" parses as a long but exceeds Integer.MAX_VALUE and fails
						// here, while "12a" throws and fails in the catch; both report
						// DEVDEGE0075.
						if (Long.parseLong(numeric) < (long) Integer.MIN_VALUE || Long.parseLong(numeric) > (long) Integer.MAX_VALUE) {
							validationResults.add(new EventsGeneratorValidationException(validationContext,
									Messages.getMessage("DEVDEGE0075", replacement.replace(field, ruleType, settingsType))));
							return false;
						}
						Integer.parseInt(numeric);
						return true;
					} catch (NumberFormatException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0075", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
				case INT64:
					try {
						Long.parseLong(numeric);
						return true;
					} catch (NumberFormatException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0076", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
				case FLOAT32:
					try {
						// Accepts zero or a magnitude between Float.MIN_VALUE and Float.MAX_VALUE
						// inclusive. For example, "1e39" and "1e-46" are rejected and "1e-44" is
						// accepted. "NaN" fails every comparison but is not zero, so it is
						// rejected too.
						if (!(Double.parseDouble(numeric) >= -Float.MAX_VALUE && Double.parseDouble(numeric) <= -Float.MIN_VALUE)
								&& !(Double.parseDouble(numeric) >= Float.MIN_VALUE && Double.parseDouble(numeric) <= Float.MAX_VALUE)
								&& Double.parseDouble(numeric) != 0) {
							validationResults.add(new EventsGeneratorValidationException(validationContext,
									Messages.getMessage("DEVDEGE0077", replacement.replace(field, ruleType, settingsType))));
							return false;
						}
						Float.parseFloat(numeric);
						return true;
					} catch (NumberFormatException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0077", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
				// RATE is checked like FLOAT64: any string Double.parseDouble accepts passes,
				// including "NaN" and "Infinity", with no range test.
				case RATE:
				case FLOAT64:
					try {
						Double.parseDouble(numeric);
						return true;
					} catch (NumberFormatException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0078", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
				case BOOLEAN:
					try {
						// Matches "true" or "false" ignoring case; other text such as "yes" or "1"
						// is routed through the catch so it gets the DEVDEGE0079 message.
						if (!"true".equalsIgnoreCase(numeric) && !"false".equalsIgnoreCase(numeric)) {
							throw new NumberFormatException(numeric);
						}
						return true;
					} catch (NumberFormatException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0079", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
				case TIME:
					try {
						// Only IllegalArgumentException from DateConverter.toDate becomes a
						// message here; any other runtime exception it throws propagates to the
						// caller.
						DateConverter.toDate(numeric);
						return true;
					} catch (IllegalArgumentException e) {
						validationResults.add(new EventsGeneratorValidationException(validationContext,
								Messages.getMessage("DEVDEGE0074", replacement.replace(field, ruleType, settingsType))));
						return false;
					}
					
					
				}
			}
		}
		// Reached for null values, non-string values and rule types absent from the switch, all of
		// which count as valid.
		return true;
	}

	/**
	 * Matches whole pairs of hex digits in any case: "0aFF" matches, while "0aF" fails because of
	 * its odd digit count.
	 */
	private final static Pattern hexPattern = Pattern.compile("(\\p{XDigit}{2})*");

	/**
	 * Validates if String represents a bytes sequence. BLOB type consists of
	 * characters pairs that maps to hexadecimal number. Spaces within the String
	 * are ignored.
	 * 
	 * @param validationResults
	 * @param value
	 * @param validationContext
	 * @param replacement
	 * @return
	 */
	protected boolean checkBytes(ValidationResults validationResults, String value, ValidationContext validationContext,
			ValidationMessageReplacement replacement) {
		if (value != null) {
			RuleType ruleType = validationContext.getRuleType();
			SettingsType settingsType = validationContext.getSettingsType();
			FieldMarker field = (FieldMarker) validationContext.getContext(ContextId.FIELD)[0];
			// Only plain spaces are dropped before matching, so "0a ff" becomes "0aff" and passes,
			// whereas a tab or line break still makes it fail.
			value = value.replaceAll(" ", "");

			Matcher matcher = hexPattern.matcher(value);
			if (!matcher.matches()) {
				validationResults.add(new EventsGeneratorValidationException(validationContext,
						Messages.getMessage("DEVDEGE0080", replacement.replace(field, ruleType, settingsType))));
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates if String represents a Duration, which is a String representing a
	 * time-based duration.
	 * 
	 * @param validationResults
	 * @param value
	 * @param validationContext
	 * @param replacement
	 * @return
	 */
	protected boolean checkDuration(ValidationResults validationResults, XNumber value, ValidationContext validationContext,
			ValidationMessageReplacement replacement) {
		if (value != null) {
			if (value.getXType().equals(XType.STRING)) {
				String numeric = (String) value.getValue();
				RuleType ruleType = validationContext.getRuleType();
				SettingsType settingsType = validationContext.getSettingsType();
				FieldMarker field = (FieldMarker) validationContext.getContext(ContextId.FIELD)[0];

				try {
					// Duration.parse takes ISO-8601 forms such as "PT15M". toMillis then throws
					// ArithmeticException when the millisecond count overflows a long, which is
					// reported like a parse error.
					Duration duration = Duration.parse(numeric);
					duration.toMillis();

					return true;
				} catch (DateTimeParseException | ArithmeticException e) {
					validationResults.add(new EventsGeneratorValidationException(validationContext,
							Messages.getMessage("DEVDEGE0073", replacement.replace(field, ruleType, settingsType))));
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Validates if String represents a Time or Date. Does nothing if String does
	 * not represent Date.
	 *
	 * @param validationResults
	 * @param value
	 * @param validationContext
	 * @param replacement
	 * @return
	 */
	protected boolean checkDate(ValidationResults validationResults, XNumber value, ValidationContext validationContext,
			ValidationMessageReplacement replacement) {
		if (value != null) {
			if (value.getXType().equals(XType.STRING)) {
				String numeric = (String) value.getValue();
				RuleType ruleType = validationContext.getRuleType();
				SettingsType settingsType = validationContext.getSettingsType();
				FieldMarker field = (FieldMarker) validationContext.getContext(ContextId.FIELD)[0];

				try {
					Date date = DateConverter.toDate(numeric);
					// A null date fails the check without adding any message, whereas a thrown
					// exception of any type adds DEVDEGE0074.
					if (date == null) {
						return false;
					}
					return true;
				} catch (Exception e) {
					validationResults.add(new EventsGeneratorValidationException(validationContext,
							Messages.getMessage("DEVDEGE0074", replacement.replace(field, ruleType, settingsType))));
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Non-stub settings are returned unchanged. A SettingsStub is looked up by its name through
	 * the resolver with the given resolver type, and the result is null when there is no resolver
	 * or the resolver finds nothing.
	 */
	public Settings resolveRule(ValidationResults results, Settings settings, RuleResolver ruleResolver, ResolverType resolverType,
			Deque<String> rulesStack) {

		Settings resolvedSettings = settings;

		if (resolvedSettings instanceof SettingsStub) {

			if (ruleResolver == null) {
				return null;
			}
			SettingsStub ruleNameSettings = (SettingsStub) settings;
			String ruleName = ruleNameSettings.getName();
			resolvedSettings = ruleResolver.getSettings(ruleName, resolverType);
			if (resolvedSettings != null) {
				// Only successful lookups are recorded.
				rules.put(ruleName, resolvedSettings);
			}

		}
		return resolvedSettings;
	}

	/**
	 * Method checks if there are errors in temp errors cause by recursive rules,
	 * ignores other errors
	 * 
	 * @param results
	 * @param temp
	 *            errors to check
	 * @param validationContext
	 */
	protected void mergeNestedRecursionErrors(ValidationResults results, ValidationResults temp, ValidationContext validationContext) {
		// Only problems whose context carries RECURSION data are copied, re-attached to the
		// caller's context with their original message text. The two-argument constructor is used,
		// so the nested severity is not passed on.
		for (EventsGeneratorValidationException error : temp.getProblems()) {
			if (error.getContext().hasContextData(ContextId.RECURSION)) {
				results.add(new EventsGeneratorValidationException(validationContext, error.getMessage()));
			}
		}
	}
}
