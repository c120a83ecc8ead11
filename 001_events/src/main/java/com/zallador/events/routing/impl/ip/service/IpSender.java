/*
 * Sends events into an in-process channel. setIpChannel must be called before any send, and
 * onStart captures the service MBean that sends report their status to. Only the doSend overload
 * that takes a DeliveryCompleteHandler stores events; the other one always throws. When an MBean
 * was captured, the caller's handler is wrapped so that each result first updates the MBean's
 * sending status and is then forwarded, with the event keys passed through unchanged.
 */
package com.zallador.events.routing.impl.ip.service;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.impl.EventRoutingLoggingUtil;
import com.zallador.events.routing.impl.ip.EventKeysAwareDeliveryCompleteHandler;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.AbstractSender;
import com.zallador.events.routing.service.StopOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpSender extends AbstractSender {

	private static final Logger log = LoggerFactory.getLogger(IpSender.class);

	private IpChannel ipChannel;
	private ServiceMBean serviceMBean;

	public IpSender(String eventTypeName) {
		super(null, eventTypeName);
	}

	public void setIpChannel(IpChannel ipChannel) {
		this.ipChannel = ipChannel;
	}

	@Override
	public void doSend(Event event, boolean reliable, boolean shoudlRedeliver) throws Exception {
		// Sending without a delivery handler is rejected every time with an EventRoutingException.
		throw new EventRoutingException(Messages.getMessage("DEVDERE0047"));
	}

	@Override
	public void doSend(final Event event, boolean reliable, final DeliveryCompleteHandler deliveryHandler,
			boolean shouldRedeliver) {
		// A connected notification is sent on every send, before the event is stored and whatever
		// the outcome.
		sendNotification(true, null);
		if (serviceMBean != null) {
			// This cast requires the caller's handler to be an
			// EventKeysAwareDeliveryCompleteHandler whenever an MBean is present. Without an MBean
			// the handler is passed through as given.
			final EventKeysAwareDeliveryCompleteHandler originalHandler = EventKeysAwareDeliveryCompleteHandler.class
					.cast(deliveryHandler);
			ipChannel.storeEvent(event, new EventKeysAwareDeliveryCompleteHandler() {

				@Override
				public void onSuccess() {
					serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.GREEN, null);
					originalHandler.onSuccess();
				}

				@Override
				public void onFailure(Exception exception) {
					// The RED status carries the exception's message, which may be null.
					serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.RED, exception.getMessage());
					originalHandler.onFailure(exception);
				}

				@Override
				public long getDestEventKey() {
					return originalHandler.getDestEventKey();
				}

				@Override
				public long getDataEventKey() {
					return originalHandler.getDataEventKey();
				}

			});
		} else {
			ipChannel.storeEvent(event, deliveryHandler);
		}
	}

	@Override
	public void startStopping() {
	}

	@Override
	public void onStart() throws Exception {
		EventRoutingLoggingUtil.logStarting(log, this);
		// Read once at start. If no MBean is available then, later sends skip status tracking.
		serviceMBean = getServiceMBean();
		EventRoutingLoggingUtil.logStarted(log, this);
	}

	@Override
	public void onStop(StopOption... stopOptions) throws Exception {
		EventRoutingLoggingUtil.logStopping(log, this);
		EventRoutingLoggingUtil.logStopped(log, this);
	}
}
