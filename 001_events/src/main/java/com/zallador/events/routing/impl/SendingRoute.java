/*
 * Connects an IP queue to a destination service. A sender is obtained from the named service for
 * one event type and stream, optionally exposed through a JMX service MBean, and wrapped by an
 * IpStorageReader that pulls from the shared IpQueue. onStart starts the sender (when it is a
 * LifeCycle) and then the reader. onStop winds both down, wakes producers blocked on storage space
 * and, for removal-type stop options, clears the storage. The MBean set during construction is
 * later handed to both sender and reader in onStart.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.ip.IpQueue;
import com.zallador.events.routing.impl.ip.IpStorageReader;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.AbstractSender;
import com.zallador.events.routing.service.AbstractServiceImpl;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.ReceiverStopOption;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.StopOption;

import java.util.concurrent.locks.Lock;

public class SendingRoute extends AbstractRoute {
    /**
     * Built in the first constructor around the destination sender and the queue; its id is
     * applied only when the route starts.
     */
    protected IpStorageReader ipStorageReader;
    protected Sender destinationServiceSender;
    protected IpQueue ipQueue;
    protected String ipStorageReaderId;

    /**
     * The MBean name joins the event type and stream id, so each type/stream pair gets its own
     * MBean on the service. The sender is fully configured before the listener sees it, and the
     * reader is created last, once the sender it wraps is ready.
     */
    public SendingRoute(String destinationServiceName, String ipStorageReaderId, String eventTypeName, StreamId streamId,
                        EventRoutingInternal eventRouting, IpQueue ipQueue, SenderCreatedListener senderCreatedListener, Lock externalLock
    ) throws Exception {

        super(eventRouting,destinationServiceName);
        this.ipStorageReaderId = ipStorageReaderId;

        Service destinationService = getService();
        if (EventRoutingInternal.isJmxEnabled()) {
            setServiceMBean(destinationService.getMBean(StreamIdHelper.concat(eventTypeName, streamId)));
        }
        destinationServiceSender = destinationService.createSender(eventTypeName);

        // Stream id, external lock and service back-reference can only be injected into
        // AbstractSender instances; other Sender implementations are used as the service returns
        // them.
        if (destinationServiceSender instanceof AbstractSender) {
            ((AbstractSender)destinationServiceSender).setStreamId(streamId);
            ((AbstractSender) destinationServiceSender).setExternalLock(externalLock);
            if (destinationService instanceof AbstractServiceImpl) {
                ((AbstractSender) destinationServiceSender).setService((AbstractServiceImpl) destinationService);
            }
        }
        if (senderCreatedListener != null) {
            senderCreatedListener.onSenderCreated(destinationServiceSender);
        }
        this.ipStorageReader = new IpStorageReader(destinationServiceSender, ipQueue);
        this.ipQueue = ipQueue;

    }

    /**
     * Unlike the other constructor, this one takes no reader id and builds no IpStorageReader;
     * only the sender and queue are set.
     */
    public SendingRoute(String destinationServiceName, String eventTypeName, StreamId streamId, EventRoutingInternal eventRouting,
                        IpQueue ipQueue, SenderCreatedListener senderCreatedListener, Lock externalLock)
            throws Exception {
        super(eventRouting,destinationServiceName);
        Service destinationService = getService();
        if (EventRoutingInternal.isJmxEnabled()) {
            setServiceMBean(destinationService.getMBean(StreamIdHelper.concat(eventTypeName, streamId)));
        }
        destinationServiceSender = destinationService.createSender(eventTypeName);

        if (destinationServiceSender instanceof AbstractSender) {
            ((AbstractSender)destinationServiceSender).setStreamId(streamId);
            ((AbstractSender) destinationServiceSender).setExternalLock(externalLock);
            if (destinationService instanceof AbstractServiceImpl) {
                ((AbstractSender) destinationServiceSender).setService((AbstractServiceImpl) destinationService);
            }
        }
        this.ipQueue = ipQueue;


    }

    @Override
    public void onStart() throws Exception {
        ServiceMBean serviceMBean = this.getServiceMBean();
        if (LifeCycle.class.isInstance(this.destinationServiceSender)) {
            LifeCycle destinationServiceSenderAsLifecycle = LifeCycle.class.cast(this.destinationServiceSender);
            destinationServiceSenderAsLifecycle.setServiceMBean(serviceMBean);
            destinationServiceSenderAsLifecycle.start();
        }
        this.ipStorageReader.setId(ipStorageReaderId);
        this.ipStorageReader.setServiceMBean(serviceMBean);
        this.ipStorageReader.start();
    }

    @Override
    public void onStop(StopOption... stopOptions) throws Exception {
        // The sender is put into its stopping state first, then the reader stops, then the sender
        // itself is stopped if it has a lifecycle.
        this.destinationServiceSender.startStopping();
        // stop reading from the Ip Storage
        this.ipStorageReader.stop(stopOptions);

        if (LifeCycle.class.isInstance(this.destinationServiceSender)) {
            LifeCycle.class.cast(this.destinationServiceSender).stop(stopOptions);
        }
        // wake up anyone waiting for free space in the Ip Storage
        this.ipQueue.signalStorageNotFull();

        // Options are scanned in full, and either REMOVE_SUBSCRIPTION or COMPLETELY_REMOVE_SERVICE
        // anywhere in the array triggers cleanup. The flags are only ever set to true, so order
        // and duplicates do not matter; with no options the storage is left as is.
        boolean shouldUnsubscribe=false;
        boolean removeDestinationEvents=false;
        for (StopOption stopOption: stopOptions) {
            if (ReceiverStopOption.class.isInstance(stopOption) &&
                    ReceiverStopOption.class.cast(stopOption) == ReceiverStopOption.REMOVE_SUBSCRIPTION) {
                shouldUnsubscribe=true;
            } else if (SenderStopOption.class.isInstance(stopOption) &&
                    SenderStopOption.class.cast(stopOption) == SenderStopOption.COMPLETELY_REMOVE_SERVICE) {
                removeDestinationEvents=true;
            }
        }
        if (shouldUnsubscribe || removeDestinationEvents) {
            this.ipStorageReader.cleanUpStorage();
        }
    }

    IpStorageReader getIpStorageReader() {
        return ipStorageReader;
    }
    public Sender getDestinationServiceSender() {
        return destinationServiceSender;
    }
}
