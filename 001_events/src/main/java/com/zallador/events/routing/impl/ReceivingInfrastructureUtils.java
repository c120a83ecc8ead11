/*
 * Provides static helpers for the receiving side. They classify subscriber parameters, info
 * objects and channels by their runtime class, build the matching subscriber or in-process
 * channel, and keep service MBean subscriber listings in step with subscribe and close. Durability
 * is decided by class: parameters implementing NamedSubscriberParams carry a subscriber id and
 * count as durable, while exclusive non-durable subscribers have no id and are only counted.
 * Durable ids are checked for presence, and against the other durable kinds already recorded for
 * the same event type and stream.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.ip.channels.ExclusiveDurableAnyOrderAckIpChannel;
import com.zallador.events.routing.impl.ip.channels.ExclusiveDurableInOrderAckIpChannel;
import com.zallador.events.routing.impl.ip.channels.ExclusiveNonDurableIpChannel;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.ip.channels.IpChannelLifeCycleListener;
import com.zallador.events.routing.impl.ip.channels.SerialDurableIpChannel;
import com.zallador.events.routing.impl.ip.channels.SharedDurableIpChannel;
import com.zallador.events.routing.impl.ip.durable.DurableIpSubscriptionsManager;
import com.zallador.events.routing.impl.ip.durable.EventTypeEntry;
import com.zallador.events.routing.impl.subscriber.DurableSubscriberImpl;
import com.zallador.events.routing.impl.subscriber.NonDurableSubscriberImpl;
import com.zallador.events.routing.impl.subscriber.ReceivingRoute;
import com.zallador.events.routing.impl.subscriber.SubscriberImpl;
import com.zallador.events.routing.impl.subscriber.SubscriberStatusImpl;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.service.SubscriberInfo.SubscriberType;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.NamedSubscriberParams;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberParams;
import com.zallador.events.routing.subscriber.SubscriberStatus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReceivingInfrastructureUtils {

	private static final Logger log = LoggerFactory.getLogger(ReceivingInfrastructureUtils.class);

	private ReceivingInfrastructureUtils() {
	}
	
	/**
	 * A null argument is not an instance, so it is treated as non-durable.
	 */
	public static boolean isSubscriberDurable(SubscriberParams subscriberParams) {
		return (NamedSubscriberParams.class.isInstance(subscriberParams));
	}
	
	/**
	 * Every other type counts as durable, including null, because equals returns false for it; for
	 * example SHARED_DURABLE gives true and EXCLUSIVE_NON_DURABLE gives false.
	 */
	public static boolean isSubscriberDurable(SubscriberInfo.SubscriberType subscriberType) {
		return !SubscriberInfo.SubscriberType.EXCLUSIVE_NON_DURABLE.equals(subscriberType);
	}
	
	/**
	 * Returns null for non-durable parameters, so callers such as sendStatusNotConfigured pass a
	 * null id on for those subscribers.
	 */
	public static String getDurableSubscriberId(SubscriberParams subscriberParams) {
		if (isSubscriberDurable(subscriberParams)) {
			return NamedSubscriberParams.class.cast(subscriberParams).getSubscriberId();
		}
		
		return null;
	}

	public static SubscriberImpl createSubscriber(EventTypeInfrastructure eti, ReceivingRoute subscriberRoute, SubscriberInfo subscriberInfo, SubscriberMBean subscriberMBean) throws EventRoutingException {
		SubscriberImpl subscriber = null;
		
		SubscriberParams params = subscriberInfo.getSubscriberParams();		
		
		// Exclusive, shared and serial durable parameters all use DurableSubscriberImpl, with the
		// kind carried by subscriberInfo. Any other parameter class, including null params, fails
		// with an EventRoutingException.
		if (ExclusiveDurableParams.class.isInstance(params)
				|| SharedDurableParams.class.isInstance(params)
				|| SerialDurableParams.class.isInstance(params)) {
			subscriber = new DurableSubscriberImpl(eti, subscriberInfo, subscriberRoute, subscriberMBean);
		} else if (ExclusiveNonDurableParams.class.isInstance(params)) {
			subscriber = new NonDurableSubscriberImpl(eti, subscriberInfo, subscriberRoute, subscriberMBean);
		} else {
			throw new EventRoutingException("DEVDERE0083");
		}
		
		return subscriber;
	}

	/**
	 * Rejects a durable subscriber id already used by a different durable kind for the same event
	 * type and stream. Reuse within the same kind is not rejected here, and non-durable info
	 * passes untouched.
	 */
	public static void checkSubscriptionIdForUniqueness(DurableIpSubscriptionsManager durableSubscriptionsManager, String subscriberId, SubscriberInfo subscriberInfo) throws EventRoutingException {
		String eventTypeName = subscriberInfo.getSubscriberParams().getEventType().getFullyQualifiedName();
		StreamId streamId = subscriberInfo.getSubscriberParams().getStreamId();
		
		try {
			// Subscriptions are looked up per event type name joined with the stream id, so this
			// check does not look across streams of the same type. A null entry means nothing is
			// recorded yet, and the check passes.
			EventTypeEntry eventTypeEntry =
					durableSubscriptionsManager.getEventTypeEntry(StreamIdHelper.concat(eventTypeName, streamId));
			
			if (eventTypeEntry != null) {
				// Each kind checks the two others. An exclusive id found among shared or serial
				// ids fails, a shared id among exclusive or serial ids fails, and a serial id
				// among exclusive or shared ids fails, each with its own message.
				if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)
						|| ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
					if (eventTypeEntry.getSharedDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0086", subscriberId, eventTypeName));
					}
					
					if (eventTypeEntry.getSerialDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0087", subscriberId, eventTypeName));
					}
				} else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
					if (eventTypeEntry.getExclusiveDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0088", subscriberId, eventTypeName));
					}
					
					if (eventTypeEntry.getSerialDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0089", subscriberId, eventTypeName));
					}
				} else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
					if (eventTypeEntry.getExclusiveDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0090", subscriberId, eventTypeName));
					}
					
					if (eventTypeEntry.getSharedDurableSubscriptionIds().contains(subscriberId)) {
						throw new EventRoutingException(Messages.getMessage("DEVDERE0091", subscriberId, eventTypeName));
					}
				}
			}
		} catch (IOException e) {
			throw new EventRoutingException(Messages.getMessage("DEVDERE0092", eventTypeName), e);
		}
	}

	/**
	 * For example, the id orders becomes In-Process-orders. That result is not equal to the plain
	 * In-Process service name, so isInProcessService returns false for it.
	 */
	public static String generateIpSubscriberId(String subscriberId) {
		return "In-Process" + "-" + subscriberId;
	}
	
	public static void validateSubscriberId(String subscriberId) throws EventRoutingException {
		if (subscriberId == null || subscriberId.isEmpty()) {
			// Null and empty ids both fail. The message receives the id in quotes for an empty
			// string and a null argument for a null id, so the two cases read differently.
			throw new EventRoutingException(Messages.getMessage("DEVDERE0093", subscriberId != null? "\"" + subscriberId + "\"" : null));
		}
	}

	public static boolean isInProcessService(String serviceName) {
		// This is an exact, case-sensitive match, and calling equals on the literal makes a null
		// name return false.
		return "In-Process".equals(serviceName);
	}

	/**
	 * Picks the channel class from the concrete info class. The four durable channels receive
	 * lastDataEventKey, while the exclusive non-durable channel is built without it. An info class
	 * outside these five raises an EventRoutingException.
	 */
	public static IpChannel createIpChannel(String subscriberId, SubscriberInfo subscriberInfo, IpChannelLifeCycleListener ipChannelLifeCycleListener, long lastDataEventKey) throws EventRoutingException {
		IpChannel ipChannel;
		if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			ipChannel = new ExclusiveDurableInOrderAckIpChannel(subscriberId, ipChannelLifeCycleListener, subscriberInfo.getSubscriberParams(), lastDataEventKey);
		} else if (ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			ipChannel = new ExclusiveDurableAnyOrderAckIpChannel(subscriberId, ipChannelLifeCycleListener, subscriberInfo.getSubscriberParams(), lastDataEventKey);
		} else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			ipChannel = new SharedDurableIpChannel(subscriberId, ipChannelLifeCycleListener, subscriberInfo.getSubscriberParams(), lastDataEventKey);
		} else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			ipChannel = new SerialDurableIpChannel(subscriberId, ipChannelLifeCycleListener, subscriberInfo.getSubscriberParams(), lastDataEventKey);
		} else if (ExclusiveNonDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			ipChannel = new ExclusiveNonDurableIpChannel(subscriberId, ipChannelLifeCycleListener, subscriberInfo.getSubscriberParams());
		} else {
			throw new EventRoutingException(Messages.getMessage("DEVDERE0094"));
		}		
		return ipChannel;
	}
	
	public static boolean isExclusiveNonDurableChannel(IpChannel ipChannel) {
		return ExclusiveNonDurableIpChannel.class.isInstance(ipChannel);
	}
	
	public static void sendStatusNotConfigured(SubscriberParams subscriberParams, String serviceId, Exception exception) {
		SubscriberObserver observer = subscriberParams.getSubscriberObserver();
		// Without an observer nothing is reported. The status carries NOT_CONFIGURED, the durable
		// id (null for non-durable subscribers), the service id and the cause.
		if (observer != null) {
			try {
				String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams);
				SubscriberStatusImpl status = new SubscriberStatusImpl(SubscriberStatus.Status.NOT_CONFIGURED,
						subscriberId, serviceId, exception, null, null);
				observer.notify(status);
			} catch (RuntimeException re) {
				log.error(Messages.getMessage("DEVDERE0009", observer), re);
			}
		}
	}
	
	/**
	 * closeSubscriberInServiceMBean applies the same classification, so a durable subscriber added
	 * here is later removed from the same list. The non-durable count goes up here and back down
	 * there.
	 */
	public static void addSubscriberInServiceMBean(SubscriberImpl subscriber, ServiceMBean serviceMBean) {
		SubscriberParams subscriberParams = subscriber.getSubscriberInfo().getSubscriberParams();
		if (isSubscriberDurable(subscriberParams)) {
			String subscriberId = getDurableSubscriberId(subscriberParams);
			if (ExclusiveDurableParams.class.isInstance(subscriberParams)) {
				serviceMBean.addExclusiveDurableSubscriber(subscriberId);
			} else if (SharedDurableParams.class.isInstance(subscriberParams)) {
				serviceMBean.addSharedDurableSubscriber(subscriberId);
			} else if (SerialDurableParams.class.isInstance(subscriberParams) && !isInProcessService(serviceMBean.getName())) { // We don't want this event type to appear under Serial Durable Subscribers of In-Process Service MBean
				serviceMBean.addSerialDurableSubscriber(subscriberId);
			}
		} else {
			serviceMBean.increaseNonDurableSubscribersCount();			
		}		
	}

	/**
	 * For a durable subscriber the list is chosen from the subscriber type in the info, not from
	 * the params class; a non-durable one only lowers the count.
	 */
	public static void closeSubscriberInServiceMBean(SubscriberImpl subscriber, ServiceMBean serviceMBean, boolean unsubscribe) {
		SubscriberParams subscriberParams = subscriber.getSubscriberInfo().getSubscriberParams();
		if (isSubscriberDurable(subscriberParams)) {
			String subscriberId = getDurableSubscriberId(subscriberParams);
			closeSubscriberInServiceMBean(subscriberId, serviceMBean, unsubscribe, subscriber.getSubscriberInfo().getSubscriberType());		
		} else {
			serviceMBean.decreaseNonDurableSubscribersCount();
		}
	}

	/**
	 * unsubscribe selects closeAndUnsubscribe calls instead of plain close calls. Both exclusive
	 * ack orders map to the exclusive list, and serial is skipped for the In-Process MBean just as
	 * when adding. Any other type, such as EXCLUSIVE_NON_DURABLE or null, changes nothing.
	 */
	public static void closeSubscriberInServiceMBean(String subscriberId, ServiceMBean serviceMBean, boolean unsubscribe, SubscriberType subscriberType) {
		if (unsubscribe) {
			if (SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType) || SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType)) {
				serviceMBean.closeAndUnsubscribeExclusiveDurableSubscriber(subscriberId);
			} else if (SubscriberType.SHARED_DURABLE.equals(subscriberType)) {
				serviceMBean.closeAndUnsubscribeSharedDurableSubscriber(subscriberId);
			} else if (SubscriberType.SERIAL_DURABLE.equals(subscriberType) && !isInProcessService(serviceMBean.getName())) { // We don't want this event type to appear under Serial Durable Subscribers of In-Process Service MBean 
				serviceMBean.closeAndUnsubscribeSerialDurableSubscriber(subscriberId);
			}
		} else {
			if (SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType) || SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType)) {
				serviceMBean.closeExclusiveDurableSubscriber(subscriberId);
			} else if (SubscriberType.SHARED_DURABLE.equals(subscriberType)) {
				serviceMBean.closeSharedDurableSubscriber(subscriberId);
			} else if (SubscriberType.SERIAL_DURABLE.equals(subscriberType) && !isInProcessService(serviceMBean.getName())) { // We don't want this event type to appear under Serial Durable Subscribers of In-Process Service MBean
				serviceMBean.closeSerialDurableSubscriber(subscriberId);
			}
		}		
		
	}

}
