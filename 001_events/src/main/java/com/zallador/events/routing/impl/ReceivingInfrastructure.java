/*
 * Manages the receiving side of one event type, optionally narrowed by a stream ID. It keeps the
 * live subscribers, starts a ReceivingRoute for each against the configured source service, and
 * tracks in-process channels keyed by subscriber ID. subscribe reads the source service lazily,
 * creates or reuses a subscriber MBean, starts a route and records the subscriber; closeSubscriber
 * undoes this, either removing the subscription or keeping it as an inactive durable one.
 * updateSourceService stops routes on the old service and starts them on the new one, moving
 * inactive durable subscriptions too. As a channel lifecycle listener it binds sending routes to
 * in-process channels and saves resume state when they go away.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.EventRoutingStoppedException;
import com.zallador.events.routing.NoSourceServiceException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.UnsupportedSubscriberException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.impl.ip.InactiveDurableSubscriberIpStorageReader;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.ip.channels.IpChannelLifeCycleListener;
import com.zallador.events.routing.impl.ip.durable.DurableIpSubscriptionsManager;
import com.zallador.events.routing.impl.ip.service.IpSender;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsEventTypeEntry;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsManager;
import com.zallador.events.routing.impl.subscriber.ReceivingRoute;
import com.zallador.events.routing.impl.subscriber.SubscriberImpl;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.service.DurableSubscriptionsManager;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.ReceiverStopOption;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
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
import com.zallador.events.routing.subscriber.Subscriber;
import com.zallador.events.routing.subscriber.SubscriberParams;
import com.zallador.events.type.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the lifecycle callbacks of the IpChannel objects it creates in getIpChannel, because it
 * passes itself as the listener.
 */
public class ReceivingInfrastructure implements IpChannelLifeCycleListener {

	private final static Logger log = LoggerFactory.getLogger(ReceivingInfrastructure.class);

	/**
	 * Owning event type infrastructure; supplies the in-process storage, creates and stops sending
	 * routes, and tracks service MBean usage.
	 */
	private EventTypeInfrastructure eti;
	/**
	 * Null until readSourceService or updateSourceService sets it. Null means there is no usable
	 * source, and every route-starting path depends on it being set. An in-process entry whose
	 * usage is SOURCE_ONLY is stored as null.
	 */
	private ServiceEntry sourceService;
	private PersistedConfiguration configuration;
	private EventRoutingInternal eventRouting;
	private String eventTypeName;
	/**
	 * Combined event type and stream key. It keys the inactive-subscription records, the durable
	 * in-process subscription records and the service MBean lookup. The plain eventTypeName is
	 * used for the configuration lookup and for creating durable subscription managers.
	 */
	private String streamIdEventTypeName;
	private StreamId streamId;

	/**
	 * Live subscribers, including those created without a route because no source was available.
	 * shutDown always closes the entry at index 0.
	 */
	private List<Subscriber> subscribers = new ArrayList<Subscriber>();

	/**
	 * Subscriber ID to channel. Entries are added by getIpChannel and removed at the end of
	 * onChannelDestroying.
	 */
	private Map<String, IpChannel> ipChannels = new HashMap<String, IpChannel>();
	private SubscriberMBeansManager subscriberMBeansManager;
	/**
	 * Shared managers taken from the EventRouting instance in the constructor. They hold the
	 * persisted durable subscription records and the inactive subscription records.
	 */
	private DurableIpSubscriptionsManager durableSubscriptionsManager;
	private InactiveSubscriptionsManager inactiveSubscriptionsManager;

	/**
	 * The constructor
	 * 
	 * @param eti the EventTypeInfrastructure object that this ReceivingInfrastructure is part of
	 * @param eventTypeName the name of the event type managed by this ReceivingInfrastructure
	 * @param streamId the stream ID managed by this ReceivingInfrastructure, or <code>null</code>
	 * @param configuration the EventRouting persisted configuration object
	 * @param eventRouting the EventRouting manager to use this ReceivingInfrastructure with.
	 */
	public ReceivingInfrastructure(EventTypeInfrastructure eti, String eventTypeName, StreamId streamId,
			PersistedConfiguration configuration, EventRoutingInternal eventRouting) {

		this.eti = eti;
		this.eventTypeName = eventTypeName;
		this.streamId = streamId;
		this.configuration = configuration;
		this.eventRouting = eventRouting;
		// Computed once here; onChannelDestroying and the JSON-file methods rebuild the same key
		// with StreamIdHelper.concat.
		this.streamIdEventTypeName = StreamIdHelper.concat(eventTypeName,
				streamId);
		// Built from the plain event type name, not the stream-qualified one.
		this.subscriberMBeansManager = new SubscriberMBeansManager(eventTypeName);
		this.durableSubscriptionsManager = eventRouting.getDurableIpSubscriptionsManager();
		this.inactiveSubscriptionsManager = eventRouting.getInactiveSubscriptionsManager();
	}

	/**
	 * Adds an in-order subscription for an event type + filter + duration + durable-name
	 * 
	 * @param listener the in-order listener used for message notifications
	 * 
	 * @param exclusiveDurableParams contains the configuration of a durable-name, event type,
	 *            filter, in-order and exclusive durable
	 * 
	 * @return a Subscriber object
	 */
	public DurableSubscriber subscribeExclusiveDurable(
			InOrderAckListener listener,
			ExclusiveDurableParams exclusiveDurableParams)
			throws EventRoutingException {

		// Each public subscribe method wraps its listener and params in the matching
		// SubscriberInfo kind and delegates to subscribe. The cast narrows the shared Subscriber
		// result to the durable or non-durable interface.
		return (DurableSubscriber) subscribe(new ExclusiveDurableInOrderAckSubscriberInfo(exclusiveDurableParams, listener));
	}

	/**
	 * Adds an any-order subscription for an event type + filter + duration + durable-name
	 * 
	 * @param listener the any-order listener used for message notifications
	 * 
	 * @param exclusiveDurableParams contains the configuration of a durable-name, event type,
	 *            filter and exclusive durable
	 * 
	 * @return a DurableSubscriber object
	 */
	public DurableSubscriber subscribeExclusiveDurable(
			AnyOrderAckListener listener,
			ExclusiveDurableParams exclusiveDurableParams)
			throws EventRoutingException {

		return (DurableSubscriber) subscribe(new ExclusiveDurableAnyOrderAckSubscriberInfo(exclusiveDurableParams, listener));
	}

