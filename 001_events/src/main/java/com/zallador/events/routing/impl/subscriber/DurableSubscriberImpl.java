/*
 * Durable subscriber that keeps all subscriber behaviour from its parent and adds only
 * closeAndUnsubscribe, which hands the work to the event type infrastructure shared with the
 * parent.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.impl.EventTypeInfrastructure;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.DurableSubscriber;

/**
 * Durable subscriber for reception of events.
 * Durable subscribers inherit from subscriber.
 */
public class DurableSubscriberImpl extends SubscriberImpl implements DurableSubscriber {

	public DurableSubscriberImpl(EventTypeInfrastructure eventTypeInfrastructure, SubscriberInfo subscriberInfo,
			ReceivingRoute subscriberRoute, SubscriberMBean subscriberMBean) {
		super(eventTypeInfrastructure, subscriberInfo, subscriberRoute, subscriberMBean);
	}

	@Override
	public void closeAndUnsubscribe() throws EventRoutingException {
		// Passes this instance and true to closeSubscriber; the closing and unsubscribing
		// themselves happen in the infrastructure, not here.
		getEventTypeInfrastructure().closeSubscriber(this, true);
	}
}
