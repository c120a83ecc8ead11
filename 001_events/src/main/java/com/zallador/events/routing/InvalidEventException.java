package com.zallador.events.routing;

/**
 * <p>Exception type to inform that the event cannot be routed as it is</p>
 *
 */
public class InvalidEventException extends EventRoutingException
{

	private static final long serialVersionUID = 1L;

	public InvalidEventException(String message) {
		super(message);
	}

}
