/*
 * Checked base exception for routing failures, also thrown directly by StreamId.from for a
 * rejected id; subclasses pass a message, a cause or both to these constructors.
 */
package com.zallador.events.routing;

public class EventRoutingException extends Exception {

	private static final long serialVersionUID = -1331517714827375848L;

	public EventRoutingException(final String message) {
		super(message);
	}

	public EventRoutingException(final Throwable cause) {
		super(cause);
	}

	public EventRoutingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
