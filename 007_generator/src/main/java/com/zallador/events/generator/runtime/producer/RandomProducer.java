/*
 * Returns a random number between the configured lower and upper bounds on each call. It keeps no
 * state between calls and registers for no lifecycle notifications.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.List;

public class RandomProducer<T extends XNumber> extends AbstractValueProducer
{
    private T lower;
    private T upper;

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        super.setSettings(settings, producers, false, false);
        RandomSettings<T> randomSettings = (RandomSettings<T>) settings;

        this.lower = randomSettings.getLower();
        this.upper = randomSettings.getUpper();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <X> X nextValue()
    {
        // The draw is converted to the lower bound's type, so that bound decides the result's
        // type. The plain numeric value is returned, not the wrapper.
        return (X) XNumber.srandom(lower, upper).convertTo(lower.getXType()).getNumericValue();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", ").append(lower).append(", ").append(upper);
        sb.append('}');
        return sb.toString();
    }

}
