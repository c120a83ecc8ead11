package com.zallador.events.routing.configuration.impl.runwatchdog;

import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

/**
 * Handler to manage the watchdog. It defines the interface to be implemented by the watchdog handlers;
 * classes implementing this interface then handle a subset of what has to be managed by a {@link RunWatchdog}.
 *
 * @see RunWatchdog
 */
public interface WatchdogHandler {
	/**
	 * Registers what the handler watches with the service and returns the resulting key.
	 */
	WatchKey init(WatchService watchService) throws WatchdogException;

	/**
	 * Receives the events polled for that key; they may include OVERFLOW.
	 */
	void handleChange(List<WatchEvent<?>> events);
}
