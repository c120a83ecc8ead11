/*
 * Holds a routing status: for each event type, the list of its service statuses.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.RoutingStatus;
import com.zallador.events.routing.ServiceStatus;
import com.zallador.events.type.EventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutingStatusImpl implements RoutingStatus {

	private Map<EventType, List<ServiceStatus>> entries;

	public RoutingStatusImpl(Map<EventType, List<ServiceStatus>> map) {
		// Copies the map's entries, so later changes to the caller's map do not show here, but the
		// lists themselves are shared. A null map throws NullPointerException.
		this.entries = new HashMap<EventType, List<ServiceStatus>>(map);
	}
	
	@Override
	public Map<EventType, List<ServiceStatus>> getEntries() {
		// Returns the internal map itself, so callers can modify this status.
		return entries;
	}

	public String toString() {
		return "RoutingStatusImpl [entries=" + entries + ", toString()=" + super.toString() + "]";
	}

}
