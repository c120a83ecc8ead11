package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.service.EventEntry;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Creates and manages the un-acknowledged events pool for one subscriber
 */
public class UnackedEventsManager {

    // Operations iterating over the internal queue or modifying it are synchronized.
    private Queue<EventEntry> unackedEvents;

    /**
     * Creates the pool
     */
    public UnackedEventsManager() {
        unackedEvents = new LinkedList<>();
    }

    /**
     * Adds an event 
     *
     * @param eventEntry The event to be added to the unacked events queue
     */
    public synchronized void addEvent(EventEntry eventEntry) {
        unackedEvents.add(eventEntry);
    }

    /**
     * Removes the event associated with the {@link DeliveryCompleteHandler}
     *
     * @param handler The handler used to identify the event
     */
    public synchronized void removeEvent(DeliveryCompleteHandler handler) {
        // Matches by the handler's equals and removes only the first match. An unknown handler
        // does nothing.
        EventEntry eventEntry = getEventEntry(handler);
        if (eventEntry != null) {
            unackedEvents.remove(eventEntry);
        }
    }

    /**
     * Returns the queue of {@link EventEntry}
     *
     * @return The un-acknowledged events
     */
    public Queue<EventEntry> getUnackedEvents() {
        // Returns the internal queue itself, not a copy.
        return unackedEvents;
    }

    /**
     * Returns the number of events in the queue of {@link EventEntry}
     *
     * @return The events count
     */
    public synchronized long getEventsCount() {
        return unackedEvents.size();
    }

    /**
     * Callers must hold this object's monitor, since the scan iterates the live queue.
     */
    private EventEntry getEventEntry(DeliveryCompleteHandler handler) {
        for (EventEntry eventEntry : unackedEvents) {
            if (eventEntry.getHandler().equals(handler)) {
                return eventEntry;
            }
        }
        return null;
    }
}
