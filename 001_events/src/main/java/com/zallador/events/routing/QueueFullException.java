/*
 * Routing exception with either a caller's message or, from the no-argument constructor, the
 * bundle text for DEV_DER_E_0061, which NonQueuedException shares.
 */
package com.zallador.events.routing;

import com.zallador.events.messages.internal.Messages;

public class QueueFullException extends EventRoutingException
{
	private static final long serialVersionUID = -5524793371200547327L;

	public QueueFullException(String message)
	{
		super(message);
	}

	public QueueFullException(){ super(Messages.getMessage(Messages.DEV_DER_E_0061));}
}
