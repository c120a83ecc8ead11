package com.zallador.events;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.descriptor.impl.AbstractTypeDescriptor;
import com.zallador.events.type.nonosgi.FactoryProvider;

/**
 * The {@link EventLike EventLike} can be used for reading fields from a {@link Event Event} or for
 * filling the data of an {@link Event Event} via a {@link EventBuilder EventBuilder}.
 */
public interface EventLike {
	
	// default value of the string type descriptor
	public static final String STRING_DEFAULT_VALUE = (String) ((AbstractTypeDescriptor) FactoryProvider.getTypeFactory().getTypeDescriptorFactory().string()).getDefaultValue();
	 
	/**
	 * Returns the value of the field with the given name.
	 * 
	 * @param name
	 *            The name of the field whose value should be returned.
	 * @return The value.
	 * @throws EventException
	 *             if the value cannot be retrieved.
	 */
	<T> T getValue(String name) throws EventException;

	/**
	 * Returns whether the value for the given field has been set.
	 * 
	 * @param name
	 *            The name of the field.
	 * @return <code>true</code> if the value has been set.
	 * @throws EventException
	 *             if the lookup fails.
	 */
	boolean hasValue(String name) throws EventException;

	/**
	 * The {@link EventType EventType} that describes this event.
	 * 
	 * @return The {@link EventType EventType}.
	 */
	EventType getTypeDefinition();

	/**
	 * Extracts the id of the event from the current {@link EventLike EventLike}
	 * instance.
	 * 
	 * @return The id of the event.
	 * @throws EventException
	 *             If the id cannot be extracted.
	 */
	String getEventId() throws EventException;
}
