/*
 * Unchecked counterpart of EventRoutingException; unlike that class it has no cause-only
 * constructor, so a message must always be given.
 */
package com.zallador.events.routing;

/**
 * Runtime version of  {@link com.zallador.events.routing.EventRoutingException}
 *
 */
public class EventRoutingRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -1130851883623061708L;

	public EventRoutingRuntimeException(String message) {
		super(message);
	}
	
	public EventRoutingRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	

}
