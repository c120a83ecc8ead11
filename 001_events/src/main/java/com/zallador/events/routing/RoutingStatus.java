package com.zallador.events.routing;

import com.zallador.events.type.EventType;

import java.util.List;
import java.util.Map;

/**
 * A {@link RoutingStatus} instance provides state about the sending queues of an {@link EventRouting} implementation.
 *
 */
public interface RoutingStatus {
	
	/**
	 * Returns a map of event types to the statuses of the respective services.
	 * @return the map of event type to a list of service statuses
	 */
	Map<EventType, List<ServiceStatus>> getEntries();
	
}
