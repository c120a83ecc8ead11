/*
 * Pairs an event type name with its settings for JSON, using the keys event-type-name and
 * event-type-settings; a null name is left out when writing.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EventTypeListElement
{
	public static final String TYPE_NAME = "event-type-name";
	public static final String TYPE_SETTINGS = "event-type-settings";

	private String eventTypeName;
	/**
	 * Starts as fresh default settings, so an element read from JSON without an
	 * event-type-settings key still returns non-null settings.
	 */
	private EventTypeSettingsImpl eventTypeSettings = new EventTypeSettingsImpl();

	@JsonGetter(value = TYPE_NAME)
	public String getEventTypeName()
	{
		return eventTypeName;
	}

	@JsonSetter(value = TYPE_NAME)
	public void setEventTypeName(String eventTypeName)
	{
		this.eventTypeName = eventTypeName;
	}

	@JsonGetter(value = TYPE_SETTINGS)
	public EventTypeSettingsImpl getEventTypeSettings()
	{
		return eventTypeSettings;
	}

	@JsonSetter(value = TYPE_SETTINGS)
	public void setEventTypeSettings(EventTypeSettingsImpl eventTypeSettings)
	{
		this.eventTypeSettings = eventTypeSettings;
	}
}
