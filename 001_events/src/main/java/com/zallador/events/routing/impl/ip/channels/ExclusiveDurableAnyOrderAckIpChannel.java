/*
 * Passes each stored event straight to the one registered listener with the caller's own handler,
 * so each event is acknowledged by itself and in any order.
 */
package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * A channel where events can be acknowledged in any order.
 * 
 */
public class ExclusiveDurableAnyOrderAckIpChannel extends AbstractIpChannel {

    public ExclusiveDurableAnyOrderAckIpChannel(String channelId, IpChannelLifeCycleListener ipChannelLifeCycleListener,
            SubscriberParams subscriberParams, long lastDataEventKey) {
        super(channelId, ipChannelLifeCycleListener, subscriberParams, lastDataEventKey);
    }

    @Override
    public void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, boolean unsubscribe) throws Exception {
        // Only the listener currently held may be removed; the check is by identity.
        if (this.ipReceiverEventListener != ipReceiverEventListener) {
            throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0063"));
        }

        // The listener field is cleared only after the destroying notification returns without
        // throwing.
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
        // The redelivery flag is computed before the key is raised. With a last key of 10, an
        // event with key 11 is reported as new, and the last key then becomes 11.
        ReceiveInfo receiveInfo = createReceiveInfo(handler);

        updateLastDataEventKey(handler);

        ipReceiverEventListener.processReceivedEvent(event, receiveInfo, handler);
    }

    @Override
    public String getChannelType() {
        return Messages.getMessage("DEVDERI0095");
    }
}
