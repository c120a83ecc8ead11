/*
 * Describes one event type's configuration change by pairing its source service, destination
 * services and store-and-forward queue setting as they were before and after the change.
 */
package com.zallador.events.routing.configuration;

import java.util.List;

/**
 * Holds information about a configuration change related to event types
 *
 */
public interface ChangedEventTypeEntry {
	
	public String getEventType();
	public ServiceEntry getSourceServiceBefore();
	public List<ServiceEntry> getDestinationServiceEntriesBefore();
	public ServiceEntry getSourceServiceAfter();
	public List<ServiceEntry> getDestinationServiceEntriesAfter();
	/**
	 * The before and after values come in matching getter pairs so a listener can compare them.
	 */
	public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueueBefore();
	public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueueAfter();

}
