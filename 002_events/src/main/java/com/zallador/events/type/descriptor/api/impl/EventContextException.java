package com.zallador.events.type.descriptor.api.impl;

import com.zallador.events.common.EventException;

/**
 * This class represents the {@link EventException} enriched with additional information
 * about the failure occured. Since this <code>EventException</code> is my travel from the information resource,
 * all clients I will pass will not know anything about the "upper layers", they will know only about the last 
 * {@link EventException} passed to them. The arising problem is that an occured {@link NullPointerException}, for example, 
 * will only have the location of where the Throwable originally has occured; and some attached stack trace to give an even
 * more precise information wheres the exception was created. However, sometimes you want to have even more precise information
 * which accessors of Event and EventBuilder were involved to store the information at a certain point in the object. This
 * information can be stored in this class.<br>
 * 
 *
 */
public class EventContextException extends EventException {
	
	private static final long serialVersionUID = -3498882063494106320L;
	
	/**
	 * Keep the reference to the original exception in order to be able to carry
	 * out the right context information
	 */
	private Throwable orig;


	/**
	 *
	 * @param message
	 * @param cause
	 */
	public EventContextException(final String message, final Throwable cause) {
		super(message, cause);
		
		// Only the two-argument constructors record an original; the message-only and cause-only
		// constructors leave it null.
		this.orig = cause;
	}

	/**
	 * @param message
	 */
	public EventContextException(final String message) {
		super(message);
	}
	
	/**
	 * @param cause
	 */
	public EventContextException(final Throwable cause) {
		super(cause);
	}
	
	/**
	 * @param string
	 * @param orig
	 */
	public EventContextException(final String string, final EventContextException orig) {
		super(string, orig);
		
		// Takes the original from the wrapped exception rather than the wrapper, so a chain of
		// context exceptions keeps pointing at the first cause. A null orig fails here with a
		// NullPointerException.
		this.orig = orig.getOriginal();
	}
	
	/**
	 * Return the original wrapped exception
	 * @return <code>Throwable</code> - the original exception
	 */
	public Throwable getOriginal() {
		
		// May be null, depending on which constructor was used.
		return this.orig;
	}

}
