/*
 * Lets several receiver listeners share one durable channel and notifies the lifecycle listener
 * only on transitions. Adding the first listener sends the initialized notification, and removing
 * the last sends the destroying notification. The inherited single-listener field is not used, and
 * events cannot be stored through this channel.
 */
package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.subscriber.SubscriberParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel that holds several receiver listeners. The channel is initialized when the first listener is added and destroyed when the
 * last one is removed. Events cannot be stored through this channel.
 * 
 */
public class SerialDurableIpChannel extends AbstractIpChannel {

    private List<IpReceiverEventListener> ipReceiverEventListeners;

    public SerialDurableIpChannel(String channelId, IpChannelLifeCycleListener ipChannelLifeCycleListener,
            SubscriberParams subscriberParams, long lastDataEventKey) {
        super(channelId, ipChannelLifeCycleListener, subscriberParams, lastDataEventKey);

        this.ipReceiverEventListeners = new ArrayList<IpReceiverEventListener>();
    }

    @Override
    public void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener) throws Exception {
        this.ipReceiverEventListeners.add(ipReceiverEventListener);

        // Only the change from zero to one listener triggers initialization. The list accepts
        // duplicates, so adding the same listener twice counts it twice.
        if (ipReceiverEventListeners.size() == 1) {
            sendChannelInitializedNotification();
        }
    }

    @Override
    public void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, boolean unsubscribe) throws Exception {
        // Both contains and remove match by equals, and remove drops only the first occurrence. A
        // listener added twice must therefore be removed twice before the channel is destroyed.
        if (!ipReceiverEventListeners.contains(ipReceiverEventListener)) {
            throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0078"));
        }

        this.ipReceiverEventListeners.remove(ipReceiverEventListener);

        if (ipReceiverEventListeners.isEmpty()) {
            sendChannelDestroyingNotification(unsubscribe);
        }
    }

    @Override
    public void storeEvent(Event event, DeliveryCompleteHandler handler) {
        // Storing always throws here, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getChannelType() {
        return Messages.getMessage("DEVDERI0098");
    }

}
