/*
 * Fluent setters return the builder so calls can be chained. build() turns the values into an
 * immutable EventTypeInfo and may fail with an EventException.
 */
package com.zallador.events.type.info;

import com.zallador.events.common.EventException;

public interface EventTypeInfoBuilder extends EventTypeInfoLike {

	EventTypeInfoBuilder setQualifiedName(String qualifiedName);

	EventTypeInfoBuilder setUnique(boolean unique);

	EventTypeInfoBuilder setPublishable(boolean publishable);

	EventTypeInfoBuilder setDeliveryQoS(DeliveryQoS deliveryQoS);

	EventTypeInfo build() throws EventException;

}
