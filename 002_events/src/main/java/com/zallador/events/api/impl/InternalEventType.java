/*
 * Exposes an event type's pure key, which may fail with EventException, and its child event types.
 */
package com.zallador.events.api.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;

import java.util.List;

public interface InternalEventType {

	String getPureKey() throws EventException;
	
	List<EventType> getChildEventTypes();
	
}
