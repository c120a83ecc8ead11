/*
 * Receives each event from a channel, with its redelivery info, which may be null, and its
 * acknowledging handler.
 */
package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.subscriber.ReceiveInfo;

public interface IpReceiverEventListener {
    void processReceivedEvent(Event event, ReceiveInfo info, DeliveryCompleteHandler handler);

}
