/*
 * Checked exception raised by the watchdog handlers, carrying either a message text or a wrapped
 * cause.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

public class WatchdogException extends Exception {
	private static final long serialVersionUID = -4375469608211500355L;

	public WatchdogException(String string) {
		super(string);
	}

	public WatchdogException(Exception e) {
		super(e);
	}
}
