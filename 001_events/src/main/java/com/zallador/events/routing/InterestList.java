package com.zallador.events.routing;

import com.zallador.events.type.EventType;

/**
 * An instance that can be used to add/remove interest for specific event types
 *
 */
public interface InterestList {
	
	/**
	 * Adds event types to the {@link InterestList} instance.
	 * @param eventTypes the event types
	 * @throws EventRoutingException in the case of an error. Please see {@link EventRouting#registerSendingObserver(SendingObserver, EventType...)} for more
	 */
	public void addEventTypes(final EventType... eventTypes) throws EventRoutingException;
	
	/**
	 * Removes event types from the {@link InterestList} instance.
	 * @param eventTypes the event types
	 * @throws EventRoutingException in the case of an error.
	 */
	public void removeEventTypes(final EventType... eventTypes) throws EventRoutingException;
	
	/**
	 * Terminates the {@link InterestList} instance.
	 * @throws EventRoutingException in the case of error.
	 */
	public void terminate() throws EventRoutingException;
}
