/*
 * Produces values that climb by a fixed trend step per event around a mean, with Gaussian noise
 * added. currentAddValue is the accumulated offset for the current event, and nextAddValue is the
 * one prepared for the next. Each event notification promotes the prepared offset, drops back to
 * zero when the headroom to the type's maximum is less than one trend step, then prepares the next
 * offset by adding trend. notifyStartOfSequence must run before the first event, because it is the
 * first place nextAddValue is set.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.xnumber.XDouble;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.Date;
import java.util.List;

public class TrendProducer<T extends XNumber> extends AbstractValueProducer
{
    private T meanValue;

    private XNumber deviation;

    private T trend;

    private T currentAddValue;

    private T nextAddValue;

    private XNumber maxValue;

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        super.setSettings(settings, producers, true, true);

        TrendSettings<XDouble> trendSettings = (TrendSettings<XDouble>) settings;
        this.meanValue = (T)trendSettings.getMeanValue();
        this.deviation = trendSettings.getDeviation();
        this.trend = (T)trendSettings.getTrend();

        // The largest value of the mean's type is the ceiling the accumulated offset must stay
        // under.
        maxValue = meanValue.maxValue();
        // Starts the offset at zero in the mean's type, so the first sequence reset has a value to
        // call zero() on.
        currentAddValue = (T)meanValue.zero();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <X> X nextValue()
    {
        // Combines the current offset with trend, mean and deviation times a Gaussian draw, then
        // converts the result back to the mean's type.
        return (X) currentAddValue.add(trend,
        		                   meanValue,
        		                   deviation.mul(XNumber.nextGaussian()))
        		          .convertTo(meanValue.getXType())
        		          .getValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void notifyStartOfEventCreation(Date eventCreationTime)
    {
        currentAddValue = nextAddValue;

        // check if the max. value is reached, then start a new sequence do not go over it.
        XNumber checkValue = maxValue.sub(currentAddValue);
        // Example: if maxValue is 127 and trend is 10, an offset of 120 leaves 7, which is less
        // than 10, so the offset resets to 0 and the next one becomes 10.
        if (checkValue.isLess(trend))
        {
            notifyStartOfSequence();
        }

        nextAddValue = (T)currentAddValue.add(trend);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void notifyStartOfSequence()
    {
        // Both offsets start again from zero; the caller adds trend to build the following offset.
        currentAddValue = (T)currentAddValue.zero();
        nextAddValue = currentAddValue;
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
