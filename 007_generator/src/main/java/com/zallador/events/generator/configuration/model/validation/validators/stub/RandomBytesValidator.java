/*
 * Validates random-bytes settings by checking their length. It builds one validation context for
 * the length field, then runs the generic invalid-object check and an INT32 number check. Finally
 * it reports a message when the length, parsed as INT32, is zero or negative. Every problem is
 * added to the results rather than thrown, so validation continues after each one.
 */
package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.RuleResolver;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;
import com.zallador.events.generator.messages.Messages;

import java.util.Deque;

public class RandomBytesValidator extends Validator
{
    @Override
    public void validate(ValidationResults results, DataProvider dataProvider, Settings settings,
            RuleResolver ruleResolver, RuleResolver.ResolverType resolverType, Deque<String> rulesStack,
            ValidatorClassFactory validatorClassFactory, ValidationMessageReplacement replacement)
    {
        @SuppressWarnings("unchecked")
        RandomBytesSettings<XNumber> randomBytesSettings = (RandomBytesSettings<XNumber>) settings;

        XNumber length = randomBytesSettings.getLength();

        // The same context goes to every check and message, so each reported problem points at the
        // random length field, its value and the current rules stack.
        ValidationContext lengthContext = new ValidationContext(randomBytesSettings,
            ValidationContext.Validation.RANDOM_VALIDATION, ValidationContext.ContextId.FIELD,
            FieldMarker.RANDOM_LENGTH, ValidationContext.ContextId.VALUE, length,
            ValidationContext.ContextId.RULES_STACK, rulesStack);

        checkInvalidObject(results, length, lengthContext, replacement);

        // The result is kept so that the sign check below runs only when the length passed the
        // INT32 check.
        boolean lengthCheckSuccessful = checkNumber(results, length, lengthContext, replacement, RuleType.INT32);

        // The parsed value may be null, and the condition below tests for that before calling any
        // method on it.
        length = XNumber.parse(length, RuleType.INT32);

        // Example: a length of 0 or -5 that passed the INT32 check adds message DEVDEGE0061, while
        // 16 adds nothing.
        if (length != null && lengthCheckSuccessful && (length.isNegative() || length.isZero()))
        {
            // The field name is resolved through the replacement for this rule type and settings
            // kind before it goes into the message.
            String lengthFieldName = replacement.replace(FieldMarker.RANDOM_LENGTH, settings.getType(),
                settings.getSettingsType());

            results.add(new EventsGeneratorValidationException(lengthContext,
                Messages.getMessage("DEVDEGE0061", lengthFieldName, length.toString())));
        }
    }
}
