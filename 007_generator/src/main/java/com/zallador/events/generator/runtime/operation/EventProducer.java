package com.zallador.events.generator.runtime.operation;

import java.util.Date;

/**
 * Provides abstract entry point for the retrieval of generator events. It also provides a startTime for the production of the
 * generator events.
 */
public abstract class EventProducer {

    /**
     * This stays null until setStartTime() is called.
     */
    private Date startTime;

    /**
     * Produces the next generator event.
     * 
     * @return next event, if null all events are produced.
     */
    public abstract GeneratorEvent nextEvent() throws Exception;

    /**
     * Gets startTime.
     * 
     * @return start time of production, null if not set.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Sets the time from which event production starts. Stores a copy of the given Date.
     * 
     * @param start
     */
    public void setStartTime(Date start) throws Exception {
        // A copy is stored, so later changes to the caller's Date do not move the start. A null
        // start throws NullPointerException.
        this.startTime = new Date(start.getTime());
    }

    /**
     * Terminates the producer, after this resources *have* to be freed (files must be closed, connections terminated, etc...)
     */
    public void terminate() throws Exception {
        // keep empty
    }
}
