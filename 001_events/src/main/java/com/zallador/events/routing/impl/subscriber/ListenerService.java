/*
 * Lifecycle service holding an optional subscriber MBean. It registers the MBean on start and
 * unregisters and drops it on stop, and it offers helpers that raise the received-event counters
 * on the service and subscriber MBeans.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.AbstractLifeCycleImpl;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.subscriber.ReceiveInfo;

public class ListenerService extends AbstractLifeCycleImpl {

	private SubscriberMBean subscriberMBean;

    @Override
    public void onStart() throws Exception {
    	if (subscriberMBean != null){
    		if ( !subscriberMBean.register() ){
    			// A failed registration clears the reference, so onStop skips unregistering and
    			// getSubscriberMBean returns null.
    			subscriberMBean = null;
    		}
    	}
    }

    @Override
    public void onStop(StopOption ... stopOptions) throws Exception {
    	if (subscriberMBean != null){
    		subscriberMBean.unregister();
    		// After stop the MBean is gone, so setSubscriberMBean must be called again before a
    		// restart to keep monitoring.
    		subscriberMBean = null;
    	}
    }
	
    public SubscriberMBean getSubscriberMBean() {
    	return subscriberMBean;
    }
    
    public void setSubscriberMBean(SubscriberMBean subscriberMBean) {
    	this.subscriberMBean = subscriberMBean;
    }

	protected void updateReceivedEventsInServiceMBean() {
		ServiceMBean serviceMBean = getServiceMBean();
		if (serviceMBean != null){
			serviceMBean.increaseReceivedEventsCount();
		}
		
	}

	protected void updateReceivedEventsInSubscriberMBean(SubscriberMBean subscriberMBean, ReceiveInfo receiveInfo) {
		subscriberMBean.increaseReceivedEventsCount();
		// The redelivered flag is a nullable Boolean, so null is checked before unboxing and
		// counts as not redelivered.
		if (receiveInfo != null && receiveInfo.isRedelivered() != null && receiveInfo.isRedelivered()){
			subscriberMBean.increaseReceivedRedeliveredEventsCount();
		}
	}
}
