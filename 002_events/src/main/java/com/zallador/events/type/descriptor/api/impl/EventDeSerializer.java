package com.zallador.events.type.descriptor.api.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.impl.InternalEvent;

/**
 * This is the counter-interface to the serializer. It provides the methods to 
 * convert the protobuf values back into Java values.
 * 
 *
 */
public interface EventDeSerializer {

	/**
	 * This method is responsible to read a value from the given object and 
	 * return the Event-related value that can be stored either on an Event or an 
	 * EventBuilder
	 * 
	 * @param internalEvent - the internalEvent that provides the value
	 * @param object - the object that shall be read by this type
	 * @return <code>Object</code> - the object read by this type. It shall have the
	 * same fields as this type or be of the same TypeDescriptor
	 * @throws EventException - if an error occurred while reading  
	 */
	Object getJavaFieldValue(final InternalEvent internalEvent, final Object object)
			throws EventException;
	
	/**
	 * Sets the current type descriptor that refers to this serializer
	 * @param internalTypeDescriptor - the internal type descriptor
	 */
	void setTypeDescriptor(InternalTypeDescriptor internalTypeDescriptor);
	
	/**
	 * Returns the byte format of the backing serializer
	 * @return <code>ByteFormat</code> - the byte format
	 */
	ByteFormat getByteFormat();
}
