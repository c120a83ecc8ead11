/*
 * Routing exception carrying only a message, with no constructor that accepts a cause.
 */
package com.zallador.events.routing;

public class ObserverTerminatedException extends EventRoutingException
{

	private static final long serialVersionUID = -3101477591599021258L;

	public ObserverTerminatedException(String message)
	{
		super(message);
	}
}
