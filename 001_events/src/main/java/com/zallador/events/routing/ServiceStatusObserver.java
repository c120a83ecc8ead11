package com.zallador.events.routing;

/**
 * Provides interface for observing the status of the services of the event routing service.
 *
 */
public interface ServiceStatusObserver
{
	/**
	 * Sends a service status to the observer.
	 * @param status the service status
	 */
	public void notify(final ServiceStatus status);
	
	/**
	 * This variant passes the service id separately, alongside the status.
	 */
	public void notify(final String serviceId, final ServiceStatus status);
}
