package com.zallador.events.routing.configuration.service;

/**
 * Exception thrown by configuration types when something goes wrong.
 */
public class RoutingException extends Exception {

	public RoutingException(final String string) {
		super(string);
	}

	/**
	 * Takes Exception, not Throwable, so an Error cannot be wrapped as the cause.
	 */
	public RoutingException(final Exception e) {
        super(e);
	}

	public RoutingException(final String message, final Exception e) {
		super(message, e);
	}

}
