/*
 * Routing exception with only a message constructor, so no cause can be attached.
 */
package com.zallador.events.routing;

public class UnsupportedSubscriberException extends EventRoutingException {
	
	private static final long serialVersionUID = -7627545174874791211L;

	public UnsupportedSubscriberException(String message) {
		super(message);
	}
}
