package com.zallador.events.routing;

/**
 * <p>Exception type to inform that event routing has been stopped.
 */
public class EventRoutingStoppedException extends EventRoutingException {

	private static final long serialVersionUID = -1307001823061420405L;

	/**
	 * It extends EventRoutingException, so handlers catching the base type also receive this stop
	 * signal.
	 */
	public EventRoutingStoppedException(final String message) {
		super(message);
	}

	public EventRoutingStoppedException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