	/**
	 * Adds an any-order subscription for an event type + filter + duration + durable name
	 * 
	 * @param listener the any-order listener used for message notifications
	 * 
	 * @param sharedDurableParams contains the configuration of a durable, event type, filter
	 *            and shared durable
	 * 
	 * @return a Subscriber object
	 */
	public DurableSubscriber subscribeSharedDurable(
			AnyOrderAckListener listener,
			SharedDurableParams sharedDurableParams) throws EventRoutingException {

		return (DurableSubscriber) subscribe(new SharedDurableSubscriberInfo(sharedDurableParams, listener));
	}

	/**
	 * Adds a serial subscription for an event type + filter + duration + durable name
	 * 
	 * @param anyOrderListener the any-order listener used for message notifications
	 * 
	 * @param serialDurableParams contains the configuration of a durable, event type, filter
	 *            and serial durable
	 * 
	 * @return a Subscriber object
	 */
	public DurableSubscriber subscribeSerialDurable(
			AnyOrderAckListener anyOrderListener,
			SerialDurableParams serialDurableParams) throws EventRoutingException {

		// If the source service is in-process, subscribe reports this serial kind as an
		// unsupported subscriber and starts no route.
		return (DurableSubscriber) subscribe(new SerialDurableSubscriberInfo(serialDurableParams, anyOrderListener));
	}

	/**
	 * Adds a subscription to exclusively consume the non-durable deliveries node
	 * 
	 * @param autoAckListener the auto-ack listener used for message notifications
	 * 
	 * @return a Subscriber object
	 */
	public NonDurableSubscriber subscribeExclusiveNonDurable(
			AutoAckListener autoAckListener,
			ExclusiveNonDurableParams params) throws EventRoutingException {

		// This non-durable kind is never written to the durable subscription file, because
		// createSubscriberRoute only records subscribers that isSubscriberDurable accepts.
		return (NonDurableSubscriber) subscribe(new ExclusiveNonDurableSubscriberInfo(params, autoAckListener));
	}


