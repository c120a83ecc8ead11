/*
 * Gives each way a service can be used in a group its source and destination flags and its stored
 * string form, and converts that string back through a map built once when the enum loads.
 */
package com.zallador.events.routing.configuration;

import com.zallador.events.routing.configuration.impl.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Used to define how to use each particular service in a group.
 *</p>
 *
 */

public enum ServiceUsage {

	SOURCE_ONLY(true, 	false, "SourceOnly"),
	DESTINATION_ONLY(false, true, "DestinationOnly"),
	SOURCE_AND_DESTINATION(true, true, "SourceAndDestination");
	
	private boolean isSource;
	private boolean isDestination;
	private String value;
	/**
	 * Keyed by the string value, so "SourceOnly" maps to SOURCE_ONLY; the static block fills it
	 * and later code only reads it.
	 */
	private static Map<String, ServiceUsage> internalMap;
	static {
		internalMap = new HashMap<String, ServiceUsage>();
		for (ServiceUsage state : ServiceUsage.values()) {
			internalMap.put(state.getValue(), state);
		}
	}

	private ServiceUsage(boolean isSource, boolean isDestination, String value) {
		this.isSource = isSource;
		this.isDestination = isDestination;
		this.value = value;
	}
	
	public boolean isSource() {
		return isSource;
	}

	public boolean isDestination() {
		return isDestination;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Exact, case-sensitive lookup that returns null for an unknown or null value.
	 */
	public static ServiceUsage convert(String value) {
		return internalMap.get(value);
	}

	/**
	 * Same lookup as convert, but a missing match raises an EventRoutingConfigurationException
	 * that names the rejected string.
	 */
	public static ServiceUsage convertThrowingException(String usage) throws EventRoutingConfigurationException {
		ServiceUsage result = convert(usage);
		if (result != null) {  
			return result;
		} else {
			throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0113", usage));
		}
	}

}
