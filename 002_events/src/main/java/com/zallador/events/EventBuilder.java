package com.zallador.events;

import com.zallador.events.common.EventException;

/**
 * The EventBuilder can be used to fill values in a {@link EventBuilder} and
 * later on build an instance of {@link Event} with this data.
 */
public interface EventBuilder extends EventLike {

	/**
	 * Sets the value for the given field.
	 * 
	 * @param name
	 *            The name of the field to be set.
	 * @param value
	 *            The value to set.
	 * @return This <code>EventBuilder</code>.
	 * @throws EventException
	 *             if the value cannot be set.
	 */
	<T> EventBuilder setValue(String name, T value) throws EventException;

	/**
	 * Creates an {@link Event} with the current values provided in this
	 * {@link EventBuilder}.
	 * 
	 * @return The {@link Event Event} for the fields filled into this
	 *         {@link EventBuilder}.
	 * @throws EventException
	 *             The {@link EventBuilder} is invalid.
	 */
	Event build() throws EventException;

	/**
	 * Resets the fields of this builder.
	 * 
	 * @return This <code>EventBuilder</code>.
	 * @throws EventException if the reset fails
	 */
	EventBuilder reset() throws EventException;
}
