/*
 * Builds a map of the configured size on each call, taking keys and values from two nested rule
 * producers. setSettings resolves both producers and sorts their nested producers into one set for
 * sequence notification and one for event notification. A sequence start is passed on to the
 * sequence set. An event start only records the time. Before each entry, nextValue hands that time
 * and the event set to notifyNestedEventCreationRelevantProducers, so every entry draws from
 * freshly notified inputs.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleMapProducer extends AbstractValueProducer
{
    private int occurrences;

    private ValueProducer keyProducer;

    private ValueProducer valueProducer;

    /** the time of the current event creation  */
    private Date eventCreationTime;

    /** all nested producers which are relevant on start of sequence */
    private Set<ValueProducer> startOfSequenceRelevantProducers = new HashSet<ValueProducer>();

    /** all nested producers which are relevant on start of event creation */
    private Set<ValueProducer> startOfEventCreationRelevantProducers = new HashSet<ValueProducer>();

    /** all nested producer linked to this producer */
    private List<ValueProducer> allProducers = new ArrayList<ValueProducer>();

    public SimpleMapProducer()
    { }

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        // Passes false for both lifecycle flags. The nested producers are tracked separately in
        // the sets filled below.
        super.setSettings(settings, producers, false, false);

        SimpleMapSettings simpleMapSettings = (SimpleMapSettings) settings;
        // An occurrences value of zero or less leaves the loop in nextValue unrun, giving an empty
        // map.
        this.occurrences = simpleMapSettings.getOccurrences().intValue();
        // Key and value producers fill the same sets and list. Because these are sets, a producer
        // added by both is held once and notified once.
        this.keyProducer = retrieveNestedSimpleRuleProducer(simpleMapSettings.getKeyRuleOrConstant(),
                                                            startOfSequenceRelevantProducers,
                                                            startOfEventCreationRelevantProducers,
                                                            allProducers);
        this.valueProducer = retrieveNestedSimpleRuleProducer(simpleMapSettings.getValueRuleOrConstant(),
                                                              startOfSequenceRelevantProducers,
                                                              startOfEventCreationRelevantProducers,
                                                              allProducers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T nextValue()
    {
        // LinkedHashMap keeps entries in the order they were drawn. A duplicate key overwrites the
        // earlier value, so with occurrences 3 and keys a, b, a the map has two entries, and a
        // maps to the third value.
        Map<Object, Object> nextMap = new LinkedHashMap<Object, Object>();
        for (int counter = 0; counter < occurrences; counter++)
        {
            // Uses the time stored by the last notifyStartOfEventCreation, which is null if no
            // event has started yet.
            notifyNestedEventCreationRelevantProducers(eventCreationTime, startOfEventCreationRelevantProducers);

            Object key = keyProducer.nextValue();
            Object value = valueProducer.nextValue();
            nextMap.put(key, value);
        }
        return (T) nextMap;
    }

    @Override
    public void notifyStartOfSequence()
    {
        // Only nested producers that asked for sequence notification are reset; the key and value
        // producers are reached through this set.
        for (ValueProducer producer : startOfSequenceRelevantProducers)
        {
            producer.notifyStartOfSequence();
        }
    }

    @Override
    public void notifyStartOfEventCreation(Date eventCreationTime)
    {
        // Only records the time; the nested producers are notified per entry inside nextValue.
        this.eventCreationTime = eventCreationTime;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString());
        sb.append(", ").append(occurrences).append(", ").append(keyProducer).append(", ").append(valueProducer);
        sb.append('}');
        return sb.toString();
    }
}
