package com.zallador.events.type.info;

import com.zallador.events.type.TypeLike;

/**
 * Information about an event type that does not belong to its structure.
 */
public interface EventTypeInfoLike extends TypeLike {

	/**
	 * Quality of service for the delivery of events of a type.
	 */
	enum DeliveryQoS {
		RELIABLE,
		BEST_EFFORT
	}

	/**
	 * @return <code>true</code> if only one variant of the event type may exist.
	 */
	boolean isUnique();

	/**
	 * @return <code>true</code> if events of the type may be published.
	 */
	boolean isPublishable();

	DeliveryQoS getDeliveryQoS();

}
