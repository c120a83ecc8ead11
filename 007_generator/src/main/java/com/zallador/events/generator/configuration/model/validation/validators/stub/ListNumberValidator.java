package com.zallador.events.generator.configuration.model.validation.validators.stub;

import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

/**
 * Validates a list of numbers, booleans or times given as strings: the list as {@link ListBytesValidator} does,
 * each value as a number.
 */
public class ListNumberValidator extends ListBytesValidator
{
    @Override
    protected void checkValue(ValidationResults results, String value, ValidationContext context,
            ValidationMessageReplacement replacement)
    {
        checkNumber(results, XNumber.valueOf(value), context, replacement);
    }
}
