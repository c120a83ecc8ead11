package com.zallador.events.routing;

/**
 * <p>Exception type to inform that no destination services are available.
 */
public class NoDestinationServicesException extends EventRoutingException {

	private static final long serialVersionUID = -6682068714303176499L;

	/**
	 * There is only a message constructor, so no cause can be attached at construction.
	 */
	public NoDestinationServicesException(final String message) {
		super(message);
	}
}
