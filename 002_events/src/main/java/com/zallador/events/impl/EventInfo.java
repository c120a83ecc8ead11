/*
 * Holds an event's type, internal message, byte format and the list of event types for base
 * information as plain mutable properties with no checks.
 */
package com.zallador.events.impl;

import com.google.protobuf.MessageOrBuilder;
import com.zallador.events.ByteFormat;
import com.zallador.events.type.EventType;

import java.util.List;

/**
 * Contains information specific to the event
 */
public class EventInfo {
	/**
	 * Null until set; no empty list is substituted.
	 */
	private List<EventType> eventTypesForBaseInfo = null;
	private EventType eventTypeDefinition;
	/**
	 * Declared as MessageOrBuilder so it can hold either a built message or a builder.
	 */
	private MessageOrBuilder internalMessage;
	/**
	 * Defaults to DES1_PROTO25 until setByteFormat is called.
	 */
	private ByteFormat byteFormat = ByteFormat.DES1_PROTO25;

	public List<EventType> getEventTypesForBaseInfoList() {
		return eventTypesForBaseInfo;
	}

	public void setEventTypesForBaseInfoList(List<EventType> eventTypesForBaseInfo) {
		this.eventTypesForBaseInfo = eventTypesForBaseInfo;
	}

	public EventType getEventTypeDefinition() {
		return eventTypeDefinition;
	}

	public void setEventTypeDefinition(EventType eventTypeDefinition) {
		this.eventTypeDefinition = eventTypeDefinition;
	}

	public MessageOrBuilder getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(MessageOrBuilder internalMessage) {
		this.internalMessage = internalMessage;
	}

	public ByteFormat getByteFormat() {
		return this.byteFormat;
	}

	public void setByteFormat(ByteFormat byteFormat) {
		this.byteFormat = byteFormat;
	}
}
