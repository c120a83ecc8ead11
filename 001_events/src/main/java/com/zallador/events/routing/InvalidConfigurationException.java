package com.zallador.events.routing;

/**
 * <p>Exception type to inform that the routing configuration cannot be read or is not valid</p>
 *
 */
public class InvalidConfigurationException extends EventRoutingException
{

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
