package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SubscriberParams;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A channel where acknowledging an event also acknowledges all events received before it.
 * 
 */
public class ExclusiveDurableInOrderAckIpChannel extends AbstractIpChannel {

    /**
     * Wrappers kept in arrival order and guarded by the list's own monitor. An entry is removed
     * once it has been acked.
     */
    private List<InOrderAckHandler> handlers;

    public ExclusiveDurableInOrderAckIpChannel(String channelId, IpChannelLifeCycleListener ipChannelLifeCycleListener,
            SubscriberParams subscriberParams, long lastDataEventKey) {
        super(channelId, ipChannelLifeCycleListener, subscriberParams, lastDataEventKey);

        handlers = new LinkedList<InOrderAckHandler>();
    }

    @Override
    public void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener, boolean unsubscribe) throws Exception {
        if (this.ipReceiverEventListener != ipReceiverEventListener) {
            throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0076"));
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

        InOrderAckHandler wrapperHandler = new InOrderAckHandler(handler);

        synchronized (handlers) {
            // Added before the event is passed on, so an ack arriving at once finds its wrapper.
            handlers.add(wrapperHandler);
        }

        // Computed before the key update for the same reason as in the any-order channel:
        // otherwise every event would count as redelivered.
        ReceiveInfo receiveInfo = createReceiveInfo(handler);

        updateLastDataEventKey(handler);

        // The ack is not done here; it goes through the wrapper handler.
        ipReceiverEventListener.processReceivedEvent(event, receiveInfo, wrapperHandler);
    }

    /**
     * 
     * Acks the passed handler and all the handlers added before it.
     * 
     * @param handler
     *            the last acked handler
     */
    private void ackUpToHandler(DeliveryCompleteHandler handler) {
        synchronized (handlers) {
            // Walks from newest to oldest. From the acked wrapper onward, every older one is acked
            // and removed. Example: with A, B, C queued, acking B calls onSuccess on B and then A,
            // and C stays.
            ListIterator<InOrderAckHandler> iterator = handlers.listIterator(handlers.size());

            boolean processHandlers = false;

            while (iterator.hasPrevious()) {
                InOrderAckHandler currentHandler = iterator.previous();
                // Compared by identity. A wrapper already removed by a later ack matches nothing,
                // so acking it again does nothing.
                if (currentHandler == handler) {
                    processHandlers = true;
                }

                if (processHandlers) {
                    // We invoke the original handler here as we have to
                    // acknowledge the message only when it has finished
                    // processing.
                    currentHandler.getOriginalHandler().onSuccess();
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String getChannelType() {
        return Messages.getMessage("DEVDERI0096");
    }

    private class InOrderAckHandler implements DeliveryCompleteHandler {

        private DeliveryCompleteHandler originalHandler;

        public InOrderAckHandler(DeliveryCompleteHandler originalHandler) {
            this.originalHandler = originalHandler;
        }

        public DeliveryCompleteHandler getOriginalHandler() {
            return originalHandler;
        }

        @Override
        public void onSuccess() {
            ackUpToHandler(this);
        }

        /**
         * A failure neither acks nor removes the wrapper; a later ack of a newer event still
         * covers it.
         */
        @Override
        public void onFailure(Exception exception) {
            // DO nothing
        }

    }

}
