/*
 * Declares the per-event-type routing contract: publishing events, creating the five kinds of
 * subscriber, building and stopping sending routes toward destination services, managing
 * in-process storage and capacities, checking event type variants, and keeping monitoring MBeans
 * current. Services, event types and streams are identified by plain string names. A lock is
 * exposed both as a Lock object and through lock and unlock, so callers can use the object
 * directly or bracket work with the two calls.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InvalidConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.subscriber.SubscriberImpl;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.SubscriberInfo;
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

import java.util.Map;
import java.util.concurrent.locks.Lock;

public interface EventTypeInfrastructure {

	String getEventTypeName();

	/**
	 * The blocking variant reports failure by throwing the checked EventRoutingException. The
	 * handler variant declares no checked exception, so its caller learns the outcome only through
	 * the DeliveryCompleteHandler or an unchecked exception. In NonQueuedSendingRoute, a false
	 * shouldRedeliver makes a sender's recorded exception fail the send at once.
	 */
	void send(Event event, boolean shouldRedeliver) throws EventRoutingException;
	void send(Event event, DeliveryCompleteHandler handler, boolean shouldRedeliver);
	
	/**
	 * The listener type selects the acknowledgement style. The two exclusive durable overloads
	 * differ only in taking an in-order or an any-order ack listener, and shared and serial
	 * durable accept only any-order listeners. The non-durable form takes an auto-ack listener and
	 * returns a NonDurableSubscriber instead of a DurableSubscriber.
	 */
	DurableSubscriber subscribeExclusiveDurable(InOrderAckListener listener, ExclusiveDurableParams params) throws EventRoutingException;
	DurableSubscriber subscribeExclusiveDurable(AnyOrderAckListener listener, ExclusiveDurableParams params) throws EventRoutingException;
	DurableSubscriber subscribeSharedDurable(AnyOrderAckListener listener, SharedDurableParams params) throws EventRoutingException;
	DurableSubscriber subscribeSerialDurable(AnyOrderAckListener listener, SerialDurableParams params) throws EventRoutingException;
	NonDurableSubscriber subscribeExclusiveNonDurable(AutoAckListener listener, ExclusiveNonDurableParams params) throws EventRoutingException;

	/**
	 * The unsubscribe flag parallels the one in
	 * ReceivingInfrastructureUtils.closeSubscriberInServiceMBean, which uses it to choose between
	 * closeAndUnsubscribe calls and plain close calls on the service MBean.
	 */
	void closeSubscriber(SubscriberImpl subscriberImpl, boolean unsubscribe) throws EventRoutingException;

	void createSendingRoute(String destServiceName, String eventTypeFullName, String streamId, SenderCreatedListener listener) throws Exception;
	void startSendingRouteForService(String destinationServiceName);
	/**
	 * StopOption is varargs, so callers may pass none at all; NonQueuedSendingRoute.onStop
	 * forwards such options to a sender's stop when that sender is a LifeCycle.
	 */
	void stopSendingRoute(String destServiceName, StopOption... options) throws Exception;
	void stopSendingRouteForService(String destinationServiceName, StopOption... options) throws Exception;
	
	void startSubscriberRoutesForService();
	void stopSubscriberRoutesForService();

	void addListenerIfAbsent() throws PersistedConfigurationException, EventRoutingException;
	void addListenerOnSubscribe(EventType eventType);

	void prepareSendingInfrastructure(String destServiceName, String eventTypeFullName) throws EventRoutingException, InvalidConfigurationException;
	
	void createIpStorageIfNecessary() throws Exception;
	void updateIpStorageCapacities(Map<String, Object> newStorageSettings);
	void updateEventTypeCapacities(EventTypeSettings oldPersistedEts, EventTypeSettings newPersistedEts) throws PersistedConfigurationException;
	
	void checkEventTypeVariant(String eventTypeFullName, String expectedVariant) throws EventRoutingException;
	void checkEventTypeVariant(EventType eventType) throws EventRoutingException;
	void checkEventType(String expectedVariant) throws EventRoutingException;

	Lock getLock();
	void lock();
	void unlock();

	void shutdown();
	
	boolean usesService(String serviceName);
	boolean usesSourceService(String serviceName);
	boolean usesDestinationService(String serviceName);

	void setDeliveryModeInInfoMBean(boolean nextMode);
	void updateMBeanSubscriberAttributes() throws PersistedConfigurationException, EventRoutingException;
	void updateServiceMBeanUsage(ServiceEntry service) throws PersistedConfigurationException, EventRoutingException;

	IpStorage getIpStorage();
	boolean isInProcessService(ServiceEntry serviceEntry);
	IpChannel getIpChannel(String serviceName, SubscriberInfo subscriberInfo) throws EventRoutingException;
	ReceivingInfrastructure getReceivingInfrastructure();
	UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueue() throws EventRoutingException;

}
