/*
 * Holds the persisted list of per-event-type entries, which Jackson writes and reads under the
 * "event-types" key through the annotated getter and setter. Lookups scan that list by entry name,
 * and removal and emptiness checks work on the same list.
 */
package com.zallador.events.routing.impl.subscriber;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An empty list is left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InactiveSubscriptionsRoot {

	public static final String EVENT_TYPES = "event-types";
	private List<InactiveSubscriptionsEventTypeEntry> eventTypes = new ArrayList<InactiveSubscriptionsEventTypeEntry>();

	public void addEventType(InactiveSubscriptionsEventTypeEntry eventType) {
		this.eventTypes.add(eventType);
	}

	@JsonIgnore
	public InactiveSubscriptionsEventTypeEntry getEventType(String eventTypeName) {
		// Linear scan that returns the first entry whose name equals the argument, or null when
		// none matches.
		for (InactiveSubscriptionsEventTypeEntry eventType : eventTypes) {
			if (eventType.getName().equals(eventTypeName)) {
				return eventType;
			}
		}
		return null;
	}

	public void clearEventTypeEntry(String eventTypeName) {
		InactiveSubscriptionsEventTypeEntry eventTypeEntry = getEventType(eventTypeName);
		if (eventTypeEntry != null) {
			eventTypes.remove(eventTypeEntry);
		}
	}

	@JsonIgnore
	public boolean isFileEmpty() {
		return eventTypes.isEmpty();
	}

	@JsonIgnore
	public List<String> getEventTypeNames() {
		return eventTypes.stream().map(InactiveSubscriptionsEventTypeEntry::getName).collect(Collectors.toList());
	}

	@JsonGetter(EVENT_TYPES)
	public List<InactiveSubscriptionsEventTypeEntry> getEventTypeEntries() {
		// Returns a copy of the list, so callers that add or remove items do not change this root;
		// the entries themselves are shared.
		return new ArrayList<InactiveSubscriptionsEventTypeEntry>(eventTypes);
	}

	@JsonSetter(EVENT_TYPES)
	public void setEventTypeEntries(List<InactiveSubscriptionsEventTypeEntry> types) {
		eventTypes.clear();
		eventTypes.addAll(types);
	}

}
