/*
 * Creates TypeDescriptor instances, one method for each Kind value. Array and map are the only
 * methods declaring EventException, while eventType wraps an existing EventType and unknown keeps
 * just a name.
 */
package com.zallador.events.type;

import com.zallador.events.common.EventException;

public interface TypeDescriptorFactory {

	TypeDescriptor string();

	TypeDescriptor bool();

	TypeDescriptor int64();

	TypeDescriptor int32();

	TypeDescriptor float64();

	TypeDescriptor float32();

	TypeDescriptor bytes();

	TypeDescriptor eventType(EventType eventType);

	TypeDescriptor array(TypeDescriptor element, int dimensions) throws EventException;

	TypeDescriptor map(TypeDescriptor key, TypeDescriptor value) throws EventException;

	TypeDescriptor any();

	TypeDescriptor unknown(String name);

	TypeDescriptor time();

}
