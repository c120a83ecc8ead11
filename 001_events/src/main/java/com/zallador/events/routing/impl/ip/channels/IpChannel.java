package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * This interface defines the behavior of the classes implementing the IP channels.
 * 
 */
public interface IpChannel {

    /**
     * Adds a listener that receives the events of this channel.
     * 
     * @param ipReceiverEventListener
     *            the listener that receives the events
     * @throws Exception
     *             thrown when the channel initialization notification fails
     */
    void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener) throws Exception;

    /**
     * Adds a listener that receives the events of this channel, limiting the number of unacknowledged events. This method is meant for
     * shared durable subscribers.
     * 
     * @param ipReceiverEventListener
     *            the listener that receives the events
     * @param maxUnacknowledgedEvents
     *            the maximum number of unacknowledged events
     * @throws Exception
     *             thrown when the listener cannot be added
     */
    void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, int maxUnacknowledgedEvents) throws Exception;

    /**
     * Removes a listener that receives the events of this channel.
     * 
     * @param ipReceiverEventListener
     *            the listener to remove
     * @param unsubscribe
     *            whether the subscription is being removed
     * @throws Exception
     *             thrown when the channel destroying notification fails
     */
    void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, boolean unsubscribe) throws Exception;

    /**
     * Returns the subscriber parameters the channel was created with.
     */
    SubscriberParams getSubscriberParams();

    /**
     * 
     * Returns the ID of the underlying channel.
     * 
     * @return the ID of the underlying channel
     */
    String getChannelId();

    /**
     * 
     * Stores the specified event.
     * 
     * @param event
     *            the event to be stored
     * @param handler
     *            the handler of this event
     */
    void storeEvent(Event event, DeliveryCompleteHandler handler);

    /**
     * Returns the text description of the channel type.
     * 
     * @return the text description of the channel type
     */
    String getChannelType();

    /**
     * 
     * Returns the key of the last data event.
     * 
     * @return the key of the last data event
     */
    long getLastDataEventKey();
}
