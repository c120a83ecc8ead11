/*
 * Value object for one subscriber status snapshot. Its fields are set only by the constructor and
 * returned unchanged by the getters. The exception and both instants may be null.
 */
package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.routing.subscriber.SubscriberStatus;

import java.time.Instant;

public class SubscriberStatusImpl implements SubscriberStatus {

	private Status status;
	
	private String subscriberId;
	private String serviceId;
	
	// May be null
	private Exception exception;
	
	// May be null
	private Instant disconnectTime;
	
	// May be null
	private Instant connectTime;	
	
	/**
	 * The parameters list disconnectTime before connectTime; passing them in the other order would
	 * report each instant under the wrong getter.
	 */
	public SubscriberStatusImpl(Status status, String subscriberId, String serviceId, Exception exception, Instant disconnectTime, Instant connectTime) {
		this.status = status;
		this.subscriberId = subscriberId;
		this.serviceId = serviceId;
		this.exception = exception;
		this.disconnectTime = disconnectTime;
		this.connectTime = connectTime;
	}
	
	@Override
	public String getSubscriberId() {
		return subscriberId;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public Instant getConnectTime() {
		return connectTime;
	}

	@Override
	public Instant getDisconnectTime() {
		return disconnectTime;
	}

	@Override
	public Exception getException() {
		return exception;
	}
}
