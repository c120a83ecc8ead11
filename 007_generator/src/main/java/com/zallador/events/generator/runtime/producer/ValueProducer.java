package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;

import java.util.Date;
import java.util.List;

/**
 * A producer interface to generate a new simple value. A producer uses
 * settings to generate the value. Optionally the producer uses nested producers
 * for child settings in a complex setting.
 */
public interface ValueProducer extends Producer
{

    /**
     * Initialize a producer
     *
     * @param setting the settings with all variables
     * @param producers the manual inline producers
     */
    void setSettings(Settings setting, List<ValueProducer> producers);

    /**
     * The method to load a new setting into the rule executor.
     *
     * @param setting the settings with all variables
     * @param producers the manual inline producers
     * @param startOfSequenceRelevant the flag if this rule is notified of the start of a new sequence.
     * @param startOfEventCreationRelevant the flag if this rule is notified of the start of a new event
     */
    void setSettings(Settings setting, List<ValueProducer> producers, boolean startOfSequenceRelevant, boolean startOfEventCreationRelevant);

    /**
     * Notify the producer that a new event is created. This can be the variables from the rule can be reset or
     * an update in the nested producers of a complex rule is needed.
     *
     * @param eventCreationTime the time for this event
     */
    void notifyStartOfEventCreation(Date eventCreationTime);

    /**
     * Notify the producer that a new sequence is started, e.g. the variables from the rule can be reset.
     */
    void notifyStartOfSequence();
}
