package com.zallador.events.routing;

/**
 * <p>Exception type to inform that no source service is available.
 */
public class NoSourceServiceException extends EventRoutingException {

	private static final long serialVersionUID = 4651764470411661231L;

	/**
	 * There is only a message constructor, so no cause can be attached at construction.
	 */
	public NoSourceServiceException(final String message) {
		super(message);
	}
}
