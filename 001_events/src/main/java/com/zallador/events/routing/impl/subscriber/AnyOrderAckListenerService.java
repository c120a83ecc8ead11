/*
 * Wraps an any-order-acknowledging listener so that every delivered event first updates the
 * received-event statistics and then reaches the wrapped listener. When a subscriber MBean is
 * present, the listener gets a substitute handler that counts each acknowledgement in that MBean
 * before forwarding it. Without an MBean, the original handler is passed through unchanged.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.Event;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.ReceiveInfo;

/**
 * Instances of this class are created to wrap anyOrderAckListeners. These wrappers collect statistics and handle
 * anyOrderAckHandlers.
 */
public class AnyOrderAckListenerService extends ListenerService implements AnyOrderAckListener {

	private AnyOrderAckListener anyOrderAckListener;

	public AnyOrderAckListenerService(AnyOrderAckListener anyOrderAckListener) {
		this.anyOrderAckListener = anyOrderAckListener;
	}

	@Override
	public void onEvent(final Event event, ReceiveInfo receiveInfo, final AnyOrderAckHandler completeHandler) {
		// Runs for every event, whether or not a subscriber MBean exists.
		updateReceivedEventsInServiceMBean();

		final SubscriberMBean subscriberMBean = getSubscriberMBean();
		if (subscriberMBean != null) {
			updateReceivedEventsInSubscriberMBean(subscriberMBean, receiveInfo);

			// The substitute handler captures the MBean and the original handler, so each ackEvent
			// call adds one to the acknowledged count and then acknowledges upstream.
			AnyOrderAckHandler anyOrderAckHandler = new AnyOrderAckHandler() {

				@Override
				public void ackEvent() {
					subscriberMBean.increaseAcknowledgedEventsCount();
					// The count is raised before forwarding, so it stays raised even if the
					// original handler throws.
					completeHandler.ackEvent();
				}
			};

			anyOrderAckListener.onEvent(event, receiveInfo, anyOrderAckHandler);

		} else {
			anyOrderAckListener.onEvent(event, receiveInfo, completeHandler);
		}
	}
}
