/*
 * Holds one event type's capacity and delivery-mode settings as the raw strings read from or
 * written to JSON through Jackson. The interface's typed views convert them on each call:
 * capacities through ConversionHelper with -1 as the default, reliability through DeliveryMode.
 * Because of NON_EMPTY, unset fields are left out when serialized.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.EventTypeSettings;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypeSettingsImpl implements EventTypeSettings {
	public static final String TYPE_ON_DISK_CAPACITY = "on-disk-capacity";
	public static final String TYPE_IN_MEMORY_CAPACITY = "in-memory-capacity";
	public static final String TYPE_DELIVERYMODE = "deliverymode";
	/**
	 * Default handed to ConversionHelper by both typed capacity getters.
	 */
	private static final int DEFAULT_CAPACITY = -1;
	private String onDiskCapacity;
	private String inMemoryCapacity;
	private String deliveryMode;

	@Override
	@JsonGetter(TYPE_ON_DISK_CAPACITY)
	public String getOnDiskCapacity() {
		return onDiskCapacity;
	}

	@Override
	@JsonSetter(TYPE_ON_DISK_CAPACITY)
	public void setOnDiskCapacity(String capacity) {
		onDiskCapacity = capacity;
	}

	@Override
	@JsonGetter(TYPE_IN_MEMORY_CAPACITY)
	public String getInMemoryCapacity() {
		return inMemoryCapacity;
	}

	@Override
	@JsonSetter(TYPE_IN_MEMORY_CAPACITY)
	public void setInMemoryCapacity(String capacity) {
		inMemoryCapacity = capacity;
	}

	@Override
	@JsonIgnore
	public long getOnDiskCapacityAsLong() {

		return ConversionHelper.convertToLong(onDiskCapacity,
				DEFAULT_CAPACITY);
	}

	@Override
	@JsonIgnore
	public long getInMemoryCapacityAsLong() {
		return ConversionHelper.convertToLong(inMemoryCapacity,
				DEFAULT_CAPACITY);
	}
	/**
	 * Raw string under the deliverymode key; getReliability and setReliability are JsonIgnore, so
	 * only this pair is bound to JSON.
	 */
	@JsonGetter(TYPE_DELIVERYMODE)
	public String getReliabilityAsString() {
		return deliveryMode;
	}
	@JsonSetter(TYPE_DELIVERYMODE)
	public void setReliabilityAsString(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	@Override
	@JsonIgnore
	public EventTypeSettings.EventTypeReliability getReliability() {
		// With no delivery mode configured this yields null instead of calling
		// DeliveryMode.convert.
		if (deliveryMode == null)
			return null;
		return DeliveryMode.convert(deliveryMode).getEventTypeReliability();
	}
	@Override
	@JsonIgnore
	public void setReliability(EventTypeSettings.EventTypeReliability reliability) {
		// A null reliability leaves the current delivery mode as it is rather than clearing it.
		if (reliability != null)
			deliveryMode = DeliveryMode.convert(reliability).getOutputString();
	}

	@Override
	public int hashCode() {
		// Built only from the converted capacities; equals also checks reliability, so equal
		// objects still get equal hashes. Each long is folded to an int by XOR of its high and low
		// 32 bits.
		final int prime = 31;
		int result = 1;
		final long inMemoryCapacityAsLong = getInMemoryCapacityAsLong();
		final long onDiskCapacityAsLong = getOnDiskCapacityAsLong();
		result = prime * result + (int) (inMemoryCapacityAsLong ^ (inMemoryCapacityAsLong >>> 32));
		result = prime * result+ (int) (onDiskCapacityAsLong ^ (onDiskCapacityAsLong >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventTypeSettingsImpl other = (EventTypeSettingsImpl) obj;
		// Compares converted values rather than raw strings, so two settings are equal whenever
		// their strings convert to the same numbers and the same reliability.
		if (getInMemoryCapacityAsLong() != other.getInMemoryCapacityAsLong())
			return false;
		if (getOnDiskCapacityAsLong() != other.getOnDiskCapacityAsLong())
			return false;
		if (getReliability() != other.getReliability())
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Null capacities print as Default; a null delivery mode prints as null.
		return "inMemoryCapacity=" +
				(inMemoryCapacity == null? "Default" : inMemoryCapacity) +
				", OnDiskCapacity=" + (onDiskCapacity == null? "Default" : onDiskCapacity) + ", "
				+ "DeliveryMode=" + deliveryMode;
	}
}
