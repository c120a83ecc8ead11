/*
 * Collects the qualified name, uniqueness, publishability and delivery quality of service of an
 * event type info. build() copies these values into an immutable EventTypeInfoImpl. The setters do
 * not validate anything; build() only requires a qualified name. The copy constructor starts from
 * an existing info, for example one obtained through toBuilder.
 */
package com.zallador.events.type.info.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;

/**
 * Mutable {@link EventTypeInfo}. The defaults are: unique, publishable and reliable delivery.
 */
public class EventTypeInfoBuilderImpl implements EventTypeInfoBuilder {

	private String qualifiedName;
	private boolean unique = true;
	private boolean publishable = true;
	private DeliveryQoS deliveryQoS = DeliveryQoS.RELIABLE;

	public EventTypeInfoBuilderImpl() {
	}

	/**
	 * Overrides all four defaults with the values of the given info.
	 */
	public EventTypeInfoBuilderImpl(EventTypeInfo info) {
		this.qualifiedName = info.getFullyQualifiedName();
		this.unique = info.isUnique();
		this.publishable = info.isPublishable();
		this.deliveryQoS = info.getDeliveryQoS();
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
	public EventTypeInfoBuilder setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
		return this;
	}

	@Override
	public EventTypeInfoBuilder setUnique(boolean unique) {
		this.unique = unique;
		return this;
	}

	@Override
	public EventTypeInfoBuilder setPublishable(boolean publishable) {
		this.publishable = publishable;
		return this;
	}

	@Override
	public EventTypeInfoBuilder setDeliveryQoS(DeliveryQoS deliveryQoS) {
		this.deliveryQoS = deliveryQoS;
		return this;
	}

	@Override
	public EventTypeInfo build() throws EventException {
		// A builder whose name was never set fails here. EventTypeBuilderImpl avoids this by
		// setting the type's own name on the default info.
		if (qualifiedName == null) {
			throw new EventException(Messages.getMessage("DEVDTE0025"));
		}
		// The result holds a snapshot, so later setter calls do not change it.
		return new EventTypeInfoImpl(qualifiedName, unique, publishable, deliveryQoS);
	}
}
