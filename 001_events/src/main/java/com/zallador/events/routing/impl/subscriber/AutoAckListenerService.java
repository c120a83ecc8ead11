/*
 * Wraps an auto-acknowledging listener to collect statistics around each event. Received counts
 * are updated before delivery, and when a subscriber MBean exists an acknowledgement is counted
 * after the wrapped listener returns.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.Event;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.subscriber.AutoAckListener;

/**
 * Instances of this class are created to wrap all autoAckListeners. These wrappers collect statistics.
 */
public class AutoAckListenerService extends ListenerService implements AutoAckListener {

	private AutoAckListener autoAckListener;

	public AutoAckListenerService(AutoAckListener autoAckListener) {
		this.autoAckListener = autoAckListener;
	}

	@Override
	public void onEvent(Event event) {
		updateReceivedEventsInServiceMBean();

		SubscriberMBean subscriberMBean = getSubscriberMBean();
		if (subscriberMBean != null) {
			// This listener type receives no receive info, so null is passed.
			updateReceivedEventsInSubscriberMBean(subscriberMBean, null);

			autoAckListener.onEvent(event);
			// Counted only when onEvent returns normally; if the listener throws, no
			// acknowledgement is recorded.
			subscriberMBean.increaseAcknowledgedEventsCount();
		} else {
			autoAckListener.onEvent(event);
		}
	}
}
