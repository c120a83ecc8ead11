package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.EventTypeSettings;

/**
 * Each UI string and each reliability belongs to exactly one constant. Both convert methods return
 * the first match.
 */
public enum DeliveryMode
{
	PERSISTENT("Persistent" , EventTypeSettings.EventTypeReliability.Reliable),
	NON_PERSISTENT("Non-Persistent", EventTypeSettings.EventTypeReliability.BestEffort),
	FOLLOW_PREFERENCE("FollowPreference", EventTypeSettings.EventTypeReliability.FollowPreference);
	
	private String outputString;
	private EventTypeSettings.EventTypeReliability eventTypeReliability;
	
	DeliveryMode(String value, EventTypeSettings.EventTypeReliability eventTypeReliability)
	{
		this.outputString = value;
		this.eventTypeReliability = eventTypeReliability;
	}
	
	/**
	 * The delivery QoS for the UI.
	 * @return the related delivery QoS
	 */
	public EventTypeSettings.EventTypeReliability getEventTypeReliability()
	{
		return eventTypeReliability;
	}
	
	/**
	 * The String which represents that enum value (is displayed by the UI).
	 * @return the value
	 */
	public String getOutputString()
	{
		return outputString;
	}
	
	/**
	 * Converts a string representing a DeliveryMode into the related DeliveryMode.
	 * @param value the value to convert
	 * @return the related DeliveryMode
	 */
	public static DeliveryMode convert(String value)
	{
		for(DeliveryMode deliveryMode : DeliveryMode.values())
		{
			// Matching is exact and case-sensitive. A null value throws NullPointerException, and
			// an unknown string throws InternalError, which is an Error rather than an Exception.
			if (value.equals(deliveryMode.getOutputString()))
			{
				return deliveryMode;
			}
		}
		throw new InternalError("Output string \"" + value +"\" cannot be converted to DeliveryMode!");
	}
	
	/**
	 * Converts a DeliveryQoS to a DeliveryMode, by comparing the given DeliveryQoS with the DeliveryQoS
	 * property of DeliveryMode.
	 * @param eventTypeReliability the DeliveryQoS
	 * @return the related DeliveryMode
	 */
	public static DeliveryMode convert(EventTypeSettings.EventTypeReliability eventTypeReliability)
	{
		for(DeliveryMode deliveryMode : DeliveryMode.values())
		{
			// Compared by reference. A null or unmapped reliability ends in InternalError.
			if (eventTypeReliability == deliveryMode.getEventTypeReliability())
			{
				return deliveryMode;
			}
		}
		throw new InternalError("DeliveryQoS value \"" + eventTypeReliability +"\" cannot be converted to DeliveryMode!");
	}
}
