/*
 * Holds an immutable info of four values. Its pure key is a CRC64 over those values and is hashed
 * into the keys of EventTypeImpl. equals and hashCode compare the same four values directly, not
 * the key.
 */
package com.zallador.events.type.info.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;

import java.util.Objects;

/**
 * Immutable {@link EventTypeInfo}.
 */
public class EventTypeInfoImpl implements EventTypeInfo {

	private final String qualifiedName;
	private final boolean unique;
	private final boolean publishable;
	private final DeliveryQoS deliveryQoS;

	public EventTypeInfoImpl(String qualifiedName, boolean unique, boolean publishable, DeliveryQoS deliveryQoS) {
		this.qualifiedName = qualifiedName;
		this.unique = unique;
		this.publishable = publishable;
		this.deliveryQoS = deliveryQoS;
	}

	@Override
	public String getFullyQualifiedName() {
		return qualifiedName;
	}

	@Override
	public boolean isUnique() {
		return unique;
	}

	@Override
	public boolean isPublishable() {
		return publishable;
	}

	@Override
	public DeliveryQoS getDeliveryQoS() {
		return deliveryQoS;
	}

	@Override
	public EventTypeInfoBuilder toBuilder() {
		return new EventTypeInfoBuilderImpl(this);
	}

	/**
	 * @return a checksum over all values of this info
	 */
	public String getPureKey() {
		// Recomputed on every call. Items are added in a fixed order, so changing any one value
		// changes the key.
		Crc64 crc = new Crc64();
		crc.addItemToChecksum(qualifiedName);
		crc.addItemToChecksum(Boolean.toString(unique));
		crc.addItemToChecksum(Boolean.toString(publishable));
		// Adds the enum constant name, for example "RELIABLE". A null deliveryQoS would throw
		// NullPointerException here.
		crc.addItemToChecksum(deliveryQoS.name());
		return crc.getChecksum();
	}

	@Override
	public int hashCode() {
		// Hashes the same four values that equals compares.
		return Objects.hash(qualifiedName, unique, publishable, deliveryQoS);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EventTypeInfoImpl)) {
			return false;
		}
		EventTypeInfoImpl other = (EventTypeInfoImpl) obj;
		// Objects.equals treats two null names as equal. The enum values are compared by identity.
		return Objects.equals(qualifiedName, other.qualifiedName) && unique == other.unique
				&& publishable == other.publishable && deliveryQoS == other.deliveryQoS;
	}

	@Override
	public String toString() {
		// For example: "a.b.Event [unique=true, publishable=true, deliveryQoS=RELIABLE]".
		return qualifiedName + " [unique=" + unique + ", publishable=" + publishable + ", deliveryQoS=" + deliveryQoS + "]";
	}
}
