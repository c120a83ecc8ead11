package com.zallador.events.common;

import com.zallador.events.type.descriptor.api.impl.EventContextException;

/**
 * Thrown, if an event is recursive, i.e. an event includes it self as field.
 */
public class EventRecursionException extends EventContextException {

	private static final long serialVersionUID = -3498882063494106320L;

	/**
	 * Being an EventContextException, this is also handled by callers that catch that type.
	 */
	public EventRecursionException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventRecursionException(String message) {
		super(message);
	}

	public EventRecursionException(Throwable cause) {
		super(cause);
	}

}
