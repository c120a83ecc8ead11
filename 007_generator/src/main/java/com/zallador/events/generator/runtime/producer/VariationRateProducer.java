/*
 * Variation producer for rates that keeps each draw inside a band around the mean. The deviation
 * is read as a percentage, and the band spans twice that percentage of the mean on either side. If
 * the band would fall below zero, the lower edge is lifted to LOWEST_EVENT_RATE and the upper edge
 * is set to mirror it around the mean.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.xnumber.XDouble;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.List;

public class VariationRateProducer extends VariationProducer<XNumber>
{
    private static final double LOWEST_EVENT_RATE = 0.10D;

    /** the lower limit where the results can go down */
    private XNumber lowerLimit;

    /** the upper limit where the results can go up */
    private XNumber upperLimit;

    public VariationRateProducer()
    { }

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        super.setSettings(settings, producers);

        // Reads back the settings the parent just stored, to derive the limits once rather than
        // per call.
        VariationSettings<XNumber> variationSettings = (VariationSettings<XNumber>) getSettings();
        double meanValue = variationSettings.getMeanValue().doubleValue();

        double deviation = variationSettings.getDeviation().doubleValue();
        // Example: mean 10 and deviation 20 give 2 * (10 * 20 / 100) = 4, so the band is 6 to 14.
        double doubleDeviation = 2 * ((meanValue * deviation) / 100);

        lowerLimit = XDouble.valueOf(meanValue - doubleDeviation);
        upperLimit = XDouble.valueOf(meanValue + doubleDeviation);

        // Example: mean 10 and deviation 60 give a half-width of 12 and a lower edge of -2, which
        // is replaced by 0.1 with an upper edge of 10 + 9.9 = 19.9.
        if (lowerLimit.isNegative())
        {
            //lowest event rate
            lowerLimit = XDouble.valueOf(LOWEST_EVENT_RATE);
            // recalculate the upper limit
            upperLimit = XDouble.valueOf(meanValue + (meanValue - lowerLimit.doubleValue()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X nextValue()
    {
        // The cast expects the parent to return a Double, which holds when the mean is of double
        // type. The value is then passed to range with the limits computed in setSettings.
        XNumber nextValue = XDouble.valueOf((Double) super.nextValue());
        return (X) Double.valueOf(nextValue.range(lowerLimit, upperLimit).doubleValue());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", limits=[").append(lowerLimit).append(", ").append(upperLimit).append("]}");
        return sb.toString();
    }
}
