/*
 * Event backed by a protobuf DynamicMessage, serialized by writing that message's bytes. The cast
 * throws ClassCastException if the stored message is any other MessageOrBuilder, such as a
 * builder.
 */
package com.zallador.events.impl;

import com.google.protobuf.DynamicMessage;
import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;

public abstract class AbstractEvent extends AbstractEventLike implements Event {

	public AbstractEvent(EventType eventType) {
		super(eventType);
	}

	public DynamicMessage getDynamicMessage() throws EventException {
		return (DynamicMessage) getInternalMessage();
	}

    @Override
	public byte[] toBytes() throws EventException {
		return getDynamicMessage().toByteArray();
	}

}
