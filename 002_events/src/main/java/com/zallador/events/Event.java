package com.zallador.events;

import com.zallador.events.common.EventException;

/**
 * Represents a created event. Use {@link Event#toBuilder()} to get an
 * {@link EventBuilder} for this event, with which a new {@link Event} can be
 * created using {@link EventBuilder#build()}.
 */
public interface Event extends EventLike {
	
	/**
	 * Converts the event into a builder.
	 * 
	 * @return The corresponding builder.
	 * @throws EventException if the conversion fails
	 */
	EventBuilder toBuilder() throws EventException;

	/**
	 * Returns itself as byte array.
	 * 
	 * @return The byte representation of the actual event.
	 * @throws EventException if the conversion fails
	 */
	byte[] toBytes() throws EventException;
	
	/**
	 * Returns the actual {@link ByteFormat byte format} of this {@link Event Event}.
	 * 
	 * @return the actual byte format
	 */
	ByteFormat getByteFormat();
}
