/*
 * Returns the configured mean plus a Gaussian-scaled deviation on each call, converted back to the
 * mean's numeric type. It keeps no state between calls and registers for no lifecycle
 * notifications.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.List;

public class VariationProducer<T extends XNumber> extends AbstractValueProducer
{
    private T meanValue;

    private XNumber deviation;

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        super.setSettings(settings, producers, false, false);
        VariationSettings<T> variationSettings = (VariationSettings<T>) settings;

        this.meanValue = variationSettings.getMeanValue();
        this.deviation = variationSettings.getDeviation();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <X> X nextValue()
    {
        // Each call makes a fresh nextGaussian draw. With mean 50 and deviation 5, a draw of 1.2
        // gives 56. No bounds are applied here.
        return (X) meanValue.add(deviation.mul(XNumber.nextGaussian()))
        		            .convertTo(meanValue.getXType())
        		            .getNumericValue();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", ").append(meanValue).append(", ").append(deviation);
        sb.append('}');
        return sb.toString();
    }
}
