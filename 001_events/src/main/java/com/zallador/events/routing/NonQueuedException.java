/*
 * Routing exception that takes a caller's message, with or without a cause, or builds its text
 * from the bundle.
 */
package com.zallador.events.routing;

import com.zallador.events.messages.internal.Messages;

public class NonQueuedException extends EventRoutingException
{
	private static final long serialVersionUID = 1745487249155719572L;

	/**
	 * Uses the same key as the no-argument QueueFullException, so both yield identical text,
	 * prefixed with "[DEVDERE0061] ".
	 */
	public NonQueuedException(){ super(Messages.getMessage(Messages.DEV_DER_E_0061));}

	public NonQueuedException(String message)
	{
		super(message);
	}

	public NonQueuedException(String message, Throwable cause)
	{
		super(message, cause);
	}	
}
