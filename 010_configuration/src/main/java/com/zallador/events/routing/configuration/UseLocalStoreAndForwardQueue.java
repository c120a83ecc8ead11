package com.zallador.events.routing.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Used to define for each service group if the events which are sent to the source has to be transmitted before the 
 * events are sent to the destinations (second store and forward layer), to ensure a strict event order across destination instruments. 
 * Note that in case of FollowPreference and an inMemoryCapacity case the design ensures event order no matter what option you choose here.
 * Note that also for the case that all events for an event type should be delivered to same consumer, 
 * this option must be set to "yes" (separate setting per service group) so that the consumer can filter this event 
 * type out on its side(to allow it to have the correct event order), otherwise to be safe events during failover conditions can arrive out of order.
 *</p>
 */
public enum UseLocalStoreAndForwardQueue
{
	YES("Yes"),
	NO("No");

	private String value;
	private static Map<String, UseLocalStoreAndForwardQueue> internalMap;

	static {
		internalMap = new HashMap<>();
		for (UseLocalStoreAndForwardQueue mode : UseLocalStoreAndForwardQueue.values()) {
			internalMap.put(mode.getValue(), mode);
		}
	}

	UseLocalStoreAndForwardQueue(String useLocalStoreAndForwardQueue)
	{
		value = useLocalStoreAndForwardQueue;
	}

	public String getValue(){
		return value;
	}

	public String getValues(){
		return value;
	}

	/**
	 * Matches 'Yes' or 'No' exactly and case-sensitively; 'yes', 'YES' or null end in
	 * InternalError. That is an Error, not an exception, so a catch of Exception does not stop it.
	 */
	public static UseLocalStoreAndForwardQueue convert(String value){
		for (UseLocalStoreAndForwardQueue deliveryMode : UseLocalStoreAndForwardQueue.values()) {
			if (deliveryMode.getValue().equals(value)){
				return deliveryMode;
			}
		}
		throw new InternalError("The value \""+value+"\" cannot be converted to UseLocalStoreAndForwardQueue!");
	}
}
