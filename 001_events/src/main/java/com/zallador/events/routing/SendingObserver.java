package com.zallador.events.routing;

/**
 * Provides interface for observing the sending status of the event routing service.
 *
 */
public interface SendingObserver
{
	/**
	 * Sends a status to the observer. State can be fetched by using the {@link RoutingStatus#getEntries()} method of the {@code status}.
	 * @param status the routing status
	 */
	public void notify(final RoutingStatus status);
}
