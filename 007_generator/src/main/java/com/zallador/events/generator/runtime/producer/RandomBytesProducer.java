/*
 * Produces a new array of random bytes on each call, with its length taken from the configured
 * length number. It registers for neither sequence nor event notifications, so each nextValue call
 * stands on its own.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.xnumber.XInteger;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

import java.util.List;

public class RandomBytesProducer extends AbstractValueProducer
{
    private XNumber length;

    public RandomBytesProducer()
    { }

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        super.setSettings(settings, producers, false, false);
        RandomBytesSettings<XNumber> randomBytesSettings = (RandomBytesSettings<XNumber>) settings;

        // The length setting is parsed once here, and nextValue reads its int value on every call.
        length = XNumber.parse(randomBytesSettings.getLength());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T nextValue()
    {
        // The array size is read on each call; a length of zero gives an empty array.
        int occ = length.intValue();
        byte[] resultBytes = new byte[occ];

        for (int index = 0; index < occ; index++)
        {
            // Draws a number between Byte.MIN_VALUE and Byte.MAX_VALUE and floors it before the
            // narrowing cast, so a draw of -3.4 becomes -4.
            resultBytes[index] = (byte) Math.floor(XNumber.srandom(XInteger.valueOf(Byte.MIN_VALUE), XInteger.valueOf(Byte.MAX_VALUE)).doubleValue());
        }
        return (T) resultBytes;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString()).append(", ").append(length).append("} ");
        return sb.toString();
    }
}
