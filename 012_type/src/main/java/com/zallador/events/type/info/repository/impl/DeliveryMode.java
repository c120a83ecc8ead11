/*
 * Ties each delivery mode to a display string and a delivery QoS value, and converts either one
 * back to its constant. Both lookups scan values() and return the first match.
 */
package com.zallador.events.type.info.repository.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.messages.impl.Messages;

public enum DeliveryMode {

	PERSISTENT("Persistent", EventTypeInfoLike.DeliveryQoS.RELIABLE), NON_PERSISTENT("Non-Persistent", EventTypeInfoLike.DeliveryQoS.BEST_EFFORT);

	private String outputString;
	private EventTypeInfoLike.DeliveryQoS deliveryQoS;

	private DeliveryMode(String value, EventTypeInfoLike.DeliveryQoS deliveryQoS) {
		this.outputString = value;
		this.deliveryQoS = deliveryQoS;
	}

	public EventTypeInfoLike.DeliveryQoS getDeliveryQoS() {
		return deliveryQoS;
	}

	public String getOutputString() {
		return outputString;
	}

	public static DeliveryMode convert(String value) throws EventException {
		// The string match is exact and case-sensitive, so "persistent" fails with EventException.
		// A null value throws NullPointerException from equals.
		for (DeliveryMode deliveryMode : DeliveryMode.values())
			if (value.equals(deliveryMode.getOutputString()))
				return deliveryMode;

		throw new EventException(Messages.getMessage("DEVDRE0025", value));
	}

	public static DeliveryMode convert(EventTypeInfoLike.DeliveryQoS deliveryQoS) {
		// QoS values are compared by identity. Any QoS that no constant carries ends in an
		// InternalError rather than a checked exception.
		for (DeliveryMode deliveryMode : DeliveryMode.values())
			if (deliveryQoS == deliveryMode.getDeliveryQoS())
				return deliveryMode;

		throw new InternalError(Messages.getMessage("DEVDRE0026", deliveryQoS));
	}
}
