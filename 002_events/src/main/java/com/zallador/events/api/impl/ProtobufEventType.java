/*
 * Marks an event type that can report its protobuf descriptor name.
 */
package com.zallador.events.api.impl;

import com.zallador.events.common.EventException;

public interface ProtobufEventType {

	public String getProtobufDescriptorName() throws EventException;

}
