package com.zallador.events.routing.configuration;

/**
 * <p>
 * The exception class for errors occurring while interacting with the PersistedConfiguration.
 *</p>
 *
 */
public class PersistedConfigurationException extends Exception {

	private static final long serialVersionUID = 7545785846617045713L;

	/**
	 * The message becomes cause.toString(), as with any Exception(Throwable).
	 */
	public PersistedConfigurationException(Exception e) {
		super(e);
	}

	public PersistedConfigurationException(String e) {
		super(e);
	}

	public PersistedConfigurationException(String msg, Exception e) {
		super(msg, e);
	}
}
