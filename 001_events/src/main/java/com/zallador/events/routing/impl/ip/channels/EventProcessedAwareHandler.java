package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.routing.DeliveryCompleteHandler;

/**
 * <p>
 * Implementations of this interface keep track of the last data event key of a shared durable subscriber.
 * </p>
 * 
 */
public interface EventProcessedAwareHandler {

    /**
     * <p>
     * Updates the field in the class that implements the {@link EventProcessedAwareHandler} interface with the new data event key from
     * an {@code EventKeysAwareDeliveryCompleteHandler} instance.
     * </p>
     * 
     * @param handler
     *            the last processed data event
     */
    void updateSharedDurableLastDataEventKey(DeliveryCompleteHandler handler);

}
