package com.zallador.events.generator.runtime.producer;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper for the valueProducer which creates an array based on a given rule.
 *
 */
public class SimpleArrayProducer extends AbstractValueProducer
{
    /** the rule producer, the valueProducer only has to be notified for every element once */
    private ValueProducer valueProducer;

    /** the occurrences of the array */
    private int[] occurrences;

    /** the time of the current event creation  */
    private Date eventCreationTime;

    /** all nested producers which are relevant on start of sequence */
    private Set<ValueProducer> startOfSequenceRelevantProducers = new HashSet<ValueProducer>();

    /** all nested producers which are relevant on start of event creation */
    private Set<ValueProducer> startOfEventCreationRelevantProducers = new HashSet<ValueProducer>();

    /** all nested producer linked to this producer */
    private List<ValueProducer> allNestedProducers = new ArrayList<ValueProducer>();

    public SimpleArrayProducer()
    { }

    @Override
    public void setSettings(Settings settings, List<ValueProducer> producers)
    {
        // This producer asks for no notifications of its own; it forwards them to the nested
        // producers collected below.
        super.setSettings(settings, producers, false, false);
        // Cleared so that loading new settings does not keep nested producers from the previous
        // ones.
        allNestedProducers.clear();
        startOfSequenceRelevantProducers.clear();
        startOfEventCreationRelevantProducers.clear();

        SimpleArraySettings simpleArraySettings = (SimpleArraySettings) settings;
        XNumber[] occs = simpleArraySettings.getOccurrences();
        int length = occs.length;
        occurrences = new int[length];
        for (int index = 0; index < length; index++)
        {
            // One count per dimension, outermost first, truncated to int.
            occurrences[index] = occs[index].intValue();
        }

        // The sets filled here decide which nested producers receive the forwarded notifications.
        valueProducer = retrieveNestedSimpleRuleProducer(simpleArraySettings.getRuleOrConstant(),
                                                         startOfSequenceRelevantProducers,
                                                         startOfEventCreationRelevantProducers,
                                                         allNestedProducers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T nextValue()
    {
        // A whole new array is built on every call. Occurrences {2, 3} give 2 inner arrays of 3
        // elements, which is 6 leaf values.
        return (T) createArray(occurrences.length, occurrences);
    }

    /**
     * Create an object array with nested occurrences.
     *
     * @param dimension the dimensions of the array
     * @param occurrences the occurrences of this array and all nested arrays, pass-thru
     * @return the created object array
     */
    private Object[] createArray(int dimension, int[] occurrences)
    {
        // retrieve the counter of the dimension
        int dimOccurrences = occurrences[occurrences.length - dimension];

        // create actual array
        ArrayDescriptor typeDescriptor = (ArrayDescriptor) settings.getTypeDescriptor();
        TypeDescriptor elementType = typeDescriptor.getElementType();
        // The element class is looked up for the remaining dimension count, so each level's array
        // gets the class for that depth.
        Class<?> javaType = ((InternalTypeDescriptor) elementType).getArrayElementClass(dimension);
        // The cast needs a reference element class, because a primitive class would create a
        // primitive array.
        Object[] dimArray = (Object[]) Array.newInstance(javaType, dimOccurrences);
        // A count of zero gives an empty array at this level, and no values are drawn beneath it.
        for (int index = 0; index < dimOccurrences; index++)
        {
            // Dimension 1 is the innermost level, and only there are leaf values drawn.
            if (dimension-1 > 0)
            {
                dimArray[index] = createArray(dimension - 1, occurrences);
            }
            else
            {
                // Nested producers are notified before every leaf, so each element gets a fresh
                // value; {2, 3} means 6 notifications. The time is whatever the last event
                // notification stored.
                notifyNestedEventCreationRelevantProducers(eventCreationTime, startOfEventCreationRelevantProducers);
                dimArray[index] = valueProducer.nextValue();
            }
        }
        return dimArray;
    }

    @Override
    public void notifyStartOfSequence()
    {
        // Only nested producers that asked for sequence start are reset.
        for (ValueProducer producer : startOfSequenceRelevantProducers)
        {
            producer.notifyStartOfSequence();
        }
    }

    @Override
    public void notifyStartOfEventCreation(Date eventCreationTime)
    {
        // Only stored here, because the nested producers are notified once per element in
        // createArray.
        this.eventCreationTime = eventCreationTime;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString()).append(", ").append(EventGeneratorHelper.buildArray(occurrences)).append(", ").append(valueProducer).append('}');
        return sb.toString();
    }
}
