/*
 * Keeps per-event-type settings as an ordered list of name/settings elements, bound to JSON under
 * event-types. Lookups scan the list and take the first matching name. Adding first removes every
 * element with that name and then appends, so the name ends up once, at the end.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.EventTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypesImpl implements EventTypes {

	public static final String TYPES_EVENT_TYPES = "event-types";
	private List<EventTypeListElement> eventTypesSettings = new ArrayList<EventTypeListElement>();

	@JsonGetter(TYPES_EVENT_TYPES)
	public List<EventTypeListElement> getEventTypesList() {
		// Returns a new list, so callers can reorder it without touching this object, though the
		// elements themselves are shared.
		return new ArrayList<EventTypeListElement>(eventTypesSettings);
	}

	@JsonSetter(TYPES_EVENT_TYPES)
	public void setEventTypesList(List<EventTypeListElement> typeList) {
		// A null list makes addAll throw NullPointerException after the old entries are already
		// cleared.
		eventTypesSettings.clear();
		eventTypesSettings.addAll(typeList);
	}

	@Override
	public EventTypeSettings getEventTypeSettings(String eventTypeName) {
		for (EventTypeListElement etle : eventTypesSettings) {
			// A null name throws NullPointerException; no match returns null.
			if (eventTypeName.equals(etle.getEventTypeName())) {
				return etle.getEventTypeSettings();
			}
		}
		return null;
	}

	@Override
	public boolean addEventTypeSettings(String eventTypeName, EventTypeSettings settings) {
		// True means the name was not present before.
		boolean plainAdd = !removeEventTypeSettings(eventTypeName);
		EventTypeListElement listElement = new EventTypeListElement();
		listElement.setEventTypeName(eventTypeName);
		// Settings must be EventTypeSettingsImpl, such as those from createEventTypeSettings, or
		// this cast throws ClassCastException.
		listElement.setEventTypeSettings((EventTypeSettingsImpl) settings);
		eventTypesSettings.add(listElement);
		return plainAdd;
	}

	@Override
	public boolean removeEventTypeSettings(String eventTypeName) {
		Iterator<EventTypeListElement> it = eventTypesSettings.iterator();
		boolean actuallyRemoved = false;
		while (it.hasNext()) {
			EventTypeListElement etle = it.next();
			// Removes every match, since a list set through setEventTypesList can hold duplicate
			// names.
			if (eventTypeName.equals(etle.getEventTypeName())) {
				it.remove();
				actuallyRemoved = true;
			}
		}
		return actuallyRemoved;
	}

	@Override
	public EventTypeSettings createEventTypeSettings() {
		return new EventTypeSettingsImpl();
	}

	@Override
	@JsonIgnore
	public List<String> getEventTypes() {
		// Names come in list order, duplicates included; JsonIgnore keeps this out of the
		// serialized form.
		List<String> resultEventTypes = new ArrayList<>();
		for (EventTypeListElement etle : eventTypesSettings) {
			resultEventTypes.add(etle.getEventTypeName());
		}
		return resultEventTypes;
	}
}
