/*
 * Delivers events for one event type and stream directly to a destination service, through a
 * Sender created by that service, with no queue in between. The constructor resolves the service,
 * attaches its MBean when JMX is on, and configures the sender with the stream id and an external
 * lock. onStart and onStop then drive the sender's life cycle when it implements LifeCycle. send
 * and sendAsync refuse to send when redelivery is off and the sender already holds an exception.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.NonQueuedException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.AbstractSender;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.StopOption;

import java.util.concurrent.locks.Lock;

public class NonQueuedSendingRoute extends AbstractRoute {
	

	private Sender destinationServiceSender;
	
	public NonQueuedSendingRoute(String destinationServiceName, String eventTypeName, StreamId streamId, EventRoutingInternal eventRouting, Lock externalLock) throws Exception {
		super(eventRouting, destinationServiceName);
		
		Service destinationService = getService();
		// The MBean is looked up by the event type name joined with the stream id, and only when
		// JMX is enabled; otherwise no MBean is set here.
		if(EventRoutingInternal.isJmxEnabled())
			setServiceMBean(destinationService.getMBean(StreamIdHelper.concat(eventTypeName, streamId)));
		
		destinationServiceSender = destinationService.createSender(eventTypeName);
		((AbstractSender)destinationServiceSender).setStreamId(streamId);
		((AbstractSender)destinationServiceSender).setExternalLock(externalLock);	
	}
	
	@Override
	public void onStart() throws Exception {
		ServiceMBean serviceMBean = getServiceMBean();
		
		// Senders that do not implement LifeCycle are left as created: no MBean is attached to
		// them and nothing is started.
		if (LifeCycle.class.isInstance(destinationServiceSender)) {
			LifeCycle destinationServiceSenderAsLifecycle = LifeCycle.class.cast(destinationServiceSender);
			destinationServiceSenderAsLifecycle.setServiceMBean(serviceMBean);
			destinationServiceSenderAsLifecycle.start();
		}
	}
	
	@Override
	public void onStop(StopOption... stopOptions) throws Exception {
		// startStopping runs for every sender and comes before the LifeCycle stop, which only
		// LifeCycle senders receive.
		destinationServiceSender.startStopping();
		
		if (LifeCycle.class.isInstance(destinationServiceSender)) {
			LifeCycle.class.cast(destinationServiceSender).stop(stopOptions);
		}
	}

	public void send(Event data, boolean isPersistent, boolean shouldRedeliver) throws Exception {
		// With shouldRedeliver false, a previously recorded sender exception is rethrown as is and
		// the event is not sent. With true, the event is sent even if an exception is recorded.
		if(!shouldRedeliver && destinationServiceSender.getException() != null){
			throw destinationServiceSender.getException();
		}
		destinationServiceSender.send(data, isPersistent, shouldRedeliver);
	}
	
	public void sendAsync(Event data, boolean isPersistent, DeliveryCompleteHandler handler, boolean shouldRedeliver) {
		// Mirrors send, but reports the recorded exception to the handler wrapped in
		// NonQueuedException and then returns, so nothing is thrown.
		if(!shouldRedeliver && destinationServiceSender.getException() != null){
			handler.onFailure(new NonQueuedException(Messages.getMessage("DEVDERE0129"), destinationServiceSender.getException()));
			return;
		}
		destinationServiceSender.send(data, isPersistent, handler, shouldRedeliver);
	}
	
	public Sender getDestinationServiceSender() {
		return destinationServiceSender;
	}
	
}
