package com.zallador.events.generator.runtime.operation;

import com.zallador.events.Event;

import java.util.Date;

/**
 * This class is the wrapper of the original event and holds also the absolute time of the event.
 */
public class GeneratorEvent {

    /**
     * Absolute time of the event.
     */
    private Date eventTime;
    
    /**
     * The wrapped event.
     */
    private Event desEvent;

    /**
     * Constructor creates an instance of GeneratorEvent for the given parameter 'desEvent' and 'eventTime'.
     * @param desEvent
     * @param eventTime
     */
    public GeneratorEvent(Event desEvent, Date eventTime) {
        this.desEvent = desEvent;
        // A copy is stored, so the caller's Date can change without affecting the event. A null
        // eventTime throws NullPointerException.
        this.eventTime = new Date(eventTime.getTime());
    }

    /**
     * Return eventTime.
     * @return the eventTime
     */
    public Date getTime() {
        // This returns the stored Date itself, so changing it changes this event's time.
        return eventTime;
    }

    /**
     * Return desEvent
     * @return the desEvent
     */
    public Event getDesEvent() {
        return desEvent;
    }

}
