/*
 * Non-durable subscriber that adds no state or behaviour of its own: it passes the infrastructure,
 * subscriber info, route and MBean straight to SubscriberImpl and takes on the
 * NonDurableSubscriber type.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.impl.EventTypeInfrastructure;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.NonDurableSubscriber;

public class NonDurableSubscriberImpl extends SubscriberImpl implements NonDurableSubscriber {


	public NonDurableSubscriberImpl(EventTypeInfrastructure eti, SubscriberInfo subscriberInfo, ReceivingRoute subscriberRoute, SubscriberMBean subscriberMBean) {
		super(eti, subscriberInfo, subscriberRoute, subscriberMBean);
	}

}
