/*
 * Connects a subscriber to a source service by building a receiver from the subscriber's info and,
 * for known info types, a listener wrapper around the subscriber's own listener. The constructor
 * puts the wrapper into the info before asking the service for a receiver, so any listener the
 * receiver reads from that info is the wrapper. onStart gives the route's service MBean to the
 * wrapper and then to the receiver if it implements LifeCycle, starting each in that order. onStop
 * halts event reception first and always stops both afterwards.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.impl.AbstractRoute;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.SubscriberParams;

public class ReceivingRoute extends AbstractRoute {

    /**
     * Created once by the stream service from the subscriber info; on stop it stops receiving
     * before the wrapper and then the receiver itself are stopped.
     */
    private Receiver sourceServiceReceiver;

    // Wraps the subscriber's listener; null for subscriber info types that are not handled
    private ListenerService listenerService;

    public ReceivingRoute(String sourceServiceName, EventRoutingInternal eventRouting, SubscriberInfo subsriberInfo, SubscriberMBean subscriberMBean) throws Exception {

        super(eventRouting, sourceServiceName);

        Service streamService = getService();

        // Without JMX no service MBean is set here, so onStart hands on whatever getServiceMBean
        // returns.
        if(EventRoutingInternal.isJmxEnabled()) {
            SubscriberParams subscriberParams = subsriberInfo.getSubscriberParams();
            String eventTypeName = subscriberParams.getEventType().getFullyQualifiedName();
            // The MBean key is the event type's full name, joined to the stream id with '-' when
            // there is one, e.g. "a.B" with stream "s1" gives "a.B-s1"; with no stream id it is
            // just "a.B".
            this.setServiceMBean(streamService.getMBean(StreamIdHelper.concat(eventTypeName, subscriberParams.getStreamId())));
        }

        // Must come before createReceiver, because it replaces the listener stored in the info
        // with the wrapper.
        listenerService = createListenerService(subsriberInfo);
        // The wrapper is null when the info type matches no branch in createListenerService; then
        // no subscriber MBean is attached.
        if (listenerService != null) {
            listenerService.setSubscriberMBean(subscriberMBean);
        }

        sourceServiceReceiver = streamService.createReceiver(subsriberInfo);
    }

    @Override
    public void onStart() throws Exception {

        // The listener wrapper is started before the receiver, and both get the same service
        // MBean.
        if (listenerService != null) {
            listenerService.setServiceMBean(getServiceMBean());
            listenerService.start();
        }

        // A receiver that does not implement LifeCycle gets neither the MBean nor a start call.
        if (LifeCycle.class.isInstance(sourceServiceReceiver)) {
            LifeCycle sourceServiceReceiverAsLifecycle = LifeCycle.class.cast(sourceServiceReceiver);
            sourceServiceReceiverAsLifecycle.setServiceMBean(getServiceMBean());
            sourceServiceReceiverAsLifecycle.start();
        }
    }

    @Override
	public void onStop(StopOption... stopOptions) throws Exception {

        // The finally block stops the wrapper and the receiver even if stopReceivingEvents throws;
        // that exception still propagates afterwards unless one of the stop calls throws and
        // replaces it.
        try {
            sourceServiceReceiver.stopReceivingEvents();

        } finally {
            if (listenerService != null)
                listenerService.stop(stopOptions);

            if (LifeCycle.class.isInstance(sourceServiceReceiver))
                LifeCycle.class.cast(sourceServiceReceiver).stop(stopOptions);
        }
    }

    /**
     * Checks the info types in a fixed order and the first match wins. In-order ack infos get an
     * InOrderAckListenerService; exclusive any-order, shared and serial durable infos all get an
     * AnyOrderAckListenerService; exclusive non-durable infos get an AutoAckListenerService. Each
     * branch writes the wrapper back into the info, and any other type returns null and leaves the
     * info unchanged.
     */
    private ListenerService createListenerService(SubscriberInfo subscriberInfo) {

        ListenerService listenerService = null;

        if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
            ExclusiveDurableInOrderAckSubscriberInfo exclusiveDurableInOrderAckSubscriberInfo = ExclusiveDurableInOrderAckSubscriberInfo.class.cast(subscriberInfo);
            InOrderAckListenerService inOrderAckListenerService = new InOrderAckListenerService(exclusiveDurableInOrderAckSubscriberInfo.getInOrderAckListener());
            exclusiveDurableInOrderAckSubscriberInfo.setInOrderAckListener(inOrderAckListenerService);
            listenerService = inOrderAckListenerService;

        } else if (ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
            ExclusiveDurableAnyOrderAckSubscriberInfo exclusiveDurableAnyOrderAckSubscriberInfo = ExclusiveDurableAnyOrderAckSubscriberInfo.class.cast(subscriberInfo);
            AnyOrderAckListenerService anyOrderAckListenerService = new AnyOrderAckListenerService(exclusiveDurableAnyOrderAckSubscriberInfo.getAnyOrderAckListener());
            exclusiveDurableAnyOrderAckSubscriberInfo.setAnyOrderAckListener(anyOrderAckListenerService);
            listenerService = anyOrderAckListenerService;

        } else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
            SharedDurableSubscriberInfo sharedDurableSubscriberInfo = SharedDurableSubscriberInfo.class.cast(subscriberInfo);
            AnyOrderAckListenerService anyOrderAckListenerService = new AnyOrderAckListenerService(sharedDurableSubscriberInfo.getAnyOrderAckListener());
            sharedDurableSubscriberInfo.setAnyOrderAckListener(anyOrderAckListenerService);
            listenerService = anyOrderAckListenerService;

        } else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
            SerialDurableSubscriberInfo serialDurableSubscriberInfo = SerialDurableSubscriberInfo.class.cast(subscriberInfo);
            AnyOrderAckListenerService anyOrderAckListenerService = new AnyOrderAckListenerService(serialDurableSubscriberInfo.getAnyOrderAckListener());
            serialDurableSubscriberInfo.setAnyOrderAckListener(anyOrderAckListenerService);
            listenerService = anyOrderAckListenerService;

        } else if (ExclusiveNonDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
            ExclusiveNonDurableSubscriberInfo exclusiveNonDurableSubscriberInfo = ExclusiveNonDurableSubscriberInfo.class.cast(subscriberInfo);
            AutoAckListenerService autoAckListenerService = new AutoAckListenerService(exclusiveNonDurableSubscriberInfo.getAutoAckListener());
            exclusiveNonDurableSubscriberInfo.setAutoAckListener(autoAckListenerService);
            listenerService = autoAckListenerService;
        }

        return listenerService;
    }

	/**
	 * Returns the receiver that the constructor obtained from the stream service.
	 */
	public Receiver getReceiver() {
		return sourceServiceReceiver;
	}
}
