/*
 * Receives events from an in-process channel and delivers them to the subscriber's listener. The
 * constructor gets a channel for the subscriber id and sets the burst logger limits. onStart
 * builds a listener adapter that matches the SubscriberInfo type and then registers this receiver
 * with the channel; onStop unregisters it. Each incoming event goes through processReceivedEvent,
 * which converts it to the subscriber's variant of the event type when the writer used another
 * variant. The adapter then refreshes the type, calls the listener and turns the listener's
 * acknowledgements into calls on the channel's DeliveryCompleteHandler.
 */
package com.zallador.events.routing.impl.ip.service;

import com.zallador.events.Event;
import com.zallador.events.api.impl.InternalEventApi;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventConversionException;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.impl.EventRoutingLoggingUtil;
import com.zallador.events.routing.impl.TypeRepositoryCacheImpl;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.ip.channels.IpReceiverEventListener;
import com.zallador.events.routing.logging.SimpleBurstLoggerFactory;
import com.zallador.events.routing.logging.SimpleBurstLoggerImpl;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.AbstractReceiver;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.ReceiverStopOption;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.InOrderAckHandler;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.NamedSubscriberParams;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberParams;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.repository.TypeRepository;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpReceiver extends AbstractReceiver implements IpReceiverEventListener {

	private static final Logger log = LoggerFactory.getLogger(IpReceiver.class);

	public static final String PROP_BURST_LOGGER_RULE_MAX_COUNTER = "com.zallador.events.routing.internal.ip.logger.rule.max.counter";
	public static final String PROP_BURST_LOGGER_TIME_FRAME = "com.zallador.events.routing.internal.ip.logger.time.frame";

	/**
	 * The one id passed with every error this class logs to the burst logger.
	 */
	private static final long PROCESSING_EVENT_ERROR_ID = 4l;

	private IpChannel ipChannel;

	private SimpleBurstLoggerImpl burstLogger = SimpleBurstLoggerFactory.getLogger(IpReceiver.class);

	/**
	 * Set in onStart before the receiver is registered with the channel, so processReceivedEvent
	 * can use it once events start to arrive.
	 */
	private IpReceiverEventListener eventListenerAdapter;

	/**
	 * Runs the same delivery flow for every listener kind: it refreshes the event type when it can
	 * and calls sendEventToClientProcessor. On any exception it logs, sends a notification and
	 * lets the subclass decide how to settle the handler.
	 */
	private abstract class AbstractEventListenerAdapter implements IpReceiverEventListener {

		@Override
		public void processReceivedEvent(Event event, ReceiveInfo receiveInfo, DeliveryCompleteHandler handler) {
			try {
				TypeRepository givenRepo = getTypeRepository();
				// Only the cached repository implementation has an EventTypeProvider to refresh
				// from. With any other repository the event keeps its type as received. A failed
				// cast to InternalEventApi is caught below like any other error.
				if (givenRepo instanceof TypeRepositoryCacheImpl) {
					TypeRepositoryCacheImpl typeRepo = (TypeRepositoryCacheImpl) givenRepo;
					/*
					 * refresh event type before injection to client event
					 */
					EventTypeProvider provider = typeRepo.getEventTypeProvider();
					InternalEventApi internalEvent = (InternalEventApi) event;
					internalEvent.refreshEventType(provider);
				}
				sendEventToClientProcessor(event, receiveInfo, handler);
			} catch (Exception e) {
				burstLogger.error(PROCESSING_EVENT_ERROR_ID, Messages.getMessage("DEVDERE0101"), e);
				sendEventProcessingExceptionNotification(e);
				// By default a processing error fails the delivery. The auto-ack adapter overrides
				// this.
				handleEventProcessingException(handler, e);
			}
		}

		protected void handleEventProcessingException(DeliveryCompleteHandler handler, Exception exception) {
			handler.onFailure(exception);
		}

		protected abstract void sendEventToClientProcessor(Event event, ReceiveInfo receiveInfo,
				DeliveryCompleteHandler handler);

	}

	/**
	 * The handler is settled only when the listener calls ackUpToEvent. Until then this event
	 * stays unacknowledged on the channel.
	 */
	private class InOrderAckEventListenerAdapter extends AbstractEventListenerAdapter {

		private InOrderAckListener inOrderAckListener;

		public InOrderAckEventListenerAdapter(InOrderAckListener inOrderAckListener) {
			this.inOrderAckListener = inOrderAckListener;
		}

		@Override
		protected void sendEventToClientProcessor(Event event, ReceiveInfo receiveInfo,
				final DeliveryCompleteHandler handler) {
			inOrderAckListener.onEvent(event, receiveInfo, new InOrderAckHandler() {

				@Override
				public void ackUpToEvent() {
					handler.onSuccess();
				}

			});
		}

	}

	/**
	 * Each ackEvent call from the listener settles only this event's handler, whatever the order
	 * in which events are acknowledged.
	 */
	private class AnyOrderAckEventListenerAdapter extends AbstractEventListenerAdapter {

		private AnyOrderAckListener anyOrderAckListener;

		public AnyOrderAckEventListenerAdapter(AnyOrderAckListener anyOrderAckListener) {
			this.anyOrderAckListener = anyOrderAckListener;
		}

		@Override
		protected void sendEventToClientProcessor(Event event, ReceiveInfo receiveInfo,
				final DeliveryCompleteHandler handler) {
			anyOrderAckListener.onEvent(event, receiveInfo, new AnyOrderAckHandler() {

				@Override
				public void ackEvent() {
					handler.onSuccess();
				}
			});
		}

	}

	/**
	 * Auto-ack delivery: the listener receives only the event, without ReceiveInfo, and the
	 * handler succeeds as soon as onEvent returns normally.
	 */
	private class AutoAckEventListenerAdapter extends AbstractEventListenerAdapter {

		private AutoAckListener autoAckListener;

		public AutoAckEventListenerAdapter(AutoAckListener autoAckListener) {
			this.autoAckListener = autoAckListener;
		}

		@Override
		protected void sendEventToClientProcessor(Event event, ReceiveInfo receiveInfo,
				final DeliveryCompleteHandler handler) {
			autoAckListener.onEvent(event);
			handler.onSuccess();
		}

		@Override
		protected void handleEventProcessingException(DeliveryCompleteHandler handler, Exception e) {
			// Errors are settled as successes too, so events of this kind are never reported as
			// failed deliveries.
			handler.onSuccess();
		}

	}

	public IpReceiver(Service service, TypeRepository typeRepository, SubscriberInfo subscriberInfo,
			EventRoutingInternal eventRouting) throws EventRoutingException {
		super(null, service, typeRepository, subscriberInfo);

		String subscriberId;
		SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
		// A named subscriber passes its own id to getIpChannel. Any other subscriber gets a fresh
		// random UUID, so two unnamed receivers never share an id.
		if (NamedSubscriberParams.class.isInstance(subscriberParams)) {
			subscriberId = NamedSubscriberParams.class.cast(subscriberParams).getSubscriberId();
		} else {
			subscriberId = UUID.randomUUID().toString();
		}
		ipChannel = eventRouting.getIpChannel(subscriberId, subscriberInfo);
		// The setters are static, so every new receiver writes the limits again for all users of
		// SimpleBurstLoggerImpl.
		configureBurstLogger();
	}

	/**
	 * Does nothing; the channel registration is removed in onStop.
	 */
	@Override
	public void stopReceivingEvents() throws Exception {
	}

	@Override
	public void onStart() throws Exception {
		EventRoutingLoggingUtil.logStarting(log, this);
		// Must come before registration, because the channel may call processReceivedEvent as soon
		// as the listener is added.
		eventListenerAdapter = createEventListenerAdapter();
		try {
			SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
			// Shared durable subscribers register with their limit on unacknowledged events. Every
			// other subscriber uses the overload without a limit.
			if (subscriberParams instanceof SharedDurableParams) {
				ipChannel.addIpReceiverEventListener(this,
						((SharedDurableParams) subscriberParams).getMaxUnacknowledgedEvents());
			} else {
				ipChannel.addIpReceiverEventListener(this);
			}
			sendNotification(true, null);
		} catch (Exception e) {
			// A failed start is reported with its cause and then rethrown, so logStarted is never
			// reached.
			sendNotification(false, e);
			throw e;
		}
		EventRoutingLoggingUtil.logStarted(log, this);
	}

	@Override
	public void onStop(StopOption... stopOptions) throws Exception {
		EventRoutingLoggingUtil.logStopping(log, this);

		boolean skipNotification = false;
		boolean shouldUnsubscribe = false;
		// Only ReceiverStopOption values are recognised and other options are ignored. Each option
		// sets at most one flag, but the loop covers all of them: passing REMOVE_SUBSCRIPTION and
		// SKIP_NOTIFICATION together sets both.
		for (StopOption stopOption : stopOptions) {
			if (ReceiverStopOption.class.isInstance(stopOption)
					&& ReceiverStopOption.class.cast(stopOption) == ReceiverStopOption.REMOVE_SUBSCRIPTION) {
				shouldUnsubscribe = true;
			} else if (ReceiverStopOption.class.isInstance(stopOption)
					&& ReceiverStopOption.class.cast(stopOption) == ReceiverStopOption.SKIP_NOTIFICATION) {
				skipNotification = true;
			}
		}

		if (!skipNotification) {
			if (log.isDebugEnabled()) {
				log.debug("Sending disconnect notification on close() of {}...", this);
			}
			// The disconnect notification goes out before the listener is removed from the
			// channel.
			sendNotification(false, null);
		}

		// shouldUnsubscribe is forwarded so the channel can also drop the subscription, not just
		// this listener.
		ipChannel.removeIpReceiverEventListener(this, shouldUnsubscribe);
		EventRoutingLoggingUtil.logStopped(log, this);
	}

	@Override
	public void processReceivedEvent(Event event, ReceiveInfo receiveInfo, DeliveryCompleteHandler handler) {

		// The writer's variant comes from the event itself and is compared with the variant this
		// receiver was created for. When they are equal the event is passed on unchanged.
		String writerVariantKey = event.getTypeDefinition().getVariantKey();
		EventType eventType = getEventType();
		try {
			if (!writerVariantKey.equals(eventType.getVariantKey())) {
				EventType writerSchema = getTypeRepository().getEventType(eventType.getFullyQualifiedName(),
						writerVariantKey);
				// If the repository has no type for the writer's variant, the event cannot be
				// converted. It is reported as EVENT_TYPE_MISSING and never reaches the listener.
				if (writerSchema == null) {
					String message = Messages.getMessage("DEVDERE0010", eventType.getFullyQualifiedName(),
							writerVariantKey);
					processException(event, handler, writerVariantKey, eventType, message,
							EventConversionException.ExceptionType.EVENT_TYPE_MISSING_EXCEPTION, null);
					return;
				}
				// The event is replaced by one shaped to the subscriber's schema, and that
				// replacement is what the adapter delivers.
				event = InternalEventFactory.provideSubscriberSchemaEvent(event, eventType);
			}
		} catch (EventException eventTypeException) {
			String message = Messages.getMessage("DEVDERE0128");
			processException(event, handler, writerVariantKey, eventType, message,
					EventConversionException.ExceptionType.EVENT_VARIANT_MISMATCH_EXCEPTION, eventTypeException);
			return;
		} catch (Exception e) {
			String message = Messages.getMessage("DEVDERE0118");
			burstLogger.error(PROCESSING_EVENT_ERROR_ID, message, e);
			sendEventProcessingExceptionNotification(e);
			handler.onFailure(e);
			return;
		}
		eventListenerAdapter.processReceivedEvent(event, receiveInfo, handler);
	}

	/**
	 * Logs the error and wraps the raw event bytes in an EventConversionException for the
	 * notification. It then settles the handler as a success and marks the service MBean RED with
	 * the message. If event.toBytes throws, the notification, the handler call and the status
	 * update are all skipped, and only a debug message is written.
	 */
	private void processException(Event event, DeliveryCompleteHandler handler, String writerVariantKey,
			EventType eventType, String message, EventConversionException.ExceptionType exceptionType,
			Exception eventException) {
		String eventTypeName = eventType.getFullyQualifiedName();
		burstLogger.error(PROCESSING_EVENT_ERROR_ID, message, eventException);
		try {
			final EventConversionException variantMismatchException = new EventConversionException(message, eventTypeName,
					writerVariantKey, eventType.getVariantKey(), event.toBytes(), exceptionType, eventException);
			sendEventProcessingExceptionNotification(variantMismatchException);
			// A conversion error is acknowledged as a success, not reported through onFailure.
			handler.onSuccess();
			ServiceMBean serviceBean = getServiceMBean();
			if (serviceBean != null) {
				serviceBean.setLastSendingStatus(ServiceMBean.SendingStatus.RED, message);
			}
		} catch (EventException e) {
			if (log.isDebugEnabled()) {
				log.debug("Cannot get the event bytes.");
			}
		}
	}

	/**
	 * An exclusive in-order durable subscriber gets the in-order adapter. Exclusive any-order,
	 * shared durable and serial durable subscribers all get the any-order adapter. Any other
	 * SubscriberInfo is cast to ExclusiveNonDurableSubscriberInfo for auto-ack, and the cast
	 * throws ClassCastException when the type does not match.
	 */
	private IpReceiverEventListener createEventListenerAdapter() {
		IpReceiverEventListener res = null;
		SubscriberInfo subscriberInfo = getSubscriberInfo();
		if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			ExclusiveDurableInOrderAckSubscriberInfo inAckSubscriberInfo = ExclusiveDurableInOrderAckSubscriberInfo.class
					.cast(subscriberInfo);
			res = new InOrderAckEventListenerAdapter(inAckSubscriberInfo.getInOrderAckListener());
		} else if (ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
			ExclusiveDurableAnyOrderAckSubscriberInfo anyOrderAckSubscriberInfo = ExclusiveDurableAnyOrderAckSubscriberInfo.class
					.cast(subscriberInfo);
			res = new AnyOrderAckEventListenerAdapter(anyOrderAckSubscriberInfo.getAnyOrderAckListener());
		} else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			SharedDurableSubscriberInfo sharedDurableSubscriberInfo = SharedDurableSubscriberInfo.class
					.cast(subscriberInfo);
			res = new AnyOrderAckEventListenerAdapter(sharedDurableSubscriberInfo.getAnyOrderAckListener());
		} else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
			SerialDurableSubscriberInfo serialDurableSubscriberInfo = SerialDurableSubscriberInfo.class
					.cast(subscriberInfo);
			res = new AnyOrderAckEventListenerAdapter(serialDurableSubscriberInfo.getAnyOrderAckListener());
		} else {
			ExclusiveNonDurableSubscriberInfo nonDurableSubscriberInfo = ExclusiveNonDurableSubscriberInfo.class
					.cast(subscriberInfo);
			res = new AutoAckEventListenerAdapter(nonDurableSubscriberInfo.getAutoAckListener());
		}
		return res;
	}

	private void configureBurstLogger() {
		// Defaults are a counter of 2 and a time frame of 1000, used whenever a property is
		// missing or invalid.
		SimpleBurstLoggerImpl.setRuleMaxCounter(readLongFromSystemProperty(PROP_BURST_LOGGER_RULE_MAX_COUNTER, 2));
		SimpleBurstLoggerImpl.setTimeFrame(readLongFromSystemProperty(PROP_BURST_LOGGER_TIME_FRAME, 1000));
	}

	/**
	 * Returns the parsed value when the property holds a valid long, otherwise the default. For
	 * example, "500" gives 500, while "abc" or an unset property gives defaultValue, and an
	 * invalid value also writes a debug message.
	 */
	private static long readLongFromSystemProperty(String property, long defaultValue) {
		long gracePeriod = defaultValue;
		String gracePeriodProperty = System.getProperty(property);
		if (gracePeriodProperty != null) {
			try {
				gracePeriod = Long.parseLong(gracePeriodProperty);
			} catch (NumberFormatException nfe) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to get a long value from system property '{}'. Using the default one - {}.",
							property, defaultValue);
				}
			}
		}
		return gracePeriod;
	}

}
