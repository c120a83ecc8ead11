package com.zallador.events.routing;

import com.zallador.events.Event;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.NonDurableSubscriber;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.type.EventType;

/**
 * Provides routing functionality of event streams.<br>
 * The instance can be used to emit events, or get stateful {@link DurableSubscriber} / {@link NonDurableSubscriber}.
 * To emit events you should call:
 * <br><br><code>eventRouting.emit(event);</code> or <code>eventRouting.tryEmit</code><br><br>
 * To get stateful {@link DurableSubscriber} / {@link NonDurableSubscriber} you should provide corresponding handler and you should use corresponding method:
 * <br><br> <code> {@link EventRouting#subscribeExclusiveDurable(InOrderAckListener, ExclusiveDurableParams)} <br> or <br>{@link EventRouting#subscribeExclusiveDurable(AnyOrderAckListener, ExclusiveDurableParams)}
 *<br> or<br> 
 *{@link EventRouting#subscribeSharedDurable(AnyOrderAckListener, SharedDurableParams)}<br> or<br> 
 *{@link EventRouting#subscribeSerialDurable(AnyOrderAckListener, SerialDurableParams)}<br> or<br> 
 *{@link EventRouting#subscribeExclusiveNonDurable(AutoAckListener, ExclusiveNonDurableParams)} </code><br>
 */
public interface EventRouting {
	
	/** property to specify the behavior in case of message redelivery */
    public static final String PROP_FAIL_ON_REDELIVERY = "com.zallador.events.routing.ip.failOnRedelivery";
    
    /** property to enable JMX */
    public static final String PROP_ENABLE_JMX = "com.zallador.events.routing.enable.jmx";
    
	/**
	 * Registers an observer for the status of the event sending queues.
	 * @param observer an observer instance
	 * @param eventTypes the event types whose information will be included in any notification.
	 * @return an {@link InterestList} reference for any type change
	 * @throws EventRoutingException if the registration fails
	 */
	public InterestList registerSendingObserver(final SendingObserver observer, final EventType... eventTypes) throws EventRoutingException;

    /**
     * Sends the given event to any listeners.
     * @param event the event
     * @throws EventRoutingException if the event cannot be emitted
     */
	public void emit(Event event) throws EventRoutingException;

	/**
	 * @see #emit(Event)
	 * @param stream single event emission will be in this stream
	 */
	public void emit(Event event, StreamId stream) throws EventRoutingException;

	/**
	 * Tries to store and then emit the given event.
	 * @param event the event
	 * @throws EventRoutingException if the event cannot be emitted
	 */
	public void tryEmit(Event event) throws EventRoutingException;

	/**
	 * @see #tryEmit(Event)
	 * @param stream single event emission will be in this stream
	 */
	public void tryEmit(Event event, StreamId stream) throws EventRoutingException;
	
	/**
     * Sends the given event to all registered listeners.
     * @param event the event
     * @param handler notified about the delivery result
     */
	public void emit(Event event, DeliveryCompleteHandler handler);

	/**
	 * See {@link #emit(Event, DeliveryCompleteHandler)}.
     * @param event the event
	 * @param stream the input stream for the event
	 * @param handler notified about the delivery result
	 */
	public void emit(Event event , StreamId stream, DeliveryCompleteHandler handler);
	
	/**
	 * Tries to store and then emit the given event.
	 * @param event the event
	 * @param deliveryCompleteHandler notified about the delivery result
	 */
	public void tryEmit(Event event, DeliveryCompleteHandler deliveryCompleteHandler);

	/**
	 * See {@link #tryEmit(Event, DeliveryCompleteHandler)}.
     * @param event the event
	 * @param stream the input stream for the event
	 * @param deliveryCompleteHandler notified about the delivery result
	 */
	public void tryEmit(Event event , StreamId stream, DeliveryCompleteHandler deliveryCompleteHandler);

		
	/**
	 * Creates a new exclusive durable subscription.
	 *
	 * @param listener listener for acknowledgments
	 * @param parms subscription parameters
	 * @return a {@link DurableSubscriber} instance
	 * @throws EventRoutingException if the subscription fails
	 */
	public DurableSubscriber subscribeExclusiveDurable(final InOrderAckListener listener, 
	                                                   final ExclusiveDurableParams parms)
	                                                          throws EventRoutingException;

	/**
	 * Creates a new exclusive durable subscription.
	 *
	 * @param listener listener for acknowledgments
	 * @param parms subscription parameters
	 * @return a {@link DurableSubscriber} instance
	 * @throws EventRoutingException if the subscription fails
	 */
	public DurableSubscriber subscribeExclusiveDurable(final AnyOrderAckListener listener, 
	                                                   final ExclusiveDurableParams parms)
	                                                          throws EventRoutingException;

	/**
	 * Creates a new shared durable subscription.
	 *
	 * @param listener listener for acknowledgments
	 * @param parms subscription parameters
	 * @return a {@link DurableSubscriber} instance
	 * @throws EventRoutingException if the subscription fails
	 */
	public DurableSubscriber subscribeSharedDurable(final AnyOrderAckListener listener,
	                                                final SharedDurableParams parms)
	                                throws EventRoutingException;

	/**
	 * Creates a new serial durable subscription.
	 *
	 * @param listener listener for acknowledgments
	 * @param parms    subscription parameters
	 * @return a {@link DurableSubscriber} instance
	 * @throws EventRoutingException if the subscription fails
	 */
	public DurableSubscriber subscribeSerialDurable(final AnyOrderAckListener listener,
	                                                final SerialDurableParams parms)
                                                  throws EventRoutingException;

	/**
	 * Creates a new exclusive non-durable subscription.
	 *
	 * @param listener listener for events
	 * @param parms    subscription parameters
	 * @return a {@link NonDurableSubscriber} instance
	 * @throws EventRoutingException if the subscription fails
	 */
	public NonDurableSubscriber subscribeExclusiveNonDurable(final AutoAckListener listener,
	                                                         final ExclusiveNonDurableParams parms)
                                                                throws EventRoutingException;
}
