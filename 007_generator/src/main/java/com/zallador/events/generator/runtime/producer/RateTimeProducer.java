/*
 * Turns a rate producer into a stream of event timestamps. A sequence start fixes the first
 * timestamp. Each event notification then publishes the pending timestamp as the current result,
 * draws a rate, and moves the pending timestamp forward. nextValue only returns the current
 * result, so notifyStartOfSequence must come before the first event.
 */
package com.zallador.events.generator.runtime.producer;

import java.util.Date;

public class RateTimeProducer extends AbstractTimeProducer
{
    private ValueProducer valueProducer;

    private long nextDate;

    private Date currentResult;

    public RateTimeProducer(ValueProducer producer)
    {
        // notified on start of sequence and on event creation
        super.setSettings(producer.getSettings(), true, true);
        // The wrapped producer supplies the rate in events per second and is read again on every
        // event.
        this.valueProducer = producer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T nextValue()
    {
        return (T) currentResult;
    }

    @Override
    public void notifyStartOfEventCreation()
    {
        // The timestamp computed by the previous event becomes this event's result before the next
        // one is derived.
        currentResult = new Date(nextDate);

        // The absolute value keeps time moving forward for a negative rate. For example, a rate of
        // 4 advances nextDate by 250 ms, and a rate of 3 by 333 ms because the long cast drops the
        // fraction.
        double nextValue = Math.abs(((Number)valueProducer.nextValue()).doubleValue());
        // a zero rate gives no interval, so ask for another value
        while (nextValue == 0.0)
        {
            // Notifies the inner producer with the current event time so it moves to its next
            // value before the retry.
            valueProducer.notifyStartOfEventCreation(currentResult);
            nextValue = Math.abs(((Number)valueProducer.nextValue()).doubleValue());
        }

        // the interval in milliseconds from the rate per second
        nextDate = (long) (nextDate + (1000D / nextValue));
    }

    @Override
    public void notifyStartOfSequence(Date startTime)
    {
        currentResult = startTime;
        // The first event of the sequence is stamped with exactly the start time.
        nextDate = startTime.getTime();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", ").append(valueProducer).append(", ").append(currentResult).append('=').append(currentResult);
        sb.append(", ").append(new Date(nextDate));
        sb.append('}');
        return sb.toString();
    }

    /**
     * @return the valueProducer
     */
    public ValueProducer getEventRateProducer()
    {
        return valueProducer;
    }
}
