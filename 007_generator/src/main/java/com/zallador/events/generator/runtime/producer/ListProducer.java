/*
 * Cycles through a fixed array of configured values, one element per event. Each event
 * notification moves the position on, and nextValue returns the element chosen for the current
 * event. A sequence start puts the position back at the first element.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;

import java.util.Date;
import java.util.List;

public class ListProducer<T> extends AbstractValueProducer
{
    protected T[] values;

    protected int nextIndex = 0;
    protected int resultIndex = 0;

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        // Registers for both sequence and event notifications, because the index moves on each
        // event and resets at each sequence.
        super.setSettings(settings, producers, true, true);
        ListSettings<Object> listSettings = (ListSettings<Object>) settings;

        this.values = (T[]) listSettings.getValue();
    }

    @Override
    public T nextValue()
    {
        // Repeated calls within one event return the same element.
        return values[resultIndex];
    }

    @Override
    public void notifyStartOfEventCreation(Date eventCreationTime)
    {
        // Takes the prepared index first, then advances. With three values, successive events use
        // 0, 1, 2, then wrap back to 0.
        resultIndex = nextIndex;

        nextIndex++;
        if (nextIndex >= values.length)
        {
            nextIndex = 0;
        }
    }

    @Override
    public void notifyStartOfSequence()
    {
        nextIndex = 0;
        resultIndex = 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", index=").append(resultIndex);
        sb.append('}');
        return sb.toString();
    }
}
