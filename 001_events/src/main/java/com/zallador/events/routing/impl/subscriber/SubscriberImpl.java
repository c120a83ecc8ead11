/*
 * Handle given to a subscriber that holds its event type infrastructure, subscriber info,
 * receiving route and monitoring MBean. Closing does not release anything here: it passes this
 * handle and a false flag to the infrastructure's closeSubscriber.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.impl.EventTypeInfrastructure;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.Subscriber;

public class SubscriberImpl implements Subscriber {

    private EventTypeInfrastructure eti;
    private SubscriberInfo subscriberInfo;		
    private ReceivingRoute route;
    private SubscriberMBean subscriberMBean;

    public SubscriberImpl(EventTypeInfrastructure eti, SubscriberInfo subscriberInfo, ReceivingRoute subscriberRoute, SubscriberMBean subscriberMBean) {

        this.eti = eti;
        this.subscriberInfo = subscriberInfo;
        this.route = subscriberRoute;
        this.subscriberMBean = subscriberMBean;
    }

    public void close() throws EventRoutingException {
    	eti.closeSubscriber(this, false);
    }
    
    public SubscriberInfo getSubscriberInfo() {
        return subscriberInfo;
    }
    
	public ReceivingRoute getRoute() {
		return route;
	}

	/**
	 * The route can be swapped after construction, and getRoute returns whichever route was set
	 * last.
	 */
	public void setRoute(ReceivingRoute route) {
		this.route = route;
	}
	
	public SubscriberMBean getSubscriberMBean() {
		return subscriberMBean;
	}
	
	protected EventTypeInfrastructure getEventTypeInfrastructure() {
		return eti;
	}
}
