/*
 * Adapts EventSender onto a NonQueuedSendingRoute, passing each event together with the sender's
 * current persistence flag. The blocking send logs any failure and rethrows it as
 * NonQueuedException. sendAsync instead hands routing runtime failures to the caller's handler
 * rather than throwing them.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.NonQueuedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonQueuedEventSender implements EventSender {

	private static final Logger log = LoggerFactory.getLogger(NonQueuedEventSender.class);
	
	private boolean isPersistent;
	NonQueuedSendingRoute destSendingRoute;
	
	public NonQueuedEventSender(AbstractRoute destSendingRoute, boolean isPersistent) {
		if(log.isDebugEnabled())
			log.debug("[start] NonQueuedEventSender.constructor");
		this.isPersistent = isPersistent;
		// The cast throws ClassCastException at construction if the route given is any other
		// AbstractRoute subclass.
		this.destSendingRoute = (NonQueuedSendingRoute)destSendingRoute;
		if(log.isDebugEnabled())
			log.debug("[end] NonQueuedEventSender.constructor");
	}
	
	public void send(Event event, boolean shouldRedeliver) throws NonQueuedException, EventRoutingException{
		try {
			destSendingRoute.send(event, isPersistent, shouldRedeliver);
		}
		catch(Exception e) {
			log.error(Messages.getMessage("DEVDERE0129"), e);
			throw new NonQueuedException(Messages.getMessage("DEVDERE0129"), e);
		}	
	}
	
	public void sendAsync(Event event, DeliveryCompleteHandler handler, boolean shouldRedeliver) throws NonQueuedException {
		try {
			destSendingRoute.sendAsync(event, isPersistent, handler, shouldRedeliver);
		}
		catch(EventRoutingRuntimeException e) {
			handler.onFailure(e);
		}
	}

	@Override
	public void setPersistentMode(boolean isPersistent){
		// Applies to later sends only; an event already passed to the route keeps the flag it was
		// sent with.
		this.isPersistent = isPersistent;
	}
	
}
