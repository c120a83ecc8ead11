package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.UnsupportedSubscriberException;
import com.zallador.events.routing.impl.ip.EventKeysAwareDeliveryCompleteHandler;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SubscriberParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for implementations of the {@link IpChannel} interface.
 * 
 */
public abstract class AbstractIpChannel implements IpChannel {

    private final static Logger log = LoggerFactory.getLogger(AbstractIpChannel.class);

    private String channelId;
    private IpChannelLifeCycleListener ipChannelLifeCycleListener;
    /**
     * Subclasses set this to null when the listener is removed, and their storeEvent
     * implementations dereference it.
     */
    protected IpReceiverEventListener ipReceiverEventListener;
    private SubscriberParams subscriberParams;

    /**
     * The highest data event key seen so far. It only ever increases, and incoming keys not above
     * it are reported as redelivered.
     */
    private long lastDataEventKey;

    /**
     * Instances of this class are used in the {@link AbstractIpChannel#createReceiveInfo(DeliveryCompleteHandler)} method to wrap the
     * information about whether an event has been delivered before or not.
     * 
     */
    private static class ReceiveInfoImpl implements ReceiveInfo {

        boolean isRedelivered;

        public ReceiveInfoImpl(boolean isRedelivered) {
            this.isRedelivered = isRedelivered;
        }

        @Override
        public Boolean isRedelivered() {
            // The boolean is autoboxed, so this never returns null.
            return isRedelivered;
        }

    }

    public AbstractIpChannel(String channelId, IpChannelLifeCycleListener ipChannelLifeCycleListener, SubscriberParams subscriberParams,
            long lastDataEventKey) {
        this.channelId = channelId;
        this.ipChannelLifeCycleListener = ipChannelLifeCycleListener;
        this.subscriberParams = subscriberParams;
        this.lastDataEventKey = lastDataEventKey;
        if (log.isDebugEnabled()) {
            log.debug("IP channel with ID {} and last data event key {} was created.", channelId, lastDataEventKey);
        }
    }

    @Override
    public SubscriberParams getSubscriberParams() {
        return subscriberParams;
    }

    public IpChannelLifeCycleListener getIpChannelLifeCycleListener() {
        return ipChannelLifeCycleListener;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public long getLastDataEventKey() {
        return lastDataEventKey;
    }

    @Override
    public void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener) throws Exception {
        // Replaces any previous listener; this channel holds only one. The initialized
        // notification is sent on every call.
        this.ipReceiverEventListener = ipReceiverEventListener;

        sendChannelInitializedNotification();

    }

    @Override
    public void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, int maxUnacknowledgedEvents)
            throws Exception {
        // Single-listener channels reject the form that limits unacknowledged events.
        throw new UnsupportedSubscriberException("This method can be used only for creating shared durable subscribers.");
    }

    /**
     * Returns the {@link ReceiveInfo} object for a {@link DeliveryCompleteHandler} that implements the
     * {@link EventKeysAwareDeliveryCompleteHandler} interface. The event is marked as redelivered if the data event key of the handler is
     * not greater than the last data event key of this channel.
     * 
     * @param handler
     *            the handler for the received data event
     */
    protected ReceiveInfo createReceiveInfo(DeliveryCompleteHandler handler) {
        // The handler must implement EventKeysAwareDeliveryCompleteHandler, otherwise the cast
        // throws ClassCastException. Example: with a last key of 10, key 10 is redelivered and key
        // 11 is not.
        return new ReceiveInfoImpl(EventKeysAwareDeliveryCompleteHandler.class.cast(handler).getDataEventKey() <= lastDataEventKey);
    }

    protected void sendChannelInitializedNotification() throws Exception {
        // With no lifecycle listener the notification is skipped.
        if (ipChannelLifeCycleListener != null) {
            ipChannelLifeCycleListener.onChannelInitialized(this);
        }
    }

    protected void sendChannelDestroyingNotification(boolean unsubscribe) throws Exception {
        if (ipChannelLifeCycleListener != null) {
            ipChannelLifeCycleListener.onChannelDestroying(this, unsubscribe);
        }
    }

    /**
     * Sets the last data event key of the channel to that of an {@link EventKeysAwareDeliveryCompleteHandler}, if the latter is greater.
     * 
     * @param handler
     *            the handler of the last processed event
     */
    protected void updateLastDataEventKey(DeliveryCompleteHandler handler) {
        long currentDataEventKey = EventKeysAwareDeliveryCompleteHandler.class.cast(handler).getDataEventKey();

        // A lower key, such as a redelivery, leaves the stored key unchanged.
        if (currentDataEventKey > lastDataEventKey) {
            lastDataEventKey = currentDataEventKey;
        }
    }
}