	/**
	 * Two modes. With unsubscribe, the route is stopped and its subscription removed, and the
	 * MBean is unregistered. Without it, as when an in-process channel is destroyed, only the
	 * receiver stops. A durable subscriber is then kept as inactive so it can be recreated later;
	 * a non-durable one is dropped. A subscriber not in the list is ignored with a debug log, so
	 * closing twice is harmless.
	 */
	public void closeSubscriber(SubscriberImpl subscriber, boolean unsubscribe) throws Exception {

		// Removing from the list first makes a second call for the same subscriber fall through to
		// the debug branch.
		if(this.subscribers.remove(subscriber)){

			// The service MBean is updated before the route stops, while sourceService still names
			// the service whose MBean counts this subscriber.
			closeSubscriberInServiceMBean(subscriber, unsubscribe);
			ReceivingRoute route = subscriber.getRoute();
			SubscriberMBean subscriberMBean = subscriber.getSubscriberMBean();
			if (unsubscribe) {
				try {
					// Passes both REMOVE_SUBSCRIPTION and SKIP_NOTIFICATION to the route's stop.
					// The finally block unregisters the MBean even if stop throws, and the
					// exception still propagates.
					stopSubscriberRoute(route, ReceiverStopOption.REMOVE_SUBSCRIPTION,
							ReceiverStopOption.SKIP_NOTIFICATION);
				} finally {
					this.subscriberMBeansManager
							.unregisterSubscriberMBean(subscriberMBean);
				}
			}
			else{
				// in case when we need to close without unsubscribing (IP channel is destroyed)
				// we won't remove the subscription. We only need to stop the receiver
				try {
					// Only SKIP_NOTIFICATION is passed, so the subscription at the source stays in
					// place.
					stopSubscriberRoute(route, ReceiverStopOption.SKIP_NOTIFICATION);
				} finally {
					SubscriberParams subscriberParams = subscriber.getSubscriberInfo().getSubscriberParams();
					// A durable subscriber's MBean moves to the inactive list, and its
					// subscription is recorded as inactive so createInactiveSubscriptions can
					// rebuild it on a later source service. This runs in the finally block, so it
					// happens even when stopping the route fails.
					if (ReceivingInfrastructureUtils.isSubscriberDurable(subscriberParams)) {
						this.subscriberMBeansManager.addInactiveSubscriberMBeanToList(subscriberMBean, subscriberParams);
						addInactiveDurableSubscription(subscriber);
					} else {
						this.subscriberMBeansManager.unregisterSubscriberMBean(subscriberMBean);
					}
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Ignoring closeSubscriber(unsubscribe = {}) invocation for subscriber {} "
					+ "because the subscriber was not found.", unsubscribe, subscriber);
		}
	}

	/**
	 * Records the subscription under the stream-qualified key, then refreshes the stored source
	 * service for that key.
	 */
	private void addInactiveDurableSubscription(SubscriberImpl subscriber)
			throws IOException, PersistedConfigurationException {

		this.inactiveSubscriptionsManager
			.addInactiveDurableSubscription(streamIdEventTypeName,
					subscriber.getSubscriberInfo());
		// Does nothing while sourceService is null, so the record is then kept without
		// source-service details.
		updateInactiveSubscriptionsSourceService();
	}

	public boolean isEmptySubscribersList(){
		return this.subscribers.isEmpty();
	}

	/**
	 * Validates the ID and checks it against the durable in-process subscriptions before any
	 * channel work. The first request for an ID creates a channel starting at the key from
	 * getLastDataEventKey. A later request for an exclusive durable ID always fails, and a request
	 * with a different params class also fails. For example, an existing shared channel followed
	 * by a second shared request returns the same channel, while a following serial request throws
	 * DEVDERE0081.
	 */
	public IpChannel getIpChannel(String subscriberId, SubscriberInfo subscriberInfo) throws EventRoutingException {

		if (log.isDebugEnabled()) {
			log.debug("getIpChannel: {}", subscriberId);
		}

		ReceivingInfrastructureUtils.validateSubscriberId(subscriberId);

		ReceivingInfrastructureUtils.checkSubscriptionIdForUniqueness(this.eventRouting.getDurableIpSubscriptionsManager(),
				subscriberId, subscriberInfo);

		if (!this.ipChannels.containsKey(subscriberId)) {
			// Passes this object as the lifecycle listener, so onChannelInitialized and
			// onChannelDestroying are called back here for this channel.
			IpChannel ipChannel = ReceivingInfrastructureUtils.createIpChannel(subscriberId, subscriberInfo, this,
					getLastDataEventKey(subscriberInfo, subscriberId));
			this.ipChannels.put(subscriberId, ipChannel);
		} else {
			IpChannel ipChannel = this.ipChannels.get(subscriberId);
			String errorMessage;
			SubscriberParams channelSubscriberParams = ipChannel.getSubscriberParams();
			// Tested before the class comparison, so an exclusive durable request fails with
			// DEVDERE0080 even when the classes match.
			if (ExclusiveDurableParams.class.isInstance(subscriberInfo.getSubscriberParams())) {
				errorMessage = Messages.getMessage("DEVDERE0080", subscriberId, streamIdEventTypeName);
				throw new EventRoutingException(errorMessage);
			}
			if (!channelSubscriberParams.getClass().equals(subscriberInfo.getSubscriberParams().getClass())) {
				errorMessage = Messages.getMessage("DEVDERE0081", subscriberId, streamIdEventTypeName, subscriberInfo.getSubscriberType(),
						ipChannel.getChannelType());
				throw new EventRoutingException(errorMessage);
			}
		}
		// Reached only when a channel was just created or the existing one passed both checks.
		return this.ipChannels.get(subscriberId);
	}

	@Override
	public void onChannelInitialized(final IpChannel ipChannel) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("onChannelInitialized: {}", ipChannel.getChannelId());
		}
		this.eti.createIpStorageIfNecessary();
		// The derived in-process subscriber ID is returned even when no storage exists, and the
		// sending route needs that ID.
		String ipSubscriberId = removeIpStorageReader(ipChannel.getChannelId(), false);
		this.eti.createSendingRoute("In-Process", ipSubscriberId, ipChannel.getChannelId(),
				new SenderCreatedListener() {
					@Override
					public void onSenderCreated(Sender sender) {
						IpSender.class.cast(sender).setIpChannel(ipChannel);
					}
				});
	}

	@Override
	public void onChannelDestroying(IpChannel ipChannel, boolean unsubcribe) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("onChannelDestroying: {}, unsubscribe: {}", ipChannel.getChannelId(), unsubcribe);
		}
		if (unsubcribe || ReceivingInfrastructureUtils.isExclusiveNonDurableChannel(ipChannel)) {
			this.eti.stopSendingRoute(ipChannel.getChannelId(), SenderStopOption.COMPLETELY_REMOVE_SERVICE);
			// Exclusive non-durable channels never had a file entry, so nothing is removed for
			// them.
			if (!ReceivingInfrastructureUtils.isExclusiveNonDurableChannel(ipChannel)) {
				try {
					removeDurableIpSubscriptionFromJsonFile(StreamIdHelper.concat(eventTypeName, streamId),
							ipChannel.getChannelId());
				} catch (Exception e) {
					// Wraps the failure with the channel ID and stream ID. The channel then stays
					// in ipChannels, because the removal below is not reached.
					throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0082", ipChannel.getChannelId(), streamId), e);
				}
			}
		} else {
			String channelId = ipChannel.getChannelId();
			this.eti.stopSendingRoute(channelId);
			addIpStorageReader(channelId);
			this.durableSubscriptionsManager.addDurableLastDataEventKey(streamIdEventTypeName,
					channelId, ipChannel.getLastDataEventKey());
		}
		this.ipChannels.remove(ipChannel.getChannelId());
	}

	/**
	 * Derives the in-process subscriber ID from the subscriber ID. If storage has not been created
	 * yet, nothing is removed. shouldCleanup also clears that subscriber's stored data, which
	 * onChannelInitialized avoids by passing false.
	 */
	public String removeIpStorageReader(String subscriberId, boolean shouldCleanup) throws Exception {

		String ipSubscriberId = ReceivingInfrastructureUtils.generateIpSubscriberId(subscriberId);
		IpStorage ipStorage = this.eti.getIpStorage();
		if (ipStorage != null) {
			ipStorage.removeIpStorageReader(ipSubscriberId);
			if (shouldCleanup) {
				ipStorage.cleanUpStorage(ipSubscriberId);
			}
		}
		return ipSubscriberId;
	}

	/**
	 * Registers an inactive durable reader under the derived ID. It is skipped without error when
	 * storage does not exist yet.
	 */
	public void addIpStorageReader(String ipChannelId) throws Exception {

		InactiveDurableSubscriberIpStorageReader ipStorageReader = new InactiveDurableSubscriberIpStorageReader();
		ipStorageReader.setId(ReceivingInfrastructureUtils.generateIpSubscriberId(ipChannelId));
		IpStorage ipStorage = this.eti.getIpStorage();
		if (ipStorage != null) {
			ipStorage.addIpStorageReader(ipStorageReader);
		}
	}

	/**
	 * Applies a source-service change. The new entry is filtered first, so an in-process
	 * SOURCE_ONLY entry counts as null. With no new source, routes on the old one stop and each
	 * subscriber is told there is no source. With no old source, routes start. With a different
	 * name, routes on the old service stop and restart on the new one. With the same name, only
	 * the service MBean usage is refreshed.
	 */
	public void updateSourceService(ServiceEntry newSourceService) throws Exception {

		ServiceEntry currentSourceService = this.sourceService;
		newSourceService = updateIfInProcessSourceService(newSourceService);
		// Assigned before the start methods run, because startAllSubscriberRoutes and
		// createSubscriberRoute read this.sourceService, not the parameter.
		this.sourceService = newSourceService;
		if (newSourceService == null) {

			// Stop all GPF receivers
			if (currentSourceService != null) {
				// Uses the old name, since removeInactiveSubscriptions must address the old
				// service's durable subscriptions manager.
				stopAllSubscriberRoutes(currentSourceService.getServiceName());
				String message = null;
				if (streamId == null) {
					message = Messages.getMessage("DEVDERE0022", eventTypeName);
				} else {
					message = Messages.getMessage("DEVDERE0114", eventTypeName, streamId);
				}
				log.error(message);
				final NoSourceServiceException exception = new NoSourceServiceException(message);
				// Subscribers stay in the list without routes and only receive a not-configured
				// status carrying the NoSourceServiceException. A later updateSourceService can
				// restart them.
				this.subscribers.forEach(subscriber -> {
					SubscriberParams subscriberParams = SubscriberImpl.class.cast(subscriber).getSubscriberInfo().getSubscriberParams();
					ReceivingInfrastructureUtils.sendStatusNotConfigured(subscriberParams, null, exception);
				});

				// Send the appropriate notifications in case the subscribers were in the process of being created
				this.subscriberMBeansManager.updateSubscriberMBeansOnSourceServiceChange(subscribers, null);
			}
			// Runs even when there was no previous source, deleting the stored source service of
			// the inactive subscriptions for this key.
			createInactiveSubscriptions(null);
			return;
		}

		// Add/remove subscriber routes according to GPF and IP communication mode.
		if (currentSourceService == null) {
			// For an in-process source, serial durable subscribers are skipped and reported as
			// unsupported.
			if (newSourceService.isInProcess()) {
				startIpSupportedSubscriberRoutes();
			} else {
				startAllSubscriberRoutes();
			}
			// Update the subscribers' JMX attributes
			updateMBeanSubscriberAttributes();
			// Send the appropriate notifications in case the subscribers were in the process of being created
			this.subscriberMBeansManager.updateSubscriberMBeansOnSourceServiceChange(subscribers, this.sourceService);
		} else if (!newSourceService.getServiceName().equals(currentSourceService.getServiceName())) {
			stopAllSubscriberRoutes(currentSourceService.getServiceName());
			if (newSourceService.isInProcess()) {
				startIpSupportedSubscriberRoutes();
			} else {
				startAllSubscriberRoutes();
			}
			// Update the subscribers' JMX attributes
			updateMBeanSubscriberAttributes();
			// Send the appropriate notifications in case the subscribers were in the process of being created
			this.subscriberMBeansManager.updateSubscriberMBeansOnSourceServiceChange(subscribers, this.sourceService);
		} else {

				// Same source service: only refresh its MBean usage in the event type infrastructure
				this.eti.updateServiceMBeanUsage(newSourceService);

		}
	}

	/**
	 * A null name deletes the stored source service for this key. Otherwise it stores the current
	 * source service and asks the named service to create each recorded inactive subscription, one
	 * call per durable kind. Failures are only logged, so the route starts that call this still
	 * finish.
	 */
	public void createInactiveSubscriptions(String newSourceServiceName) {
		try {
			if (newSourceServiceName == null) {
				inactiveSubscriptionsManager.deleteSourceService(this.streamIdEventTypeName);
				return;
			}
			updateInactiveSubscriptionsSourceService();
			Service service = eventRouting.getService(newSourceServiceName);
			DurableSubscriptionsManager dsm = service
					.createDurableSubscriptionsManager(this.eventTypeName, this.streamId);
			InactiveSubscriptionsEventTypeEntry eventTypeEntry = inactiveSubscriptionsManager
					.getEventTypeEntry(streamIdEventTypeName);
			// The four kinds are created in order: exclusive in-order, exclusive any-order,
			// shared, then serial. A failure skips the kinds that follow it.
			dsm.createSubscriptions(eventTypeEntry.getExclusiveInOrderDurableSubscriptionIds(),
					SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK);
			dsm.createSubscriptions(eventTypeEntry.getExclusiveAnyOrderDurableSubscriptionIds(),
					SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK);
			dsm.createSubscriptions(eventTypeEntry.getSharedDurableSubscriptionIds(),
					SubscriberInfo.SubscriberType.SHARED_DURABLE);
			dsm.createSubscriptions(eventTypeEntry.getSerialDurableSubscriptionIds(),
					SubscriberInfo.SubscriberType.SERIAL_DURABLE);
		} catch (Exception e) {
			final String message = Messages.getMessage("DEVDERE0123",
					this.eventTypeName, newSourceServiceName);
			log.error(message, e);
		}
	}

	/**
	 * Looks up the service by name and logs any failure instead of throwing, because it runs
	 * inside stopAllSubscriberRoutes.
	 */
	public void removeInactiveSubscriptions(String currentSourceServiceName) {
		try {
			Service service = eventRouting.getService(currentSourceServiceName);
			removeInactiveSubscriptions(service);
		} catch (Exception e) {
			final String message = Messages.getMessage("DEVDERE0124",
					this.eventTypeName, currentSourceServiceName);
			log.error(message, e);
		}
	}

	/**
	 * Removes the inactive subscriptions from the given service only. The records in
	 * inactiveSubscriptionsManager are left alone, so createInactiveSubscriptions can recreate
	 * them on another service.
	 */
	public void removeInactiveSubscriptions(Service service)
			throws IOException, Exception {
		DurableSubscriptionsManager dsm = service
				.createDurableSubscriptionsManager(this.eventTypeName, this.streamId);
		dsm.removeSubscriptions(inactiveSubscriptionsManager.getInactiveSubscriberIds(this.streamIdEventTypeName));
	}

	/**
	 * An in-process source is stored with type "In-Process" and no service configuration. A
	 * network source is stored with its type name from persisted configuration and its service
	 * configuration.
	 */
	private void updateInactiveSubscriptionsSourceService()
			throws IOException, PersistedConfigurationException {

		if (this.sourceService == null){
			return;
		}
		String sourceServiceName = this.sourceService.getServiceName();
		if (this.sourceService.isInProcess()) {
			inactiveSubscriptionsManager.setSourceService(streamIdEventTypeName, sourceServiceName,
					"In-Process", null);
		} else {
			inactiveSubscriptionsManager.setSourceService(streamIdEventTypeName, sourceServiceName,
					configuration.getServiceTypeName(sourceServiceName),
					eventRouting.getServiceConfiguration(sourceServiceName));
		}
	}

	/**
	 * Only when JMX is enabled, creates INACTIVE MBeans for every recorded inactive subscription,
	 * one pass per durable kind. Any failure is logged and skips the remaining kinds.
	 */
	public void addInactiveSubscribersMbean(String eventTypeName,
			ServiceEntry sourceService) {

		if (EventRoutingInternal.isJmxEnabled()) {
			try {
				// Create mbeans for Exclusive InOrder Subscribers
				addInactiveSubscribersMbean(
						inactiveSubscriptionsManager.getExclusiveInOrderSubscriberIds(this.streamIdEventTypeName),
						SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK, sourceService);
				// Create mbeans for Exclusive AnyOrder Subscribers
				addInactiveSubscribersMbean(
						inactiveSubscriptionsManager.getExclusiveAnyOrderSubscriberIds(this.streamIdEventTypeName),
						SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK, sourceService);
				// Create mbeans for Shared Subscribers
				addInactiveSubscribersMbean(
						inactiveSubscriptionsManager.getSharedInactiveSubscriberIds(this.streamIdEventTypeName),
						SubscriberInfo.SubscriberType.SHARED_DURABLE, sourceService);
				// Create mbeans for Serial Subscribers
				addInactiveSubscribersMbean(
						inactiveSubscriptionsManager.getSerialInactiveSubscriberIds(this.streamIdEventTypeName),
						SubscriberInfo.SubscriberType.SERIAL_DURABLE, sourceService);
			} catch (Exception e) {
				final String message = Messages.getMessage("DEVDERE0125",
						this.streamIdEventTypeName, sourceService.getServiceName());
				log.error(message, e);
			}
		}
	}

	/**
	 * Exclusive subscriptions get one MBean per ID. Shared and serial IDs get one MBean per
	 * counted subscriber: for example, a shared ID with a count of 3 gets three INACTIVE MBeans
	 * with the same ID, and a count of 0 gets none.
	 */
	private void addInactiveSubscribersMbean(List<String> inactiveSubscribers,
			SubscriberInfo.SubscriberType subscriberType, ServiceEntry sourceService) throws IOException {
		for (String subscriber : inactiveSubscribers) {
			int subscriberCount = 1;
			// In case of Shared or serial subscribers, we need to create an mBean for each
			// subscriber to track the
			// number of subscribers.
			if (SubscriberInfo.SubscriberType.SHARED_DURABLE.equals(subscriberType)) {
				subscriberCount = inactiveSubscriptionsManager.getInactiveSharedSubscriberCount(
						this.streamIdEventTypeName, subscriber);
			} else if (SubscriberInfo.SubscriberType.SERIAL_DURABLE.equals(subscriberType)) {
				subscriberCount = inactiveSubscriptionsManager.getInactiveSerialSubscriberCount(
						this.streamIdEventTypeName, subscriber);
			}
			for (int i = 0; i < subscriberCount; i++) {
				SubscriberMBean subscriberMBean = this.subscriberMBeansManager.initSubscriberMBean(subscriber,
						subscriberType, this.streamId, SubscriberMBean.SubscriberStatus.INACTIVE, sourceService);
				this.subscriberMBeansManager.addInactiveSubscriberMBeanToList(subscriberMBean,
						subscriber, subscriberType);
			}
		}
	}

	/**
	 * Clears the source without stopping any route, so the next subscribe reads it again from
	 * configuration through readSourceService.
	 */
	void resetSourceService() {
		this.sourceService = null;

	}

	/**
	 * Closes the subscriber at index 0 until the list is empty. The loop ends only if each close
	 * shrinks the list, as closeSubscriber does by removing the entry. A failing close has its
	 * entry removed here so the loop still advances.
	 */
	void shutDown() {
		while (!this.subscribers.isEmpty()) {
			try {
				this.subscribers.get(0).close();
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDERE0103"), e);
				this.subscribers.remove(0);
			}
		}

		// Runs after every live subscriber is closed, so it also unregisters MBeans that closes
		// without unsubscribe moved to the inactive list.
		this.subscriberMBeansManager.unregisterInactiveSubscriberMBeans();
	}

	/**
	 * Starts the receive role for all subscribers associated with this channel and its sink
	 */
	void startAllSubscriberRoutes() {
		if (log.isDebugEnabled()) {
			log.debug("[start] startAllSubscriberRoutes");
		}
		for(Subscriber subscriber: subscribers){
			startSubscriber(subscriber);
		}
		createInactiveSubscriptions(this.sourceService.getServiceName());
		if (log.isDebugEnabled()) {
			log.debug("[end] startAllSubscriberRoutes");
		}
	}

	/**
	 * Replaces the subscriber's route with a fresh one built on the current source service. On
	 * failure the route is left unchanged and an error is logged.
	 */
	private void startSubscriber(Subscriber subscriber) {
		try {
			SubscriberImpl subscriberImpl = SubscriberImpl.class.cast(subscriber);
			ReceivingRoute route = createSubscriberRoute(subscriberImpl.getSubscriberInfo(), subscriberImpl.getSubscriberMBean());
			subscriberImpl.setRoute(route);
		} catch (Exception e) {
			String message = Messages.getMessage("DEVDERE0016", streamIdEventTypeName, subscriber);
			log.error(message, e);
		}
	}

	/**
	 * Starts the receive role of all subscribers supported in-process; serial durable
	 * subscribers are reported as not configured
	 */
	void startIpSupportedSubscriberRoutes() {
		if (log.isDebugEnabled()) {
			log.debug("[start] startIpSupportedSubscriberRoutes");
		}
		for (Subscriber subscriber: subscribers) {
			SubscriberImpl subscriberImpl = SubscriberImpl.class.cast(subscriber);
			SubscriberInfo subscriberInfo = subscriberImpl.getSubscriberInfo();
			SubscriberInfo.SubscriberType type = subscriberInfo.getSubscriberType();
			if (type != SubscriberInfo.SubscriberType.SERIAL_DURABLE) {
				startSubscriber(subscriber);
			} else {
				SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
				String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams);
				String message = Messages.getMessage("DEVDERE0110", streamIdEventTypeName, subscriberId);
				log.error(message);
				final UnsupportedSubscriberException exception = new UnsupportedSubscriberException(message);
				ReceivingInfrastructureUtils.sendStatusNotConfigured(subscriberParams, "In-Process", exception);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("[end] startIpSupportedSubscriberRoutes");
		}
		createInactiveSubscriptions(this.sourceService.getServiceName());
	}

	/**
	 * Stops all the subscribers associated with this channel and its sink
	 */
	void stopAllSubscriberRoutes() {
		stopAllSubscriberRoutes(this.sourceService.getServiceName());
	}

	/**
	 * Stops each existing route with REMOVE_SUBSCRIPTION and clears it, then removes the inactive
	 * subscriptions from the named service. An exception aborts the rest of the loop and is
	 * logged, so later subscribers keep their routes.
	 */
	void stopAllSubscriberRoutes(String currentSourceServiceName) {
		if (log.isDebugEnabled()) {
			log.debug("[start] stopAllSubscriberRoutes");
		}
		try {
			for (Subscriber subscriber : subscribers) {
				SubscriberImpl subscriberImpl = SubscriberImpl.class.cast(subscriber);
				AbstractRoute route = subscriberImpl.getRoute();
				if (route != null) {
					route.stop(ReceiverStopOption.REMOVE_SUBSCRIPTION);
					subscriberImpl.setRoute(null);
				}
			}
			removeInactiveSubscriptions(currentSourceServiceName);
			if (log.isDebugEnabled()) {
				log.debug(" routes stopped for eventType {}", streamIdEventTypeName);
			}
		} catch (Exception e) {
			log.error(Messages.getMessage("DEVDERE0139"), streamIdEventTypeName);
		}
	}

	/**
	 * Check if service name is used by this channel or its sink
	 * 
	 * @param serviceName
	 * @return true if serviceName is used by this broker channel or its sink
	 */
	boolean usesSourceService(String serviceName) {
		return this.sourceService != null
				&& this.sourceService.getServiceName().equalsIgnoreCase(serviceName);
	}

	/**
	 * Only with JMX enabled and a source service MBean, registers each live subscriber with that
	 * MBean by params kind. Exclusive and shared durable IDs are always added. Serial durable IDs
	 * are added only for services not identified as in-process. Every other kind only increments
	 * the non-durable count.
	 */
	void updateMBeanSubscriberAttributes() throws PersistedConfigurationException,
			EventRoutingException {
		if (EventRoutingInternal.isJmxEnabled()) {
			ServiceMBean serviceMBean = getSourceServiceMBean();
			if (serviceMBean != null) {
				for (Subscriber subscriber : this.subscribers) {
					SubscriberParams subscriberParams = SubscriberImpl.class.cast(subscriber)
							.getSubscriberInfo().getSubscriberParams();
					if (ExclusiveDurableParams.class.isInstance(subscriberParams)) {
						serviceMBean.addExclusiveDurableSubscriber(ReceivingInfrastructureUtils
								.getDurableSubscriberId(subscriberParams));
					} else if (SharedDurableParams.class.isInstance(subscriberParams)) {
						serviceMBean.addSharedDurableSubscriber(ReceivingInfrastructureUtils
								.getDurableSubscriberId(subscriberParams));
					} else if (SerialDurableParams.class.isInstance(subscriberParams)) {
						if (!ReceivingInfrastructureUtils.isInProcessService(serviceMBean.getName())) {
							// Handle serial durable subscribers only for network services
							serviceMBean.addSerialDurableSubscriber(ReceivingInfrastructureUtils
									.getDurableSubscriberId(subscriberParams));
						}
					} else {
						serviceMBean.increaseNonDurableSubscribersCount();
					}
				}
			}
		}
	}

	/**
	 * Checks the routing state, registers the event type listener and checks the event type
	 * variant, then reads the source service. With no source, or with a serial subscriber on an
	 * in-process source, the subscriber is created with no route and a not-configured MBean.
	 * Otherwise a route is started with an active MBean. If this fails, a reused inactive MBean
	 * goes back on the inactive list; EventRoutingStoppedException is rethrown without doing that.
	 */
	private Subscriber subscribe(SubscriberInfo subscriberInfo) throws EventRoutingException {
		SubscriberMBean subscriberMBean = null;
		boolean wasInactive = false;
		try {
			this.eventRouting.checkState("subscribe");
			SubscriberParams params = subscriberInfo.getSubscriberParams();
			EventType eventType = params.getEventType();
			this.eti.addListenerOnSubscribe(eventType);
			this.eti.checkEventTypeVariant(eventType);
			// Reads configuration only while sourceService is null; a failed lookup throws
			// EventRoutingRuntimeException, which the matching catch rethrows.
			readSourceService();
			ReceivingRoute subscriberRoute = null;
			// The subscriber is still created and added, with a null route, so updateSourceService
			// can start it once a source appears.
			if (this.sourceService == null) {
				String message;
				if (this.streamId == null) {
					message = Messages.getMessage("DEVDERE0036", this.eventTypeName);
				} else {
					message = Messages.getMessage("DEVDERE0115", this.eventTypeName, this.streamId);
				}
				log.error(message);
				final NoSourceServiceException exception = new NoSourceServiceException(message);
				ReceivingInfrastructureUtils.sendStatusNotConfigured(params, null, exception);
				subscriberMBean = this.subscriberMBeansManager.initSubscriberMBean(params,
						subscriberInfo.getSubscriberType(),
						SubscriberMBean.SubscriberStatus.NOT_CONFIGURED_NO_SOURCE, null);
			} else if (this.sourceService.isInProcess() && subscriberInfo instanceof SerialDurableSubscriberInfo) {
				final String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(params);
				String message = Messages.getMessage("DEVDERE0108", streamIdEventTypeName, subscriberId);
				log.error(message);
				final UnsupportedSubscriberException exception = new UnsupportedSubscriberException(message);
				ReceivingInfrastructureUtils.sendStatusNotConfigured(params, sourceService.getServiceName(), exception);
				subscriberMBean = this.subscriberMBeansManager.initSubscriberMBean(params,
						subscriberInfo.getSubscriberType(),
						SubscriberMBean.SubscriberStatus.NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER, this.sourceService);
				this.eti.updateServiceMBeanUsage(this.sourceService);
			} else {
				if (EventRoutingInternal.isJmxEnabled()) {
					// Reuses the MBean that a close without unsubscribe left on the inactive list.
					// wasInactive marks it, so it is not registered again and is restored to the
					// list on failure.
					subscriberMBean = this.subscriberMBeansManager
							.getInactiveSubscriberMBean(params);
					if (subscriberMBean == null) {
						subscriberMBean = this.subscriberMBeansManager.createSubscriberMBean(params,
								subscriberInfo.getSubscriberType());
						subscriberMBean.setEventTypeName(this.streamIdEventTypeName);
						subscriberMBean.setSourceService(this.sourceService.getServiceName());
					} else {
						wasInactive = true;
					}
					subscriberMBean.setStatus(SubscriberMBean.SubscriberStatus.ACTIVE);
				}
				// Created before the new MBean is registered, so a failed route never leaves a
				// registered MBean behind.
				subscriberRoute = createSubscriberRoute(subscriberInfo, subscriberMBean);
				// If registering a new MBean fails, the subscriber is created with a null MBean.
				if (!wasInactive && subscriberMBean != null && !subscriberMBean.register()) {
					subscriberMBean = null;
				}
			}
			return createSubscriber(subscriberRoute, subscriberInfo, subscriberMBean);
		} catch(EventRoutingStoppedException e){
			// this is not a real problem. Simply means EventRouting was stopped so
			// don't log it
			throw e;
		} catch (EventRoutingRuntimeException e) {
			if(wasInactive && subscriberMBean != null){
				this.subscriberMBeansManager.addInactiveSubscriberMBeanToList(subscriberMBean, subscriberInfo.getSubscriberParams());
			}
			throw e;
		} catch (Exception e) {
			if(wasInactive && subscriberMBean != null){
				this.subscriberMBeansManager.addInactiveSubscriberMBeanToList(subscriberMBean, subscriberInfo.getSubscriberParams());
			}
			throw new EventRoutingException(Messages.getMessage("DEVDERE0041"), e);
		}
	}

	/**
	 * Adds the subscriber to the list, records it in the source service MBean, then deletes any
	 * inactive record with the same ID. A reactivated durable subscription is therefore no longer
	 * recreated as inactive.
	 */
	private Subscriber createSubscriber(ReceivingRoute subscriberRoute,
			SubscriberInfo subscriberInfo, SubscriberMBean subscriberMBean)
			throws PersistedConfigurationException, EventRoutingException, IOException {

		SubscriberImpl subscriber = ReceivingInfrastructureUtils.createSubscriber(eti, subscriberRoute, subscriberInfo,
				subscriberMBean);
		this.subscribers.add(subscriber);
		addSubscriberInServiceMBean(subscriber);
		String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberInfo.getSubscriberParams());
		this.inactiveSubscriptionsManager
				.removeDurableSubscription(this.streamIdEventTypeName, subscriberId);
		return subscriber;
	}

	/**
	 * For an in-process source, storage is created before the route starts. After a successful
	 * start, the service MBean usage is updated and durable subscriptions are written to the
	 * durable subscription file. On failure, a route that was built is stopped and the cause is
	 * rethrown wrapped, with the message chosen by whether a stream ID is set.
	 */
	private ReceivingRoute createSubscriberRoute(SubscriberInfo subscriberInfo,
			SubscriberMBean subscriberMBean) throws EventRoutingException {
		ReceivingRoute subscriberRoute = null;
		try {
			if (this.eti.isInProcessService(this.sourceService)) {
				this.eti.createIpStorageIfNecessary();
			}
			subscriberRoute = new ReceivingRoute(this.sourceService.getServiceName(), this.eventRouting,
					subscriberInfo, subscriberMBean);
			subscriberRoute.start();
			this.eti.updateServiceMBeanUsage(this.sourceService);
		} catch (Exception e) {
			String eventTypeName = subscriberInfo.getSubscriberParams().getEventType().getFullyQualifiedName();
			String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberInfo.getSubscriberParams());
			String message;
			if (this.streamId == null) {
				message = Messages.getMessage("DEVDERE0020", eventTypeName, subscriberId);
			} else {
				message = Messages.getMessage("DEVDERE0116", eventTypeName, this.streamId, subscriberId);
			}
			if (log.isDebugEnabled()) {
				log.debug(message);
			}
			// Non-null only when construction succeeded but start or the usage update threw.
			if (subscriberRoute != null) {
				try {
					subscriberRoute.stop();
				} catch (Exception e1) {
					if (this.streamId == null) {
						message = Messages.getMessage("DEVDERE0024", eventTypeName, subscriberId);
					} else {
						message = Messages.getMessage("DEVDERE0117", eventTypeName, this.streamId, subscriberId);
					}
					log.error(message, e);
				}
			}
			EventRoutingException exception = new EventRoutingException(message, e);
			throw exception;
		}
		// Runs only after a successful start, so a failed route never gets a durable file entry.
		if (this.eti.isInProcessService(this.sourceService)) {
			if (ReceivingInfrastructureUtils.isSubscriberDurable(subscriberInfo.getSubscriberParams())) {
				addDurableIpSubscriptionIdToJsonFile(subscriberInfo);
			}
		}
		return subscriberRoute;
	}

	/**
	 * A null route, such as one belonging to a subscriber created without a source, is skipped.
	 */
	private void stopSubscriberRoute(LifeCycle route, StopOption... stopOptions) throws Exception{
		if(route != null) {
			route.stop(stopOptions);
		}
	}

	public void addDurableIpSubscriptionIdToJsonFile(SubscriberInfo subscriberInfo){
		String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberInfo.getSubscriberParams());
		addDurableIpSubscriptionIdToJsonFile(subscriberId, subscriberInfo.getSubscriberType());
	}
	
	/**
	 * Exclusive in-order and any-order both use the exclusive record. Any other type, including
	 * non-durable ones, writes nothing. Failures are rethrown unchecked with the ID, the type and
	 * the stream-qualified name.
	 */
	public void addDurableIpSubscriptionIdToJsonFile(String subscriberId, SubscriberInfo.SubscriberType subscriberType){
		try {
			if (SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType)
					|| SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType)) {
				this.durableSubscriptionsManager.addExclusiveDurableSubscription(
						StreamIdHelper.concat(this.eventTypeName, this.streamId), subscriberId);
			} else if (SubscriberInfo.SubscriberType.SHARED_DURABLE.equals(subscriberType)) {
				this.durableSubscriptionsManager.addSharedDurableSubscription(
						StreamIdHelper.concat(this.eventTypeName, this.streamId), subscriberId);
			} else if (SubscriberInfo.SubscriberType.SERIAL_DURABLE.equals(subscriberType)) {
				this.durableSubscriptionsManager.addSerialDurableSubscription(
						StreamIdHelper.concat(this.eventTypeName, this.streamId), subscriberId);
			}
		} catch (Exception e) {
			throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0084", subscriberId, subscriberType,
					StreamIdHelper.concat(this.eventTypeName, this.streamId)), e);
		}		
	}

	/**
	 * The caller supplies the stream-qualified key; onChannelDestroying builds it with
	 * StreamIdHelper.concat.
	 */
	public void removeDurableIpSubscriptionFromJsonFile(String streamIdEventTypeName, String subscriberId) throws IOException {
		this.durableSubscriptionsManager.removeDurableSubscription(streamIdEventTypeName, subscriberId);
	}

	/**
	 * Caches the entry. An in-process SOURCE_ONLY result is stored as null, so each later
	 * subscribe looks it up again.
	 */
	private void readSourceService() {
		if (this.sourceService == null) {
			try {
				this.sourceService = this.configuration.getSourceService(this.eventTypeName);
				this.sourceService = updateIfInProcessSourceService(this.sourceService);
			} catch (PersistedConfigurationException pce) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to retrieve source service for event type '{}'.", this.eventTypeName,
							pce);
				}
				throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0040", this.eventTypeName),
						pce);
			}
		}
	}

	/**
	 * An in-process entry with SOURCE_ONLY usage is logged as an error and replaced by null.
	 * Network entries, and in-process entries with other usages, pass through unchanged.
	 */
	private ServiceEntry updateIfInProcessSourceService(ServiceEntry sourceService) {
		if (sourceService != null && sourceService.isInProcess()
				&& sourceService.getUsage() == ServiceUsage.SOURCE_ONLY) {
			log.error(Messages.getMessage("DEVDERE0085", this.streamIdEventTypeName));
			sourceService = null;
		}
		return sourceService;
	}

	/**
	 * Skipped when JMX is disabled or there is no source service.
	 */
	private void addSubscriberInServiceMBean(SubscriberImpl subscriber)
			throws PersistedConfigurationException, EventRoutingException {

		if (EventRoutingInternal.isJmxEnabled()) {
			ServiceMBean serviceMBean = getSourceServiceMBean();

			if (serviceMBean != null) {
				ReceivingInfrastructureUtils.addSubscriberInServiceMBean(subscriber, serviceMBean);
			}
		}
	}

	private void closeSubscriberInServiceMBean(SubscriberImpl subscriber, boolean unsubscribe)
			throws PersistedConfigurationException, EventRoutingException {

		if (EventRoutingInternal.isJmxEnabled()) {
			ServiceMBean serviceMBean = getSourceServiceMBean();
			if (serviceMBean != null) {
				ReceivingInfrastructureUtils.closeSubscriberInServiceMBean(subscriber,
						serviceMBean, unsubscribe);
			}
		}
	}

	/**
	 * Returns null without a source service; callers treat this as nothing to update.
	 */
	private ServiceMBean getSourceServiceMBean() throws PersistedConfigurationException,
	EventRoutingException {
		if (this.sourceService == null) {
			return null;
		}
		return getServiceMBean(this.sourceService);
	}

	/**
	 * Looks up the service by name, then its MBean for this stream-qualified event type.
	 */
	private ServiceMBean getServiceMBean(final ServiceEntry serviceName)
			throws PersistedConfigurationException, EventRoutingException {
		final Service service = eventRouting.getService(serviceName.getServiceName());
		return service.getMBean(this.streamIdEventTypeName);
	}

	/**
	 * Reads the saved key from the durable record for the subscriber's kind; non-durable params
	 * leave it at 0. A value of 0 falls back to the in-process storage's key for the derived ID.
	 * For example, a shared subscription saved at 42 resumes at 42, while an exclusive non-durable
	 * one always takes the storage value.
	 */
	private long getLastDataEventKey(SubscriberInfo subscriberInfo, String subscriberId)
			throws EventRoutingException {
		SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
		long lastDataEventKey = 0;
		try {
			if (ExclusiveDurableParams.class.isInstance(subscriberParams)) {
				lastDataEventKey = this.durableSubscriptionsManager
						.getExclusiveDurableSubscriptionLastDataEventKey(this.streamIdEventTypeName, subscriberId);
			} else if (SharedDurableParams.class.isInstance(subscriberParams)) {
				lastDataEventKey = this.durableSubscriptionsManager.getSharedDurableSubscriptionLastDataEventKey(
						this.streamIdEventTypeName, subscriberId);
			} else if (SerialDurableParams.class.isInstance(subscriberParams)) {
				lastDataEventKey = this.durableSubscriptionsManager.getSerialDurableSubscriptionLastDataEventKey(
						this.streamIdEventTypeName, subscriberId);
			}
		} catch (Exception e) {
			throw new EventRoutingException(Messages.getMessage("DEVDERE0107", subscriberId,
					this.durableSubscriptionsManager.getJsonFile()), e);
		}
		if (lastDataEventKey == 0) {
			lastDataEventKey = this.eti.getIpStorage().getLastDataEventKey(
					ReceivingInfrastructureUtils.generateIpSubscriberId(subscriberId));
		}
		return lastDataEventKey;
	}

	/**
	 * Returns a copy, so callers cannot change the internal list and closing subscribers while
	 * iterating it does not disturb the loop.
	 */
	public List<Subscriber> getSubscribers() {
		return new ArrayList<Subscriber>(this.subscribers);
	}

	public ServiceEntry getSourceService() {
		return this.sourceService;
	}

	/**
	 * Gets the receiver created for a given subscriptionId 
	 * @param subscriberId
	 * @return The receiver created for the given subscriptionId. If no subscription (Receiver) exists for the given subscriberId the method returns null;
	 */
	public Receiver getReceiverForSubscriberId(String subscriberId) {
		for (Subscriber subscriber : subscribers) {
			ReceivingRoute route = SubscriberImpl.class.cast(subscriber).getRoute();
			if (route == null) {
				continue;
			}
			Receiver receiver = route.getReceiver();
			if (subscriberId.equals(ReceivingInfrastructureUtils.getDurableSubscriberId(receiver.getSubscriberInfo().getSubscriberParams()))) {
				return receiver;
			}
		}
		return null;
	}
}
