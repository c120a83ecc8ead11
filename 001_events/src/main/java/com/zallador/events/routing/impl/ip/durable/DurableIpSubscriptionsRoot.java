/*
 * Top-level object of the durable subscription JSON: it holds the event type entries in a list
 * under the "event-types" property and looks them up by name. NON_EMPTY leaves that property out
 * when the list is empty.
 */
package com.zallador.events.routing.impl.ip.durable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DurableIpSubscriptionsRoot {

    private List<EventTypeEntry> eventTypes = new ArrayList<>();

    public static final String EVENT_TYPES = "event-types";

    public DurableIpSubscriptionsRoot() {}

    /**
     * Appends without checking for an entry with the same name; the manager's find-or-create does
     * that check first.
     */
    public void addEventType(final EventTypeEntry eventType) {
        eventTypes.add(eventType);
    }

    @JsonIgnore
    public EventTypeEntry getEventType(final String eventTypeName) {
        // Linear scan that returns the first entry whose name matches, or null.
        for (final EventTypeEntry eventType : eventTypes) {
            if (eventType.getName().equals(eventTypeName)) {
                return eventType;
            }
        }
        return null;
    }

    @JsonGetter(EVENT_TYPES)
    public List<EventTypeEntry> getEventTypeEntries() {
        // Returns a copy, so callers altering the list do not change the root.
        return new ArrayList<>(eventTypes);
    }

    @JsonSetter(EVENT_TYPES)
    public void setEventTypeEntries(List<EventTypeEntry> entries) {
        // Replaces the contents rather than the list reference, so the field keeps its own list.
        eventTypes.clear();
        eventTypes.addAll(entries);
    }

    public void clearEventTypeEntry(final String eventTypeName) {
        final EventTypeEntry eventTypeEntry = getEventType(eventTypeName);
        if (eventTypeEntry != null) {
            eventTypes.remove(eventTypeEntry);
        }
    }
}
