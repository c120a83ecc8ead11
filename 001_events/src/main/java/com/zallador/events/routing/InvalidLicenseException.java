/*
 * Routing exception that always requires a cause, given alone or together with a message.
 */
package com.zallador.events.routing;

public class InvalidLicenseException extends EventRoutingException
{
	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(final Throwable cause) {
		super(cause);
	}

	public InvalidLicenseException(final String message, final Throwable cause) {
		super(message, cause);
	}


}
