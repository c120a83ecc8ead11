package com.zallador.events.generator.runtime.producer;

import java.util.Date;

/**
 * A producer interface can be used for timestamps.
 * 
 *
 */
public interface TimeProducer extends Producer
{
    /**
     * Notify the producer that a new event is created.
     */
    void notifyStartOfEventCreation();

    /**
     * Notify the producer that a new sequence is started, e.g. the variables from the rule can be reset.
     */
    void notifyStartOfSequence(Date initialTimestamp);
}
