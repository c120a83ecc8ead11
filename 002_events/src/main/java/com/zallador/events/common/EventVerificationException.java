package com.zallador.events.common;

import com.zallador.events.type.descriptor.api.impl.EventContextException;

/**
 * Thrown, if an event is not correct, i.e. field values do not
 * conform with the expected types.
 */
public class EventVerificationException extends EventContextException {

	private static final long serialVersionUID = -3498882063494106320L;

	/**
	 * Being an EventContextException, this is also handled by callers that catch that type.
	 */
	public EventVerificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventVerificationException(String message) {
		super(message);
	}

	public EventVerificationException(Throwable cause) {
		super(cause);
	}

}
