package com.zallador.events.routing;

/**
 * <p>Exception type to inform that the event is not publishable</p>
 *
 */
public class NotPublishableException extends EventRoutingException
{

	private static final long serialVersionUID = 1L;

	/**
	 * It takes only a message; no constructor accepts a cause.
	 */
	public NotPublishableException(String message) {
		super(message);
	}

}
