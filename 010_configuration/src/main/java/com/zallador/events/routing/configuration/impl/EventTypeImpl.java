/*
 * Holds an event type name that Jackson maps to and from the JSON key event-type-name; the
 * no-argument constructor lets Jackson create instances before calling the setter, and a null name
 * is left out when writing.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EventTypeImpl
{
	public static final String EVENT_TYPE_NAME = "event-type-name";

	protected String name;

	public EventTypeImpl() { }

	public EventTypeImpl(String name)
	{
		this.name = name;
	}

	@JsonGetter(value = EVENT_TYPE_NAME)
	public String getName()
	{
		return name;
	}

	@JsonSetter(value = EVENT_TYPE_NAME)
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return "[" + name + "]";
	}
}
