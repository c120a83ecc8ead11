/*
 * Base checked exception of the event API, made from a message, a cause, or both, which are passed
 * unchanged to Exception.
 */
package com.zallador.events.common;

/**
 * Base exception of the event API.
 */
public class EventException extends Exception {

	private static final long serialVersionUID = 5735414640386314385L;

	public EventException(String message) {
		super(message);
	}

	public EventException(Throwable cause) {
		super(cause);
	}

	public EventException(String message, Throwable cause) {
		super(message, cause);
	}

}
