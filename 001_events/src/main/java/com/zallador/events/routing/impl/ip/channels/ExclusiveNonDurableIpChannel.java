package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * A channel for exclusive non-durable subscribers; events are passed on without receive information.
 * 
 */
public class ExclusiveNonDurableIpChannel extends AbstractIpChannel {

    public ExclusiveNonDurableIpChannel(String channelId, IpChannelLifeCycleListener ipChannelLifeCycleListener,
            SubscriberParams subscriberParams) {
        // Non-durable channels have no stored position, so the last key is fixed at 0 and is never
        // updated.
        super(channelId, ipChannelLifeCycleListener, subscriberParams, 0L);
    }

    @Override
    public void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, boolean unsubscribe) throws Exception {
        // Compared by identity: only the registered listener may be removed.
        if (this.ipReceiverEventListener != ipReceiverEventListener) {
            throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0077"));
        }

        sendChannelDestroyingNotification(unsubscribe);
        this.ipReceiverEventListener = null;
    }

    /**
     * Stores the specified event.
     * 
     * @param event
     *            the event to be stored
     * @param handler
     *            the handler of this event
     */
    @Override
    public void storeEvent(Event event, DeliveryCompleteHandler handler) {
        // No ReceiveInfo is passed, so the listener gets null. The handler is passed through
        // unwrapped.
        ipReceiverEventListener.processReceivedEvent(event, null, handler);
    }

    @Override
    public String getChannelType() {
        return Messages.getMessage("DEVDERI0097");
    }
}
