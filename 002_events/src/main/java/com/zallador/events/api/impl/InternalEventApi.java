package com.zallador.events.api.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventTypeProvider;

/**
 * The InternalEventApi allows to access some internally used methods.
 */
public interface InternalEventApi {

	/**
	 * Refreshes the EventType.
	 * 
	 * @param eventTypeProvider
	 * 				The eventTypeProvider that provides the new EventType.
	 * @throws EventException 
	 * 			if the refresh failed            
	 */
	void refreshEventType(EventTypeProvider eventTypeProvider) throws EventException;
	
}
