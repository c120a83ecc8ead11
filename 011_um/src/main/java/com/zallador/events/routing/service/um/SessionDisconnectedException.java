/*
 * Checked exception for a disconnected UM session; callers must catch or declare it, and it can
 * carry a message, a cause, or both.
 */
package com.zallador.events.routing.service.um;

/**
 * Signals that a UM session is disconnected.
 *
 */
public class SessionDisconnectedException extends Exception {

	private static final long serialVersionUID = -3700233333871171681L;

	public SessionDisconnectedException(final String message) {
		super(message);
	}

	/**
	 * Throwable takes the message from cause.toString(), or null when cause is null.
	 */
	public SessionDisconnectedException(final Throwable cause) {
		super(cause);
	}

	public SessionDisconnectedException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
