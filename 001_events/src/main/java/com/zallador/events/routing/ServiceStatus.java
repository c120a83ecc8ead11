package com.zallador.events.routing;

import java.time.Instant;

/**
 * This is the status of one service, identified by getId; RoutingStatus lists these per event
 * type.
 */
public interface ServiceStatus {
	/**
	 * Provides the service id
	 * @return the service id
	 */
	public String getId();
	/**
	 * Returns true if service is connected
	 * @return true if the service is connected
	 * @see #getId()
	 */
	public boolean isConnected();

	/**
	 * Returns the time the service was connected.
	 * @return the connection time
	 */
	public Instant getConnectTime();
	/**
	 * Returns the time the service was disconnected.
	 * @return the disconnection time
	 */
	public Instant getDisconnectTime();
	/**
	 * Provides the {@link Exception} recorded for the service.<br> 
	 * @return the exception or null
	 */
	public Exception getException();
}
