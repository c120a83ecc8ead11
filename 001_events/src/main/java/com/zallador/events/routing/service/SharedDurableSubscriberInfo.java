/*
 * Describes a shared durable subscription by pairing the subscriber params, which are handed to
 * the base class, with the listener that receives each event and may acknowledge it in any order.
 * The reported subscriber type is fixed.
 */
package com.zallador.events.routing.service;

import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.SubscriberParams;

/**
 * Describes a shared durable subscriber.
 *
 */
public class SharedDurableSubscriberInfo extends AbstractSubscriberInfo {

    private AnyOrderAckListener anyOrderAckListener;

    public SharedDurableSubscriberInfo(final SubscriberParams subscriberParams, final AnyOrderAckListener anyOrderAckListener) {
        super(subscriberParams);
        this.anyOrderAckListener = anyOrderAckListener;
    }

    public AnyOrderAckListener getAnyOrderAckListener() {
        return anyOrderAckListener;
    }

    /**
     * The listener field is not final, so it can be replaced after construction, and null is not
     * rejected here.
     */
    public void setAnyOrderAckListener(AnyOrderAckListener anyOrderAckListener) {
        this.anyOrderAckListener = anyOrderAckListener;
    }

    @Override
    public SubscriberType getSubscriberType() {
        return SubscriberType.SHARED_DURABLE;
    }
    
}
