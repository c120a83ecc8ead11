/*
 * In-process Service that hands out senders, receivers and durable subscription managers. It keeps
 * the EventRoutingInternal and passes it, together with the inherited type repository, to the
 * receivers and subscription managers it creates. Its lifecycle hooks only write log messages.
 */
package com.zallador.events.routing.impl.ip.service;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.impl.EventRoutingLoggingUtil;
import com.zallador.events.routing.service.AbstractServiceImpl;
import com.zallador.events.routing.service.DurableSubscriptionsManager;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.SubscriberInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Service interface for the In-Process service
 */
public class IpService extends AbstractServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(IpService.class);

	private EventRoutingInternal eventRouting;

	public IpService(EventRoutingInternal eventRouting) {
		if (log.isDebugEnabled()) {
			log.debug("[start] IpService constructor");
		}
		this.eventRouting = eventRouting;
		// This display name identifies the service in logs and monitoring.
		setName("In-Process");
		if (log.isDebugEnabled()) {
			log.debug("[end] IpService constructor");
		}
	}

	@Override
	public void onInitialize() {
		EventRoutingLoggingUtil.logStarting(log, this);
		EventRoutingLoggingUtil.logStarted(log, this);
	}

	@Override
	public void onDestroy() {
		EventRoutingLoggingUtil.logStopping(log, this);
		EventRoutingLoggingUtil.logStopped(log, this);
	}

	@Override
	public Sender createSender(String eventTypeName) throws Exception {
		// Every sender creation reports the service as available before returning. The new
		// IpSender has no channel yet, and setIpChannel must be called before it sends.
		sendServiceUpdate(true);
		return new IpSender(eventTypeName);
	}

	@Override
	public Receiver createReceiver(SubscriberInfo subscriberInfo) throws Exception {
		// Each receiver gets its own channel from eventRouting in its constructor.
		return new IpReceiver(this, getTypeRepository(), subscriberInfo, eventRouting);
	}

	@Override
	public DurableSubscriptionsManager createDurableSubscriptionsManager(String eventTypeName, StreamId streamId)
			throws Exception {
		// No configuration object is passed; the manager finds its receiving infrastructure
		// through eventRouting instead.
		return new IpDurableSubscriptionsManager(eventRouting, null, this, getTypeRepository(), eventTypeName,
				streamId);
	}

	@Override
	public void initializeConnection() throws Exception {
		// No connection is opened here; the method only reports the service as available.
		sendServiceUpdate(true);
	}

}
