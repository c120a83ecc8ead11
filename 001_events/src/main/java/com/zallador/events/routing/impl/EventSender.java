package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.NonQueuedException;
import com.zallador.events.routing.QueueFullException;

/**
 * API for sending events marked by an event type.
 */
public interface EventSender {

    /**
     * Sends the specified event. No callback will be called when completed.
     *
     * @param event        to be sent
     * @param isSessionEvent if this event is session event
     * @throws QueueFullException   when the internal queue is full
     * @throws NonQueuedException   when the event cannot be queued
     * @throws EventRoutingException in case of problems to operating with internal modules
     */
    void send(Event event, boolean isSessionEvent) throws QueueFullException, NonQueuedException, EventRoutingException;

    /**
     * Asynchronously sends the specified event. A callback will be called when done.
     *
     * @param event        to be sent asynchronously
     * @param callback     to be called when done
     * @param isSessionEvent if this event is session event
     * @throws QueueFullException   when the internal queue is full
     * @throws NonQueuedException   when the event cannot be queued
     * @throws EventRoutingException in case of problems to operating with internal modules
     */
    void sendAsync(Event event, DeliveryCompleteHandler callback, boolean isSessionEvent) throws QueueFullException, NonQueuedException, EventRoutingException;

    /**
     * Sets persistent delivery mode, used by this publisher.
     *
     * @param deliveryMode indicating if current messages should be persisted
     */
    void setPersistentMode(boolean deliveryMode);
}
