package com.zallador.events.generator.runtime.operation;

/**
 * Provides abstract entry point to consume generator events. Note: consumption of an event could be asynchron.
 */
public abstract class EventConsumer {    
    
    /**
     * Start the consumer, before it will actually start to consume events and allocating resources (files, connections,...).
     */
    public abstract void start() throws Exception;

    /**
     * Terminates the consumer, after this resources *have* to be freed (files must be closed, connections terminated, etc...)
     */
    public abstract void terminate() throws Exception;

    /**
     * Consumes a single event.
     * @param event event to consume
     */
    public abstract void consume(GeneratorEvent event) throws Exception;

}
