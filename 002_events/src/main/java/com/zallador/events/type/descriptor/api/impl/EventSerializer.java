package com.zallador.events.type.descriptor.api.impl;

import com.google.protobuf.Descriptors;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.impl.InternalEvent;

/**
 * This interface is designed to call a special serializer helper that creates the basic
 * types for the Message.Builders of the Protobuf.<br>
 * 
 *
 */
public interface EventSerializer {
		
	/**
	 * This method is responsible to take the value of a type and put this value into 
	 * the field represented by the <code>fieldDescriptor</code>.
	 * After some derivation stuff taken in the doCreateFieldValue(...) method, this 
	 * method is able to return a value that can finally be placed into the field
	 * represented by the given <code>fieldDescriptor</code>.
	 * 
	 * @param internalEvent - the backing <code>InternalEvent</code>
	 * @param typedValue - the value of the event
	 * @param fieldDescriptor - the fielddescriptor that shall be filled with the value
	 * @return - the serialized value to store with the fieldDescriptor in the associated
	 * protobuf message
	 * @throws Exception - if something failed during the verification of the typedValue
	 * or if the field could not be found.
	 */
	<T> Object createFieldValue(InternalEvent internalEvent, final T typedValue,
			final Descriptors.FieldDescriptor fieldDescriptor)
			throws Exception;
	
	/**
	 * This method is responsible to create the internal value for a given field.
	 * It is possible, for example, to modify the input <code>value</code> and return a new object
	 * or to convert a value into something completely another.
	 * As parameter, this method takes the actual field information, the value of the event, and 
	 * the descriptor that describes the field. With <code>internalEvent</code> it is possible to
	 * get access to any other field, without taking them out each in a kind of a circular way 
	 * 
	 * @param internalEvent - the backing <code>InternalEvent</code>
	 * @param value - the value of the actual field, maybe null
	 * @param fieldDescriptor - the field
	 * @return <code>Object</code> - the value to use as backing for the protobuf message
	 */
	<T> Object doCreateFieldValue(InternalEvent internalEvent, final T value,
			final Descriptors.FieldDescriptor fieldDescriptor)
			throws Exception;

	/**
	 * Verifies the given object to be correct with the known <code>TypeDescriptor</code> base.
	 * If there is a failure happening, a specific {@link Exception} is thrown.
	 * 
	 * @param cause - the root exception that caused this verification problem. This exception 
	 * is maybe just added in order to support properly the stack print functionality 
	 * @param javaValue - the value to check
	 * @throws Exception - if the verification fails
	 */
	void verifyType(Throwable cause, Object javaValue) throws Exception;
	
	/**
	 * Sets the current type descriptor on which this serializer is based
	 * @param internalTypeDescriptor - the {@link InternalTypeDescriptor} reference
	 */
	void setTypeDescriptor(InternalTypeDescriptor internalTypeDescriptor);
	
	
}
