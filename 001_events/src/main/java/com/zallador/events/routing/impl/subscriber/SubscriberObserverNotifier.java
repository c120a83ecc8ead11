/*
 * Turns connection state reports into SubscriberStatus notifications for a SubscriberObserver.
 * Between calls it keeps the last state and exception. A notification goes out only when the state
 * changes, or when a disconnected report brings an exception of a different class than the
 * previous one. The state is null until the first report, so the first report always notifies.
 * RuntimeExceptions from the observer's notify are logged rather than thrown.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberObserverNotifier {

	private static final Logger log = LoggerFactory.getLogger(SubscriberObserverNotifier.class);

	private String subscriberId;
	private String serviceId;
	private SubscriberObserver observer;
	private Boolean wasConnected;
	private Exception previousException;
	
	public SubscriberObserverNotifier(String subscriberId, String serviceId, SubscriberObserver observer) {
		this.subscriberId = subscriberId;
		this.serviceId = serviceId;
		this.observer = observer;
	}
	
    /**
     * Goes straight to the observer with no filtering and no catch, so anything the observer
     * throws reaches the caller.
     */
    public void sendEventProcessingExceptionNotification(Exception exception) {    
    	observer.onEventProcessingException(exception);
    }

    public void sendNotification(Exception exception) {
    	// Repeats the last known state with the new exception, and an unknown state counts as
    	// disconnected. Example: last disconnected with an IOException, then called with a
    	// TimeoutException, so the class check below sends a new DISCONNECTED status.
    	boolean isConnected = wasConnected != null && wasConnected;
    	sendNotification(isConnected, exception);
    }
    
	public void sendNotification(boolean isConnected, Exception exception) {
		
		boolean shouldSendNotification = false;
		Instant connectTime = null;
		Instant disconnectTime = null;
		
		if(isConnected) {
			// Notify only on wasConnected != isConnected to prevent too many notifies
			if(wasConnected == null || !wasConnected) {
				connectTime = Instant.now();
				shouldSendNotification = true;
			}
		} else {
			// Notify only on wasConnected != isConnected to prevent too many notifies
			// Notify on differing exception type, to give a more detailed disconnection reason
			if(wasConnected == null || wasConnected) {
				disconnectTime = Instant.now();
				shouldSendNotification = true;
			}
			// Two exceptions of the same class in a row are not reported again, and a null on
			// either side skips this check.
			if(exception != null && previousException != null && !previousException.getClass().equals(exception.getClass())) {
				disconnectTime = Instant.now();
				shouldSendNotification = true;
			}
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Received a 'isConnected = {}' notification from subscriber '{}' consuming from service '{}', " + 
					"previous state - isConnected = '{}'.", isConnected, subscriberId, serviceId, wasConnected);
		}
		// The state is updated even when nothing is sent. A call with no exception clears
		// previousException, so the next exception cannot pass the class check.
		wasConnected = isConnected;
		previousException = exception;
		
		if(shouldSendNotification) {
			SubscriberStatus.Status connectionStatus = isConnected ? SubscriberStatus.Status.CONNECTED : SubscriberStatus.Status.DISCONNECTED; 
			// Only the time for the reported state is set: connectTime for CONNECTED,
			// disconnectTime for DISCONNECTED, and the other is null.
			SubscriberStatus status = new SubscriberStatusImpl(connectionStatus, subscriberId, serviceId, exception, disconnectTime, connectTime);
			
			notifyQuietly(status);
		}
	}
	
	private void notifyQuietly(SubscriberStatus status) {
		try {
			observer.notify(status);
		
        // Exceptions that are thrown by the user are caught and logged here, and not propagated to the implementation of the router.
		} catch (RuntimeException re) {
			log.error(Messages.getMessage("DEVDERE0009", observer), re);
		}
	}
}
