package com.zallador.events.routing.subscriber;

/**
 * Provides additional information to be passed along with an event callback
 * on the subscriber.
 *
 */
public interface ReceiveInfo {

    /**
     * Returns true if this is possibly a duplicate message because no timely
     * acknowledgement was received.
     */
    Boolean isRedelivered();
}
